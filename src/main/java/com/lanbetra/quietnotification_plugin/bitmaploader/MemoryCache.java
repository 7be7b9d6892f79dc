/*
 * Key-value cache contract; BitmapCache implements it for bitmaps under string keys.
 */
package com.lanbetra.quietnotification_plugin.bitmaploader;

import java.util.Collection;

public interface MemoryCache<K, V> {

	boolean put(K key, V value);

	V get(K key);

	void remove(K key);

	Collection<K> keys();

	void clear();
}
