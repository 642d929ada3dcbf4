/*
 * Loads icons on one background thread and hands each result to the main thread. loadIcon first
 * tries the shared cache by path; on a miss it records a Request for the view in mPending and
 * queues it, unless loading is paused. Both the worker and the main-thread post check that
 * mPending still maps the view to that same Request object, so a view that was cancelled or reused
 * meanwhile does not get the result. stop() pauses and drops the waiting requests, while resume()
 * queues only the ones recorded since.
 */
package com.velrelin.yuwei.icon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.velrelin.yuwei.activity.FileCategoryHelper.FileCategory;
import com.velrelin.yuwei.log.MyLog;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads file icons off the UI thread: the icon of an apk, and small thumbnails of local pictures
 * and videos. Loaded icons are kept by path; a view gets the icon of the last path asked for it.
 * SMB files get no icon here.
 */
public class FileIconLoader {
    private static final String TAG = "FileIconLoader";
    /**
     * Target size in pixels for picture thumbnails; decodePicture halves the image only while both
     * sides would still be at least this big.
     */
    private static final int THUMB_SIZE = 96;

    public interface IconLoadFinishListener {
        void onIconLoadFinished(ImageView view);
    }

    /**
     * Static, so every loader shares it. The key is the path alone, and a soft reference may be
     * cleared by the garbage collector, so a get can give null and the icon is then loaded again.
     */
    private static final Map<String, SoftReference<Drawable>> sCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
    /**
     * A single thread shared by all loaders: loads run one at a time, in the order they were
     * queued.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private final Context mContext;
    private final IconLoadFinishListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the latest request for each view; comparing by identity with this map is how stale
     * results are told apart.
     */
    private final Map<ImageView, Request> mPending = new ConcurrentHashMap<ImageView, Request>();
    /**
     * Written by stop() and resume() and read by loadIcon(); volatile makes each write seen by the
     * other threads.
     */
    private volatile boolean mPaused;

    private static class Request {
        final String path;
        final long id;
        final FileCategory category;
        /**
         * Set once the request is handed to the executor, so resume() does not queue it a second
         * time.
         */
        boolean queued;

        Request(String path, long id, FileCategory category) {
            this.path = path;
            this.id = id;
            this.category = category;
        }
    }

    public FileIconLoader(Context context, IconLoadFinishListener listener) {
        // Only the application context is kept, so work that runs later does not hold on to the
        // caller's context.
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    /**
     * True when the icon was set at once from the cache; false when a load was queued (the
     * listener hears when it is set) or when there is nothing to load.
     */
    public boolean loadIcon(ImageView view, String path, long mediaStoreId, boolean isSmb, FileCategory category) {
        // Removed before any early return, so a view reused for an SMB file or a null path no
        // longer gets the icon of its former file.
        mPending.remove(view);
        if (isSmb || path == null) {
            return false;
        }
        SoftReference<Drawable> ref = sCache.get(path);
        // A cleared reference counts as a miss, just like an absent one.
        Drawable cached = ref == null ? null : ref.get();
        if (cached != null) {
            view.setImageDrawable(cached);
            return true;
        }
        Request request = new Request(path, mediaStoreId, category);
        mPending.put(view, request);
        // While paused the request stays in mPending with queued false, and resume() picks it up.
        if (!mPaused) {
            queue(view, request);
        }
        return false;
    }

    public void cancelRequest(ImageView view) {
        // With no entry for the view, both the worker's check and the main-thread check fail, so
        // nothing is set.
        mPending.remove(view);
    }

    /** Lets queued and new requests load again after stop(). */
    public void resume() {
        mPaused = false;
        // mPending is a ConcurrentHashMap, so loadIcon may add to it while this loop runs.
        for (Map.Entry<ImageView, Request> entry : mPending.entrySet()) {
            if (!entry.getValue().queued) {
                queue(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Drops the waiting requests and holds new ones until resume(). */
    public void stop() {
        mPaused = true;
        mPending.clear();
    }

    private void queue(final ImageView view, final Request request) {
        // Marked before execute, so a resume() that runs meanwhile sees it as queued.
        request.queued = true;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked before the costly decode, so loads for views that were cancelled or
                // asked again cost nothing.
                if (mPending.get(view) != request) {
                    return;
                }
                final Drawable icon = load(request);
                if (icon == null) {
                    return;
                }
                // Cached even if the view no longer wants it, so a later loadIcon for the same
                // path hits the cache.
                sCache.put(request.path, new SoftReference<Drawable>(icon));
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // remove() both checks that the view still wants this very request and
                        // ends its pending entry; only then is the view set and the listener
                        // called.
                        if (mPending.remove(view) == request) {
                            view.setImageDrawable(icon);
                            mListener.onIconLoadFinished(view);
                        }
                    }
                });
            }
        });
    }

    private Drawable load(Request request) {
        try {
            // A null category throws inside the try and ends as a logged null, as any other
            // failure does.
            switch (request.category) {
                case Apk:
                    return loadApkIcon(request.path);
                case Picture:
                    return toDrawable(decodePicture(request.path));
                case Video:
                    // A positive MediaStore id uses the store's micro thumbnail; otherwise a
                    // thumbnail is made from the file itself.
                    return toDrawable(request.id > 0
                            ? MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), request.id,
                            MediaStore.Video.Thumbnails.MICRO_KIND, null)
                            : android.media.ThumbnailUtils.createVideoThumbnail(request.path,
                            MediaStore.Video.Thumbnails.MICRO_KIND));
                default:
                    return null;
            }
        } catch (Exception e) {
            MyLog.e(TAG, "load icon failed: " + request.path + " " + e);
            return null;
        }
    }

    private Drawable loadApkIcon(String path) {
        PackageManager pm = mContext.getPackageManager();
        // Reads the package info from the archive file, so the apk need not be installed.
        PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        // Pointing both source dirs at the archive lets loadIcon read the icon from the
        // uninstalled apk's resources.
        appInfo.sourceDir = path;
        appInfo.publicSourceDir = path;
        return appInfo.loadIcon(pm);
    }

    private Bitmap decodePicture(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled; no pixels are
        // decoded.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Example: a 1000x800 image goes 1 to 2 (500x400), 2 to 4 (250x200), 4 to 8 (125x100),
        // then stops because 62 < 96, so it is decoded at about 125x100. If the bounds could not
        // be read, the sizes are not positive and the sample stays 1.
        while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // Decodes the pixels for real at the chosen power-of-two sample; an unreadable file gives
        // null.
        return BitmapFactory.decodeFile(path, options);
    }

    private Drawable toDrawable(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
    }
}
