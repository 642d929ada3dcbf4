package org.quatador.universalimageloader.cache.disc.naming;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Names image file as URL-encoded image URI, or as its hashcode if encoding fails
 *
 */
public class HashCodeFileNameGenerator implements FileNameGenerator {

    @Override
    public String generate(String imageUri) {
        String imageName;
        try {
            // Encoding escapes characters such as slash and colon, so the URI fits in one file
            // name.
            imageName = URLEncoder.encode(imageUri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Fallback names can collide for distinct URIs.
            imageName = String.valueOf(imageUri.hashCode());
        }
        return imageName;
    }
}
