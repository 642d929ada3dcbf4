/*
 * Lists the ways a decoded image may be scaled down.
 */
package org.quatador.universalimageloader.core.assist;

/**
 * 缩放类型
 * 
 */
public enum ImageScaleType {
    /**
     * 不进行缩放
     */
	NONE,
	IN_SAMPLE_POWER_OF_2,
	IN_SAMPLE_INT,
	EXACTLY,
	EXACTLY_STRETCHED;
}
