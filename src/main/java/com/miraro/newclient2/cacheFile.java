/*
 * Keeps decoded photos in one process-wide LruCache whose size is counted in kilobytes, so a
 * screen can look up a photo by id. Puts and gets ignore null keys and null bitmaps.
 */
package com.miraro.newclient2;

import android.graphics.Bitmap;
import android.util.LruCache;

// memory cache of the users' photos, keyed by user id.
// The LruCache is static: every screen and adapter makes its own cacheFile,
// and they all share the same bitmaps.
public class cacheFile {

	// use 1/8 of the memory available to the app, counted in kilobytes
	private static final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	/**
	 * For example, a 64 MB heap limit gives 65536 KB, so the cache holds up to 8192 KB of bitmaps.
	 */
	private static final int cacheSize = maxMemory / 8;

	private static final LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// the cache size is measured in kilobytes, not in number of items
			return Math.max(1, bitmap.getByteCount() / 1024);
		}
	};

	public cacheFile() {

	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		// Putting the same bitmap again is skipped, and the get also moves the entry to the recent
		// end.
		if (mMemoryCache.get(key) != bitmap) {
			mMemoryCache.put(key, bitmap);
		}
	}

	// null when there is no bitmap for this key
	public Bitmap getBitmapFromMemCache(String key) {
		if (key == null) {
			return null;
		}
		return mMemoryCache.get(key);
	}

}
