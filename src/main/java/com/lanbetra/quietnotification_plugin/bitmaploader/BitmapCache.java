/*
 * Keeps bitmaps in memory under string keys and holds each one only through a weak reference, so
 * the garbage collector may reclaim it. A key can therefore still appear in keys() after its
 * bitmap is gone.
 */
package com.lanbetra.quietnotification_plugin.bitmaploader;

import android.graphics.Bitmap;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BitmapCache implements MemoryCache<String, Bitmap> {

	private Map<String, Reference<Bitmap>> mImageCache;

	public BitmapCache(int maxByteSize) {
		mImageCache = new HashMap<String, Reference<Bitmap>>();
	}

	@Override
	public boolean put(String key, Bitmap value) {
		mImageCache.put(key, createReference(value));
		return true;
	}

	@Override
	public Bitmap get(String key) {
		Reference<Bitmap> ref = mImageCache.get(key);
		// Returns null both for an unknown key and for one whose bitmap was already collected.
		return ref != null ? ref.get() : null;
	}

	@Override
	public void remove(String key) {
		mImageCache.remove(key);
	}

	@Override
	public Collection<String> keys() {
		return mImageCache.keySet();
	}

	@Override
	public void clear() {
		mImageCache.clear();
	}

	protected Reference<Bitmap> createReference(Bitmap value) {
		return new WeakReference<Bitmap>(value);
	}
}
