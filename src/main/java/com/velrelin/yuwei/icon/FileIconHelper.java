/*
 * Chooses an icon for a file from a static table keyed by extension or MIME top-level type, then
 * may swap in a real thumbnail through a FileIconLoader or, in one overload, through Glide. Each
 * setIcon overload sets the table icon first and cancels the loader's pending request for the
 * view. Most overloads then branch on the category: APK, picture and video files are loaded, and
 * any other file keeps the table icon. In two overloads a frame view is shown at once when
 * loadIcon returns true. Otherwise the frame is stored in imageFrames, so that onIconLoadFinished,
 * which the loader calls as listener, can show it later.
 */
package com.velrelin.yuwei.icon;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.FileCategoryHelper;
import com.velrelin.yuwei.activity.FileCategoryHelper.FileCategory;
import com.velrelin.yuwei.httpd.NanoStreamer;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.util.MimeUtils;
import com.velrelin.yuwei.util.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the loader's finish callback so that frames stored by setIcon can be shown after the
 * loader reports their view.
 */
public class FileIconHelper implements FileIconLoader.IconLoadFinishListener {

    static final String TAG = "FileIconHelper";
    
    /**
     * Held per instance, so it lives no longer than this helper. It maps an image view to the frame
     * that is shown once the loader reports that view finished.
     */
    private HashMap<ImageView, ImageView> imageFrames = new HashMap<ImageView, ImageView>();

    /**
     * Created in the constructor with this helper as its listener; stopLoadIcon and each setIcon
     * overload drive it.
     */
    private FileIconLoader mIconLoader;

    /**
     * Static, so all instances share one table; it maps a lower-case extension or MIME top-level
     * type to a drawable id and is filled only by the static block below.
     */
    private static HashMap<String, Integer> fileExtToIcons = new HashMap<String, Integer>();

    /**
     * Adds each extension in the array to the shared table with the same resource id; a null array
     * adds nothing.
     */
    private static void addItem(String[] exts, int resId) {
        if (exts != null) {
            for (String ext : exts) {
                // Keys are stored in lower case, which is why lookups lower-case their input too.
                // A repeated extension keeps the last resId put. "wma" is only in the audio
                // list, so it keeps the audio icon.
                fileExtToIcons.put(ext.toLowerCase(), Integer.valueOf(resId));
            }
        }
    }

    static {
        // The first entry of the audio, video and image lists is a MIME top-level type, not an
        // extension, so getFileIcon("audio", "xyz") misses on "xyz", hits "audio" and returns
        // file_icon_mp3.
        addItem(new String[]{"audio", "mp3", "ape", "flac", "wma", "wav", "mid"}, com.velrelin.yuwei.R.drawable.file_icon_mp3);
        addItem(new String[]{"video", "mp4", "wmv", "mpeg", "m4v", "3gp", "3gpp",
        		"3g2", "3gpp2", "asf", "pfv", "rmvb", "mkv", "avi"}, com.velrelin.yuwei.R.drawable.file_icon_video);
        addItem(new String[]{"image", "jpg", "jpeg", "gif", "png", "bmp", "wbmp",}, com.velrelin.yuwei.R.drawable.file_icon_picture);
        addItem(new String[]{"txt", "log", "xml", "ini", "lrc", "rtf", "mobi"}, com.velrelin.yuwei.R.drawable.file_icon_txt);
        addItem(new String[]{"epub"}, com.velrelin.yuwei.R.drawable.file_icon_epub);
        addItem(new String[]{"doc", "ppt", "docx","pptx", "xsl","xslx", "xls"}, com.velrelin.yuwei.R.drawable.file_icon_office);
        addItem(new String[]{"pdf"}, com.velrelin.yuwei.R.drawable.file_icon_pdf);
        addItem(new String[]{"zip", "rar"}, com.velrelin.yuwei.R.drawable.file_icon_zip);
        addItem(new String[]{"html", "xhtml"}, com.velrelin.yuwei.R.drawable.file_icon_xhtml);
        addItem(new String[]{"apk"}, com.velrelin.yuwei.R.drawable.file_icon_apk);
        addItem(new String[]{"vcf"}, com.velrelin.yuwei.R.drawable.file_icon_contacts);
    }

    /**
     * Passes this helper as the loader's listener, so the loader can report finished views back to
     * onIconLoadFinished.
     */
    public FileIconHelper(Context context) {
        mIconLoader = new FileIconLoader(context, this);
    }

