package org.quatador.universalimageloader.core.decode;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * 图片解码功能
 *
 */
public interface ImageDecoder {

    /**
     * 根据信息，解码图片
     */
    Bitmap decode(ImageDecodingInfo imageDecodingInfo) throws IOException;
}
