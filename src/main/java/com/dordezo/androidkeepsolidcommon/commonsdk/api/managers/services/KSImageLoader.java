package com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.ResultCallback;

import java.util.concurrent.Future;

/**
 * Loads a Bitmap by url from local storage or the network. The width and height overloads ask for
 * a result of that size, and the url-only overloads leave the size to the implementation. The url
 * must be non-null, and the callback may be null. Blocking forms throw KSException, and Async
 * forms return a Future.
 */
public interface KSImageLoader {

    /**
     * Load image from local storage or network synchronously.
     * @param url Image url.
     * @return a BitMap object.
     * @throws KSException throws in case of invalid request.
     */
    Bitmap loadImage(@NonNull String url) throws KSException;

    /**
     * Load image from local storage or network synchronously.
     * @param width Result bitmap with.
     * @param height Result bitmap height.
     * @param url Image url.
     * @return a BitMap object.
     * @throws KSException throws in case of invalid request.
     */
    Bitmap loadImage(@NonNull String url, int width, int height) throws KSException;

    /**
     * Load image from local storage or network asynchronously.
     * @param url Image url.
     * @param callback result callback
     * @return a Future object containing a BitMap.
     */
    Future<Bitmap> loadImageAsync(@NonNull String url, @Nullable ResultCallback<Bitmap> callback);

    /**
     * Load image from local storage or network asynchronously.
     * @param width Result bitmap with.
     * @param height Result bitmap height.
     * @param url Image url.
     * @param callback result callback
     * @return a Future object containing a BitMap.
     */
    Future<Bitmap> loadImageAsync(@NonNull String url, int width, int height, @Nullable ResultCallback<Bitmap> callback);
}
