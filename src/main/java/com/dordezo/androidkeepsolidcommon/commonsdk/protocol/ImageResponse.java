/*
 * Pairs a decoded Bitmap with the response code of an image fetch; the parent gets no body object,
 * so the bitmap is the only payload.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import android.graphics.Bitmap;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSImageResponse;

public class ImageResponse extends TransportResponse implements KSImageResponse {
    private Bitmap bitmap;

    public ImageResponse(int responseCode, Bitmap bitmap) {
        super(responseCode, null);
        this.bitmap = bitmap;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }
}