    /**
     * Tries the extension first and the type second, then falls back to the default icon:
     * ("image", "PNG") lowers to "png" and gives file_icon_picture, and ("application", "foo")
     * gives file_icon_default; fileType is only read when the extension misses.
     */
    public static int getFileIcon(String fileType, String fileExt) {
        Integer i = fileExtToIcons.get(fileExt.toLowerCase(Locale.ROOT));
        if (null != i) {
            return i.intValue();
        } else {
            i = fileExtToIcons.get(fileType.toLowerCase(Locale.ROOT));
            if (null != i) {
                return i.intValue();
            }
        }
        return com.velrelin.yuwei.R.drawable.file_icon_default;
    }
    
    /**
     * Uses the same table but has no type fallback and falls back to icon_download, so "apk" gives
     * file_icon_apk and "bin" gives icon_download.
     */
    public static int getDownloadIcon(String ext){
    	Integer i = fileExtToIcons.get(ext.toLowerCase(Locale.ROOT));
        if (null != i) {
            return i.intValue();
        } else {
            return com.velrelin.yuwei.R.drawable.icon_download;
        }
    }

    /**
     * Halts the loader; the overloads that load through it call resume() first, so a later setIcon
     * starts it again.
     */
    public void stopLoadIcon() {
        mIconLoader.stop();
    }

    /**
     * Derives the category from the path and resumes the loader before the switch, whatever the
     * category.
     */
    public void setIcon(FileInfo fileInfo, ImageView fileImage,
            ImageView fileImageFrame) {
        String filePath = fileInfo.filePath;
        long id = fileInfo.dbId;
        
        // getPrefix keeps the part before '/', so "video/mp4" becomes "video", which matches the
        // type keys of the table.
        String mimeType = getPrefix(MimeUtils.getMimeType(filePath));
        String fileExt = StringUtils.getExtFromFilename(filePath);
        FileCategory fc = FileCategoryHelper.getCategoryFromPath(filePath);
        boolean set = false;
        // Reset on each call so that a frame left visible by an earlier call on the same view does
        // not stay.
        fileImageFrame.setVisibility(View.GONE);

        int resId = getFileIcon(mimeType, fileExt);
        // Shown until the loader replaces it, and kept as the final icon for categories the switch
        // does not load.
        fileImage.setImageResource(resId);

        mIconLoader.resume();
        // Cancels the loader's pending request for this view before a new one is made.
        mIconLoader.cancelRequest(fileImage);
        switch (fc) {
            case Apk:
                set = mIconLoader.loadIcon(fileImage, filePath, id, fileInfo.isSmb, fc);
                // If loadIcon returns false the table icon is set again; set ends true either way.
                if (!set) {
                    resId = getFileIcon(mimeType, fileExt);
                    fileImage.setImageResource(resId);
                    set = true;
                }
                break;
            case Picture:
            case Video:
                set = mIconLoader.loadIcon(fileImage, filePath, id, fileInfo.isSmb, fc);
                // A true result shows the frame now; a false one shows the category icon and
                // stores the frame for onIconLoadFinished.
                if (set){
                    fileImageFrame.setVisibility(View.VISIBLE);
                } else {
                	resId = fc == FileCategory.Picture ? com.velrelin.yuwei.R.drawable.file_icon_picture : com.velrelin.yuwei.R.drawable.file_icon_video;
                    fileImage.setImageResource(resId);
                    // Keyed by the image view, so a second call for the same view replaces its
                    // stored frame.
                    imageFrames.put(fileImage, fileImageFrame);
                    set = true;
                }
                break;
            default:
                set = true;
        }
        if (!set) {
            fileImage.setImageResource(com.velrelin.yuwei.R.drawable.file_icon_default);
        }
    }
    
    /**
     * Returns the MIME type up to the first '/', so "image/jpeg" gives "image"; a string with no
     * '/' makes indexOf return -1 and substring throw StringIndexOutOfBoundsException.
     */
    private static String getPrefix(String mimeType) {
		return mimeType.substring(0, mimeType.indexOf("/"));
	}

