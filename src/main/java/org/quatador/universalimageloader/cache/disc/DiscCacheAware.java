package org.quatador.universalimageloader.cache.disc;

import java.io.File;

/**
 * Interface for disk cache
 *
 */
public interface DiscCacheAware {

    /**
     * Returns file instance of cached image (may be not exist)
     */
    File get(String key);

    /**
     * Stores file under key for later get(key) calls.
     */
    void put(String key, File file);

    void clear();
}
