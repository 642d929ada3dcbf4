/*
 * Shows a grid of image thumbnails and opens a pager on tap. onCreate takes the paths from the
 * IMAGES string-list extra, or from the intent's data URI when that list is missing or empty.
 * loadImages turns each path into an ImageInfo: SMB paths become requests to the local
 * NanoStreamer HTTP server, and other paths are URL-decoded. The list is posted through the
 * handler into ImageAdapter, whose getView loads each thumbnail with Glide. Tapping a cell starts
 * ImagePagerActivity with the whole list and the tapped position, then finishes this activity.
 */
package com.velrelin.yuwei.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.httpd.NanoStreamer;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.ImageInfo;
import com.velrelin.yuwei.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class ImageGridActivity extends AbsListViewBaseActivity {
    public static final int INDEX = 1;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the activity; it only serves updateListView's post, since handleMessage adds nothing
     * to the default.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    private static final String TAG = ImageGridActivity.class.getSimpleName();

    ArrayList<String> images;
    private ArrayList<String> imagesDest;
    private boolean isSmb;

    ImageAdapter listviewapdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gridshow);
        isSmb = this.getIntent().getBooleanExtra("isSmb", false);
        images = getIntent().getStringArrayListExtra(GlobalConsts.Extra.IMAGES);
        // The fallback runs only when the list extra is missing or empty and the intent carries
        // data, and it puts exactly one entry into images.
        if (images == null || images.isEmpty()) {
            // open urls like "content://media...."
            if (getIntent().getData() != null) {
                images = new ArrayList<>();
                Uri uri = getIntent().getData();
                // File URIs use the encoded path, so percent-escapes survive until loadImages
                // decodes them; other schemes, such as content, keep the full URI string.
                String s = "file".equals(uri.getScheme()) ? "file://" + uri.getEncodedPath() : uri.toString();
                images.add(s);
            }
        }

        listView = (AbsListView) findViewById(R.id.activtiy_photo_grid);
        listviewapdate = new ImageAdapter(getApplicationContext());
        listView.setAdapter(listviewapdate);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startImagePagerActivity(position);
            }

        });

        loadImages(images, isSmb);
    }


    @Override
    public void startImagePagerActivity(int position) {
        Intent intent = new Intent();
        intent.setClass(this, ImagePagerActivity.class);
        intent.putExtra("isSmb", isSmb);
        intent.putExtra("startPosition", position);
        intent.setDataAndType(Uri.parse(images.get(0)), "image/*");
        intent.putStringArrayListExtra(GlobalConsts.Extra.IMAGES, images);
        stopImageLoader();
        startActivity(intent);
        // finish removes the grid from the back stack, so pressing Back in the pager does not
        // return here.
        finish();
    }


    /**
     * Moves the entry at position to the front in place and returns the same list object, which is
     * also stored in imagesDest; for [a, b, c] and position 2 the result is [c, a, b].
     */
    private ArrayList<String> changeImagesPathSort(ArrayList<String> imagesSrc, int position) {
        String fistimagePath = imagesSrc.get(position);
        imagesSrc.remove(position);
        imagesSrc.add(0, fistimagePath);
        imagesDest = imagesSrc;
        return imagesDest;
    }


    protected void loadImages(List<String> filePaths, boolean isSmb) {
        // This local ImageInfo list shadows the images field within the method, so the field keeps
        // the original path strings.
        ArrayList<ImageInfo> images = new ArrayList<>();
        if (isSmb) {

            for (String filepath : filePaths) {
                // The URL is http, the streamer's ip and port, then /smb= and the raw SMB path
                // appended unencoded; the display name still comes from the original path.
                StringBuffer sb = new StringBuffer();
                sb.append("http://");
                sb.append(NanoStreamer.INSTANCE().getIp());
                sb.append(":");
                sb.append(NanoStreamer.INSTANCE().getPort());
                sb.append("/smb=");
                sb.append(filepath);
                String fileUrl = sb.toString();
                MyLog.d(TAG, "fileUrl => " + fileUrl);
                images.add(new ImageInfo(StringUtils.getNameFromFilepath(filepath), fileUrl));
            }

        } else {
            for (String filepath : filePaths) {
                try {
                    // Decodes percent-escapes and turns plus signs into spaces, so a%20b+c.jpg
                    // becomes a b c.jpg. Every Java platform must support UTF-8, and if the catch
                    // ever ran, the undecoded path would be kept.
                    filepath = URLDecoder.decode(filepath, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                images.add(new ImageInfo(StringUtils.getNameFromFilepath(filepath), filepath));
            }
        }
        updateListView(images);
    }


    private void updateListView(final ArrayList<ImageInfo> images) {
        // Posting through the handler makes the adapter swap and its notification happen on the
        // handler's looper thread rather than on the caller's thread.
        handler.post(new Runnable() {

            @Override
            public void run() {
                listviewapdate.updateAdapter(images);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopImageLoader();
    }

    /**
     * Kept in each cell's tag, so findViewById only runs when a cell is first inflated.
     */
    static class ViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onResume() {
        // Resumes the Glide requests paused in onStop; both calls use the activity's Glide request
        // manager.
        Glide.with(this).resumeRequests();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        Glide.with(this).pauseRequests();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Static, so it holds no reference to the activity; it works from its own ImageInfo list and
     * the context it was given.
     */
    private static class ImageAdapter extends BaseAdapter {
        private ArrayList<String> pathInfos = null;
        private ArrayList<ImageInfo> imageInfos = new ArrayList<>();
        private Context mContext = null;
        private LayoutInflater inflater;
        private DisplayImageOptions options;

        ImageAdapter(Context context) {
            mContext = context;
            inflater = LayoutInflater.from(context);
            options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.mipmap.ic_launcher).cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300)).build();

            // One worker at priority NORM_PRIORITY - 2, which is 3, in FIFO order; a 200 MiB
            // (209,715,200-byte) memory cache; a 500 MiB disc cache of at most 500 MD5-named
            // files; and 800x800 bounds for both caches.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).memoryCacheExtraOptions(800, 800).discCacheExtraOptions(800, 800, Bitmap.CompressFormat.JPEG, 100, null).threadPoolSize(1).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().memoryCache(new UsingFreqLimitedMemoryCache(200 * 1024 * 1024)).memoryCacheSize(200 * 1024 * 1024).discCacheSize(500 * 1024 * 1024).discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.FIFO).discCacheFileCount(500).defaultDisplayImageOptions(DisplayImageOptions.createSimple()).imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000)) // connectTimeout (5 s), readTimeout (30 s)超时时间
                    .writeDebugLogs()
                    .build();
            // Universal Image Loader keeps its first configuration unless destroy runs before
            // init, so each new adapter replaces the loader's previous configuration.
            imageLoader.destroy();
            imageLoader.init(config);
        }


        @Override
        public int getCount() {
            return imageInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return imageInfos.size() > position ? imageInfos.get(position) : null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        public void updateAdapter(ArrayList<ImageInfo> imageInfos) {
            // clear empties the previous list object before the field switches to the caller's
            // list, which the adapter then uses directly; passing the list it already holds would
            // empty it, so callers must pass a new list, as loadImages does.
            this.imageInfos.clear();
            this.imageInfos = imageInfos;
            this.notifyDataSetInvalidated();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            // Only new cells are inflated, and they are not attached to the parent, leaving
            // attachment to the grid.
            if (view == null) {
                view = inflater.inflate(R.layout.activity_photo_griditem, parent, false);
                holder = new ViewHolder();
                assert view != null;
                holder.imageView = (ImageView) view.findViewById(R.id.image);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            ImageInfo imageInfo = (ImageInfo) getItem(position);
            MyLog.d(TAG, "imageInfo.path = " + imageInfo.path);
            // into on an ImageView cancels the earlier Glide request for that view, so a recycled
            // cell does not finish loading its previous image; ic_empty shows both while loading
            // and on failure.
            Glide.with(mContext).load(imageInfo.path).placeholder(R.drawable.ic_empty).error(R.drawable.ic_empty).listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    // Returning false from both callbacks lets Glide go on to set the error
                    // drawable or the loaded image itself; the listener only logs the size.
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    MyLog.d(TAG, "onResourceReady = " + resource.getIntrinsicWidth() + "/" + resource.getIntrinsicHeight());
                    return false;
                }
            }).into(holder.imageView);
            return view;
        }
    }
}