    /**
     * Takes the category from the caller, passes id 0 and always passes true as the loader's isSmb
     * argument, and resumes the loader only in the branches that use it.
     */
    public void setIcon(FileCategory fc , String filePath, ImageView fileImage,
            ImageView fileImageFrame) {
        long id = 0;
        
        String mimeType = getPrefix(MimeUtils.getMimeType(filePath));
        String fileExt = StringUtils.getExtFromFilename(filePath);
        boolean set = false;
        fileImageFrame.setVisibility(View.GONE);

        int resId = getFileIcon(mimeType, fileExt);
        fileImage.setImageResource(resId);

        mIconLoader.cancelRequest(fileImage);
        switch (fc) {
            case Apk:
                mIconLoader.resume();
                set = mIconLoader.loadIcon(fileImage, filePath, id, true, fc);
                if (!set) {
                    resId = getFileIcon(mimeType, fileExt);
                    fileImage.setImageResource(resId);
                    set = true;
                }
                break;
            case Picture:
            case Video:
                mIconLoader.resume();
                set = mIconLoader.loadIcon(fileImage, filePath, id, true, fc);
                if (set){
                    fileImageFrame.setVisibility(View.VISIBLE);
                } else {
                    resId = fc == FileCategory.Picture ? com.velrelin.yuwei.R.drawable.file_icon_picture : com.velrelin.yuwei.R.drawable.file_icon_video;
                    fileImage.setImageResource(resId);
                    imageFrames.put(fileImage, fileImageFrame);
                    set = true;
                }
                break;
            default:
                set = true;
        }
        if (!set) {
            fileImage.setImageResource(com.velrelin.yuwei.R.drawable.file_icon_default);
        }
    }
    
    /**
     * The Picture and Video branch sets the category icon only when loadIcon returned false, and
     * never registers the frame.
     */
    public void setIcon(FileCategory fc , FileInfo fileInfo, ImageView fileImage, ImageView fileImageFrame) {
    	 // Works like the category-and-path overload, except that the database id and SMB flag
    	 // come from the FileInfo.
    	 String filePath = fileInfo.filePath;
         long id = fileInfo.dbId;
        
        String mimeType = getPrefix(MimeUtils.getMimeType(filePath));
        String fileExt = StringUtils.getExtFromFilename(filePath);
        boolean set = false;
        fileImageFrame.setVisibility(View.GONE);

        int resId = getFileIcon(mimeType, fileExt);
        fileImage.setImageResource(resId);

        mIconLoader.cancelRequest(fileImage);
        switch (fc) {
            case Apk:
                mIconLoader.resume();
                set = mIconLoader.loadIcon(fileImage, filePath, id, fileInfo.isSmb, fc);
                if (!set) {
                    resId = getFileIcon(mimeType, fileExt);
                    fileImage.setImageResource(resId);
                    set = true;
                }
                break;
            case Picture:
            case Video:
                mIconLoader.resume();
                MyLog.d(TAG, "fileImage = " + fileImage + "\tfilePath = " + filePath + " isSmb = " + fileInfo.isSmb);
                set = mIconLoader.loadIcon(fileImage, filePath, id, fileInfo.isSmb, fc);
                if (!set) {
                    resId = fc == FileCategory.Picture ? com.velrelin.yuwei.R.drawable.file_icon_picture : com.velrelin.yuwei.R.drawable.file_icon_video;
                    fileImage.setImageResource(resId);
                }
                set = true;
                break;
            default:
                set = true;
        }
        if (!set) {
            fileImage.setImageResource(com.velrelin.yuwei.R.drawable.file_icon_default);
        }
    }
    
