/*
 * Holds bitmaps by string id in a WeakHashMap, so an entry can disappear once nothing else
 * strongly references its id string. put ignores null or empty ids and null bitmaps, and get
 * returns null for a null id.
 */
package torlevex;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.WeakHashMap;

public class MemoryCache {
    private static final String TAG = "MemoryCache";
    private WeakHashMap<String, Bitmap> cache = new WeakHashMap<String, Bitmap>();

    public Bitmap get(String id){
        if(id!=null)
            return cache.get(id);
        else
            return null;
    }

    public Drawable getDrawable(String id) {

        // Wraps whatever get returns, including null, so a missing id still yields a drawable;
        // callers check get(id) to tell whether an image exists.
        return new BitmapDrawable(get(id));
    }

    public void put(String id, Bitmap bitmap){
        if(id == null || "".equals(id) || bitmap == null) {
            return;
        }
        cache.put(id, bitmap);
        Log.d(TAG,"size of memory cache: " + cache.size());
    }

    public void clear() {
        cache.clear();
    }
}
