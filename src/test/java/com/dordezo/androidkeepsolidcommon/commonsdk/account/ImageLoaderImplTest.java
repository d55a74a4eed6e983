/*
 * Loads bitmaps from the local host's flags path through the image loader in its four forms:
 * synchronous or Async, each with or without a target size. Sized loads of 4 by 4 are checked only
 * as upper bounds on width and height. The failure test shows that an empty URL is rejected with
 * 502 and its message in both forms, and that a file the server lacks is reported with the
 * server's 404.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.account;

import static com.dordezo.androidkeepsolidcommon.SdkCalls.blocking;
import static com.dordezo.androidkeepsolidcommon.SdkCalls.failure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dordezo.androidkeepsolidcommon.SdkCalls.Delivery;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSImageLoader;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.selvevo.vpn.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderImplTest {
    /**
     * Base URL for the images, and each call appends a file name to it.
     */
    private static final String FLAGS = "http://127.0.0.1/flags/";

    @Test
    public void loadsImagesWithAndWithoutSize() throws Exception {
        AppHost host = new AppHost(false);
        KSImageLoader loader = VPNUFacade.getInstance().getImageLoader();

        Bitmap full = blocking(host, () -> loader.loadImage(FLAGS + "de.png"));
        assertNotNull(full);
        // The two 4s are width and height bounds, and any result no larger than them passes.
        Bitmap small = blocking(host, () -> loader.loadImage(FLAGS + "nl.png", 4, 4));
        assertTrue(small.getWidth() <= 4 && small.getHeight() <= 4);

        Delivery<Bitmap> async = new Delivery<>();
        // The Async form delivers the bitmap to the Delivery, and result(host) returns it.
        loader.loadImageAsync(FLAGS + "us.png", async);
        assertNotNull(async.result(host));
        Delivery<Bitmap> asyncSmall = new Delivery<>();
        loader.loadImageAsync(FLAGS + "us.png", 4, 4, asyncSmall);
        assertTrue(asyncSmall.result(host).getWidth() <= 4);
    }

    @Test
    public void failuresCarryTheirCodes() {
        AppHost host = new AppHost(false);
        KSImageLoader loader = VPNUFacade.getInstance().getImageLoader();

        // An empty URL ends in 502 with the invalid-parameters text.
        KSException empty = failure(host, () -> loader.loadImage(""));
        assertEquals(502, empty.getResponse().getResponseCode());
        assertEquals("The request had invalid parameters (code 502).", empty.getMessage());
        Delivery<Bitmap> emptyAsync = new Delivery<>();
        // The sized Async form hands the same 502 to the Delivery's error side.
        loader.loadImageAsync("", 4, 4, emptyAsync);
        assertEquals(502, emptyAsync.error(host).getResponse().getResponseCode());

        // A missing image fails with the server's HTTP status.
        assertEquals(404, failure(host, () -> loader.loadImage(FLAGS + "zz.png")).getResponse().getResponseCode());
    }
}