    /**
     * APK files still go to the loader, but pictures and videos go through Glide. SMB pictures
     * load from an HTTP URL on the streamer, local pictures and videos load from a file Uri, and
     * SMB videos keep a static icon. The frame parameter is never used.
     */
    public void setIcon(FileCategory fc , final FileInfo fileInfo, final ImageView fileImage, final ImageView fileImageFrame, final Context mContext) {
    	 String filePath = fileInfo.filePath;
         long id = fileInfo.dbId;
        
        String mimeType = getPrefix(MimeUtils.getMimeType(filePath));
        String fileExt = StringUtils.getExtFromFilename(filePath);
        boolean set = false;

        // Clears any earlier Glide request on this view, so a load started for a previous file is
        // not left running against it.
        Glide.clear(fileImage);
        int resId = getFileIcon(mimeType, fileExt);
        fileImage.setImageResource(resId);

        // The loader is cancelled too, as an earlier call may have handed this view to it.
        mIconLoader.cancelRequest(fileImage);
        switch (fc) {
            case Apk:
                mIconLoader.resume();
                set = mIconLoader.loadIcon(fileImage, filePath, id, fileInfo.isSmb, fc);
                if (!set) {
                    resId = getFileIcon(mimeType, fileExt);
                    fileImage.setImageResource(resId);
                    set = true;
                }
                break;
            case Picture:
            case Video:
                MyLog.d(TAG, "filePath = " + filePath + " isSmb = " + fileInfo.isSmb);
                if (fc == FileCategory.Picture) {
                	if (fileInfo.isSmb) {
						// SMB pictures are fetched through the local HTTP streamer
						StringBuffer url = new StringBuffer();
						url.append("http://");
						url.append(NanoStreamer.INSTANCE().getIp());
						url.append((":"));
						url.append(NanoStreamer.INSTANCE().getPort());
						url.append("/");
						url.append("smb=");
						
						url.append(filePath);
						
						// The picture icon serves as both placeholder and error image, and
						// fitCenter scales the result to fit inside the view.
						Glide.with(mContext)
							.load(url.toString())
							.fitCenter()
							.placeholder(R.drawable.file_icon_picture)
							.error(R.drawable.file_icon_picture)
							.listener(new RequestListener<String, GlideDrawable>() {
								@Override
								public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
									// Returning false leaves failure handling to Glide, which
									// shows the error drawable set above.
									return false;
								}

								@Override
								public boolean onResourceReady(GlideDrawable drawable, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {					
									MyLog.d(TAG, "file_icon_picture =>>> " + drawable.getIntrinsicWidth() + "/" + drawable.getIntrinsicHeight());
									// Returning false lets Glide set the drawable on the view as
									// usual.
									return false;
								}
							})
							.into(fileImage);
					} else {
						// Local pictures get a placeholder but, unlike the SMB branch, no error
						// drawable and no fitCenter.
						Glide.with(mContext)
							.load(Uri.fromFile(new File(filePath)))
							.placeholder(R.drawable.file_icon_picture)
							.listener(new RequestListener<Uri, GlideDrawable>() {
								@Override
								public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
									return false;
								}

								@Override
								public boolean onResourceReady(GlideDrawable drawable, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {					
									MyLog.d(TAG, "file_icon_picture => " + drawable.getIntrinsicWidth() + "/" + drawable.getIntrinsicHeight());
									return false;
								}
							})
							.into(fileImage);
					}
                } else {
                	if (fileInfo.isSmb) {
						// SMB videos get the static video icon, and no thumbnail is requested for
						// them.
						fileImage.setImageResource(R.drawable.file_icon_video);
					} else {
                		// Local videos are handed to Glide as a file Uri, with the video icon as
                		// placeholder.
                		Glide.with(mContext)
            				.load(Uri.fromFile(new File(filePath)))
            				.placeholder(R.drawable.file_icon_video)
            				.listener(new RequestListener<Uri, GlideDrawable>() {
            					@Override
            					public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
            						MyLog.d(TAG, "file_icon_video model => " + model);
            						return false;
            					}

            					@Override
            					public boolean onResourceReady(GlideDrawable drawable, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {					
            						MyLog.d(TAG, "file_icon_video => " + drawable.getIntrinsicWidth() + "/" + drawable.getIntrinsicHeight());
            						return false;
            					}
            				})
            				.into(fileImage);
                	}
                }
            	// Every picture and video path ends with set true, so the default icon below is
            	// not applied to them.
            	set = true;
                break;
            default:
                set = true;
        }
        if (!set) {
            fileImage.setImageResource(com.velrelin.yuwei.R.drawable.file_icon_default);
        }
    }

    /**
     * Always treats the path as a picture, passes id 0 and isSmb true, and uses no frame; a false
     * loadIcon replaces the table icon with the default one.
     */
    public void setIcon(String filePath, ImageView fileImage) {
        long id = 0;
        
        String mimeType = getPrefix(MimeUtils.getMimeType(filePath));
        String fileExt = StringUtils.getExtFromFilename(filePath);
        boolean set = false;

        int resId = getFileIcon(mimeType, fileExt);
        fileImage.setImageResource(resId);

        mIconLoader.cancelRequest(fileImage);
        mIconLoader.resume();
        set = mIconLoader.loadIcon(fileImage, filePath, id, true, FileCategory.Picture);
        if (!set) {
            fileImage.setImageResource(com.velrelin.yuwei.R.drawable.file_icon_default);
        }
    }

    @Override
    public void onIconLoadFinished(ImageView view) {
        // Views with no stored frame are ignored; removing the entry stops the map from holding
        // views whose load has finished.
        ImageView frame = imageFrames.get(view);
        if (frame != null) {
            frame.setVisibility(View.VISIBLE);
            imageFrames.remove(view);
        }
    }
}
