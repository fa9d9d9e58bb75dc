/*
 * Caches Typeface objects keyed by their path string, loading them either from the app's assets or
 * from a file path. The two int overloads look up a font name in string resources, add a folder
 * prefix and delegate to the matching String overload. Each lookup, load and insert runs under a
 * lock on the cache, so threads share one instance per key.
 */
package org.strongswan.android.puresight;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.LruCache;

/**
 * This class is used to cache Typeface objects.
 *
 * get() methods with same parameters will return the same Typeface object
 */
public final class IG_TypefaceCache {
    private static final String TAG = "PS_TypefaceCache";
    /**
     * The budget counts AVE_SIZE per entry, so at most 8 fonts stay cached: 8 x 235520 = 1884160
     * bytes fits in 2097152 and a ninth would not.
     */
    private static final int MAX_SIZE = 1024 * 1024 * 2; // 2 Mb
    private static final int AVE_SIZE = 1024 * 230; // 230 KB

    private static final LruCache<String, Typeface> mCache
            = new LruCache<String, Typeface>(MAX_SIZE) {
        @Override
        protected int sizeOf(String key, Typeface value) {
            // Every font counts as the same fixed size, so the limit acts as an entry count and
            // not real memory use.
            return AVE_SIZE;
        }
    };

    public static Typeface get(AssetManager assets, String asset) {
        synchronized (mCache) {
            Typeface typeface = mCache.get(asset);
            // A failed load returns null and is not stored, so the next call for that asset tries
            // again.
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(assets, asset);
                    mCache.put(asset, typeface);
                } catch (Exception ex) {
                    PSUtils.logException(TAG, "STORE ASSETS IN CACHE", ex);
                    typeface = null;
                }
            }
            return typeface;
        }
    }

    public static Typeface get(AssetManager assets, Resources resources, int resId) {
        String asset = resources.getString(resId);
        // For example a resource value "a.ttf" becomes the asset key "ps/fonts/a.ttf".
        asset = "ps/fonts/" + asset;
        return get(assets, asset);
    }

    public static Typeface get(Resources resources, String resPath) {
        synchronized (mCache) {
            Typeface typeface = mCache.get(resPath);
            if (typeface == null) {
                try {
                    // Loads from a file path instead of assets; the key shares the cache with
                    // asset keys, so the same string in both overloads returns one typeface.
                    typeface = Typeface.createFromFile(resPath);
                    mCache.put(resPath, typeface);
                } catch (Exception ex) {
                    PSUtils.logException(TAG, "STORE RESOURCES IN CACHE", ex);
                    typeface = null;
                }
            }
            return typeface;
        }
    }

    public static Typeface get(Resources resources, Resources assetsResources, int resId) {
        String resPath = assetsResources.getString(resId);
        // The resource value gets the "fonts/" prefix and is passed as a file path to the String
        // overload.
        resPath = "fonts/" + resPath;
        return get(resources, resPath);
    }
}
