package org.quatador.universalimageloader.cache.memory;

import java.util.Collection;

/**
 * Interface for memory cache
 *
 */
public interface MemoryCacheAware<K, V> {

    /**
     * Puts value into cache by key
     *
     * @return <b>true</b> - if value was put into cache successfully, <b>false</b> - if value was <b>not</b> put into
     *         cache
     */
    boolean put(K key, V value);

    /**
     * Load value by key
     */
    V get(K key);

    /**
     * Removes item with specified key from cache
     */
    void remove(K key);

    /**
     * @return all keys of cache
     */
    Collection<K> keys();

    /**
     * Clears cache
     */
    void clear();
}
