/*
 * Keeps the process-wide Volley RequestQueue and ImageLoader that the transport code shares. init
 * stores the application context and builds the ImageLoader, which creates the queue through
 * getRequestQueue. The queue uses a 10 MB disk cache in the app cache directory and HurlStack for
 * networking. addToRequestQueue tags and enqueues requests, and cancelAll cancels every queued
 * request.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.transport;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;

import java.util.Random;

public class RequestManager
{

    private static final String TAG = "RequestManager";

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    /**
     * Must be set by init before getRequestQueue runs, because the disk cache reads its cache
     * directory.
     */
    public Context context;

    private static RequestManager instance;

    private RequestManager()
    {
        //empty constructor
    }

    public synchronized static RequestManager getInstance()
    {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public void init(Context context)
    {
        this.context = context.getApplicationContext();

        // LruCache counts entries by default, so this memory cache holds at most 20 * 2 = 40
        // bitmaps, whatever their size.
        imageLoader = new ImageLoader(this.getRequestQueue(), new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache =
                    new LruCache<String, Bitmap>(
                            20 * 2
                    );

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public <T> void addToRequestQueue(Request<T> req, String tag)
    {
        Logger.info(TAG, "addToRequestQueue " + tag);
        // An empty or null tag becomes "RequestManager". Any other tag gets a random suffix from 0
        // to 99999, so "login" may become "login4821".
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag + new Random().nextInt(100000));
        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue()
    {
        // Created on first use and started at once, so later calls reuse the same running queue.
        if (requestQueue == null) {
            DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(),
                    1024 * 1024 * 10);
            BasicNetwork network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
        return requestQueue;
    }

    public void cancelAll()
    {
        // A queue that was never created has no requests to cancel.
        if (requestQueue != null) {
            // cancel every queued request
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    public ImageLoader getImageLoader()
    {
        return this.imageLoader;
    }
}
