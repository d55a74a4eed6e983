/*
 * Fetches bitmaps over the shared KSTransport, either blocking or on a background pool. Each
 * loadImage variant checks the icon string, has the transport's request builder make a
 * KSImageRequest (with or without a target size), and passes it to loadBitmap, which sends it and
 * turns a missing bitmap into a localized KSException. The async variants wrap the matching
 * blocking call in a Callable and hand it to a CallbackExecutor, so the same validation and errors
 * apply on the worker thread.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.account;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSImageLoader;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageRequest;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.CallbackExecutor;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.ResultCallback;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ImageLoaderImpl implements KSImageLoader {

    private static final String TAG = "ImageLoaderImpl";
    private KSTransport transport;
    private CallbackExecutor asyncExecutor;
    /**
     * Taken once from the transport in the constructor, and both loadImage variants build their
     * requests with it, so a builder set on the transport later is not seen here.
     */
    private final KSRequestBuilder requestBuilder;

    public ImageLoaderImpl(KSTransport transport) {
        this.transport = transport;
        this.requestBuilder = transport.getRequestBuilder();
        // A cached pool owned by this loader alone: threads are created on demand for concurrent
        // async loads and reused when idle.
        ExecutorService service = Executors.newCachedThreadPool();
        this.asyncExecutor = new CallbackExecutor(service);
    }

    @Override
    public Bitmap loadImage(@NonNull final String icon) throws KSException {
        Logger.debug(TAG, "loadImage " + icon);
        // TextUtils.isEmpty is true for both null and "", so either is rejected before any request
        // is built, despite the @NonNull hint.
        if (TextUtils.isEmpty(icon)) {
            Logger.error(TAG, "icon must be not null!");
            throw transport.getLocalizedException(KSResponse.KS_INVALID_PARAMS);
        } else {
            KSImageRequest request = requestBuilder.buildImageRequest(icon);
            return loadBitmap(request);
        }
    }

    @NonNull
    private Bitmap loadBitmap(@NonNull KSImageRequest request) throws KSException {
        KSImageResponse response = transport.sendImageRequest(request);
        // A response without a bitmap is reported as an unexpected server response instead of
        // being returned to the caller.
        if (response.getBitmap() != null) {
            return response.getBitmap();
        } else {
            throw transport.getLocalizedException(KSResponse.KS_ERROR_UNEXPECTED_SERVER_RESPONSE);
        }
    }

    @Override
    public Bitmap loadImage(@NonNull final String icon, final int iconWidth, final int iconHeight) throws KSException {
        Logger.debug(TAG, "loadImage " + icon);
        // Same empty check as the one-argument form, but without the error log line.
        if (TextUtils.isEmpty(icon)) {
            throw transport.getLocalizedException(KSResponse.KS_INVALID_PARAMS);
        } else {
            KSImageRequest request = requestBuilder.buildImageRequest(icon, iconWidth, iconHeight);
            return loadBitmap(request);
        }
    }

    @Override
    public Future<Bitmap> loadImageAsync(@NonNull final String icon, final int iconWidth, final int iconHeight, @Nullable ResultCallback<Bitmap> callback) {
        Callable<Bitmap> tCallable = new Callable<Bitmap>() {

            @Override
            public Bitmap call() throws Exception {
                return loadImage(icon, iconWidth, iconHeight);
            }
        };
        // Any KSException from loadImage leaves call() unchanged, so how it reaches the Future and
        // the optional callback is decided by CallbackExecutor.
        return asyncExecutor.submit(tCallable, callback);
    }

    @Override
    public Future<Bitmap> loadImageAsync(@NonNull final String icon, @Nullable ResultCallback<Bitmap> callback) {
        Callable<Bitmap> tCallable = new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return loadImage(icon);
            }
        };
        return asyncExecutor.submit(tCallable, callback);
    }
}
