/*
 * Holds bitmaps by string id in a synchronized, access-ordered map of soft references, so the
 * garbage collector may reclaim any entry. get returns null when an id is absent or its bitmap has
 * been collected.
 */
package com.peltevan.utils;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {

	private Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new LinkedHashMap<String, SoftReference<Bitmap>>(
			10, 1.5f, true));

	public Bitmap get(String id) {
		Bitmap bitmap;
		if (!cache.containsKey(id)) {
			bitmap = null;
		}else {
			SoftReference<Bitmap> ref = cache.get(id);
			bitmap = ref.get();
		}
		return bitmap;
	}

	public void put(String id, Bitmap bitmap) {
		cache.put(id, new SoftReference<Bitmap>(bitmap));
	}

	public void clear() {
		cache.clear();
	}
}
