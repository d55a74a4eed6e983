package com.dordezo.androidkeepsolidcommon.commonsdk.api.transport;

import android.graphics.Bitmap;

/**
 * A response that carries the loaded image.
 */
public interface KSImageResponse {

    Bitmap getBitmap();
}
