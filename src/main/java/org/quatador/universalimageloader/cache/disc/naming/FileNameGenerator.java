package org.quatador.universalimageloader.cache.disc.naming;

/**
 * Generator name of files
 *
 */
public interface FileNameGenerator {

    /**
     * Generates unique name for file
     */
    String generate(String imageUri);
}
