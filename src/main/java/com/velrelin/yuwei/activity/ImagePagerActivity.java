/*
 * Shows a swipeable full-screen gallery of the images named in the launching intent, one page per
 * image. onCreate reads the SMB flag, the start index and the path list from the intent, falling
 * back to the intent's data URI. loadImages turns each path into an ImageInfo holding a display
 * name and a loadable address, and writes them into the activity's imageInfos list. The pager
 * adapter is handed that same list object, so the list has to be filled before the pager asks for
 * its count. Each page inflates a layout, starts a Glide load into its ImageView, and hides its
 * spinner when the load succeeds or fails; for SMB paths the address points at the local
 * NanoStreamer HTTP server.
 */
package com.velrelin.yuwei.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description:图片浏览
 */
public class ImagePagerActivity extends BaseActivity {

    private static final String TAG = ImagePagerActivity.class.getSimpleName();
    private ViewPager pager;
    private boolean isSmb;
    /**
     * Index of the page shown first; it comes from the "startPosition" extra and defaults to 0.
     */
    private int startPosition;
    private ImagePagerAdapter adapter;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * The adapter keeps this exact list object, and loadImages refills it in place, so the adapter
     * sees whatever loadImages last wrote.
     */
    private ArrayList<ImageInfo> imageInfos = new ArrayList<>();
    /**
     * Raw path strings as sent by the caller; they are turned into ImageInfo entries by initData.
     */
    ArrayList<String> images;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_pager);
        stopImageLoader();

        isSmb = getIntent().getBooleanExtra("isSmb", false);
        startPosition = getIntent().getIntExtra("startPosition", 0);
        images = getIntent().getStringArrayListExtra(GlobalConsts.Extra.IMAGES);

        // Only when the caller sent no image list does this fall back to the intent's data URI as
        // a single-image list. With neither, the list stays empty.
        MyLog.d(TAG, "startPosition = " + startPosition + "\timages = " + (images == null ? 0 : images.size()));
        // Only when the caller sent no image list does this fall back to the intent's data URI as
        // a single-image list. With neither, the list stays empty.
        if (images == null || images.isEmpty()) {
            images = new ArrayList<>();
            if (getIntent().getData() != null) {
                Uri uri = getIntent().getData();
                String imagePath = uri.toString();
                if ("file".equals(uri.getScheme())) {
                    imagePath = "file://" + uri.getEncodedPath();
                }
                images.add(imagePath);
            }
        }
        // Must run before the adapter is created so that the shared imageInfos list already holds
        // every entry when the pager first counts pages.
        initData();

        pager = (ViewPager) findViewById(R.id.image_pager);
        adapter = new ImagePagerAdapter(imageInfos);
        pager.setAdapter(adapter);
        pager.setCurrentItem(startPosition);
        adapter.notifyDataSetChanged();
        // Every callback is empty, so page changes trigger no extra work.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    private void initData() {
        loadImages(images, isSmb);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopImageLoader();
    }

    /**
     * 加载图片列表
     */
    protected void loadImages(List<String> filePaths, boolean isSmb) {
        // A local list that shadows the field; it is built in full and only then copied into the
        // field.
        ArrayList<ImageInfo> images = new ArrayList<>();
        if (isSmb) {
            for (String filepath : filePaths) {
                StringBuffer url = new StringBuffer();
                url.append("http://");
                url.append(NanoStreamer.INSTANCE().getIp());
                url.append(":");
                url.append(NanoStreamer.INSTANCE().getPort());
                url.append("/smb=");
                url.append(filepath);
                String fileUrl = url.toString();
                // The display name comes from the original share path, not from the built URL.
                images.add(new ImageInfo(StringUtils.getNameFromFilepath(filepath), fileUrl));
            }
        } else {
            for (String filepath : filePaths) {
                try {
                    // Local paths are percent-decoded. If decoding throws, the path is kept in its
                    // encoded form.
                    filepath = URLDecoder.decode(filepath, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                images.add(new ImageInfo(StringUtils.getNameFromFilepath(filepath), filepath));
            }
        }
        // The list is cleared and refilled rather than reassigned, so the reference held by the
        // adapter stays valid.
        imageInfos.clear();
        imageInfos.addAll(images);
    }

    public class ImagePagerAdapter extends PagerAdapter {
        /**
         * This empty list is replaced by the constructor argument, so the adapter reads the
         * activity's list directly.
         */
        private ArrayList<ImageInfo> imageInfos = new ArrayList<>();
        private LayoutInflater inflater;
        /**
         * Maps a page position, written as a decimal string such as "3", to that page's ImageView.
         * destroyItem uses it to find the view whose Glide load must be cleared.
         */
        private Map<String, ImageView> imageViews = new HashMap<>();

        ImagePagerAdapter(ArrayList<ImageInfo> imageInfos) {
            this.imageInfos = imageInfos;
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

            // Clears the Glide request on the page's ImageView and drops the map entry. The same
            // position registers its new view again when it is re-instantiated.
            ImageView imageView = getImageView(position);
            if (imageView != null) {
                Glide.clear(imageView);
                imageViews.remove("" + position);
            }

        }

        @Override
        public int getCount() {
            return imageInfos.size();
        }

        private ImageInfo getItem(int position) {
            // Returns null for a position past the end. instantiateItem then builds a page with no
            // name, no image and a spinner that stays visible.
            return imageInfos.size() > position ? imageInfos.get(position) : null;
        }

        private ImageView getImageView(int position) {
            return imageViews.containsKey("" + position) ? imageViews.get("" + position) : null;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // The layout is inflated without being attached; it is added to the container once it
            // has been filled.
            View imageLayout = inflater.inflate(R.layout.image_pager_item, view, false);
            assert imageLayout != null;
            TextView textView = (TextView) imageLayout.findViewById(R.id.image_name);
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

            ImageInfo imageInfo = getItem(position);

            MyLog.d(TAG, "imageViews.contains(imageView) = " + imageView.getId() + "\t" + "imageView = " + imageView + "\t" + "position = " + position);
            // Only the first view stored for a position is kept. destroyItem removes the key, so a
            // page created again later can register its new view.
            if (!imageViews.containsKey("" + position)) {
                imageViews.put("" + position, imageView);
            }
            if (imageInfo != null) {
                textView.setText(imageInfo.name);
                MyLog.d(TAG, "imageInfo.path = " + imageInfo.path);
                // For SMB, the path is the NanoStreamer URL built in loadImages; otherwise it is
                // the decoded local path or URI. Both loads fit the image to the view and fall
                // back to ic_empty on error.
                if (isSmb) {
                    Glide.with(ImagePagerActivity.this)
                            .load(imageInfo.path)
                            .fitCenter()
                            .error(R.drawable.ic_empty)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    spinner.setVisibility(View.GONE);
                                    // Returning false leaves failure handling to Glide, which then
                                    // shows the error drawable.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    spinner.setVisibility(View.GONE);
                                    MyLog.d(TAG, "resource == " + resource.getIntrinsicWidth() + "/" + resource.getIntrinsicHeight() + "model = " + model);
                                    // Returning false lets Glide put the drawable into the
                                    // ImageView itself.
                                    return false;
                                }
                            })
                            .into(imageView);

                } else {
                    Glide.with(ImagePagerActivity.this)
                            .load(imageInfo.path)
                            .fitCenter()
                            .error(R.drawable.ic_empty)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    spinner.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    spinner.setVisibility(View.GONE);
                                    MyLog.d(TAG, "resource => " + resource.getIntrinsicWidth() + "/" + resource.getIntrinsicHeight() + "model = " + model);
                                    return false;
                                }
                            })
                            .into(imageView);

                }
            }

            // The inflated layout is itself the key object for this page, which isViewFromObject
            // relies on.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A view belongs to a page only if it is the very layout returned by instantiateItem.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved, so nothing is restored after recreation.
            return null;
        }
    }
}
