/*
 * Sorts ImageView scale types into two groups that guide image sizing.
 */
package org.quatador.universalimageloader.core.assist;

import android.widget.ImageView;

/**
 * ImageView配置
 * 
 */
public enum ViewScaleType {
	FIT_INSIDE,
	CROP;
	/**
	 * 根据ImageView的属性，获取对应的View配置，默认为CROP
	 */
    public static ViewScaleType fromImageView(ImageView imageView) {
        // Types that show the whole image map to FIT_INSIDE; MATRIX, CENTER, CENTER_CROP and any
        // other type map to CROP.
        switch (imageView.getScaleType()) {
            case FIT_CENTER:
            case FIT_XY:
            case FIT_START:
            case FIT_END:
            case CENTER_INSIDE:
                return FIT_INSIDE;
            case MATRIX:
            case CENTER:
            case CENTER_CROP:
            default:
                return CROP;
        }
    }
}
