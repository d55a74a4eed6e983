/*
 * Checks the censorship manager's test of two pages on the local host and the upload of its
 * results, and also calls UrlRotator.getAvailableHosts directly. Results come back as
 * UrlHostResult values. available() turns them into a map from url to the "1" or "0" availability
 * string that toHashMap gives, so each check is a single map comparison. The first upload returns
 * false and the second returns true, and afterwards the rotator state's CHECK_INTERNET entry
 * reports connected.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.managers.impl;

import static com.dordezo.androidkeepsolidcommon.SdkCalls.blocking;
import static com.dordezo.androidkeepsolidcommon.SdkCalls.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dordezo.androidkeepsolidcommon.commonsdk.entities.UrlHostResult;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.jni.UrlRotator;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.services.VPNUCensorshipManager;
import com.selvevo.vpn.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CensorshipManagerImplTest {
    private static final String NEWS = "http://127.0.0.1/censorship/news.html";
    private static final String VIDEO = "http://127.0.0.1/censorship/video.html";

    @Test
    public void checksTestPagesAndUploadsResults() throws Exception {
        AppHost host = new AppHost(false);
        signUp(host);
        VPNUCensorshipManager censorship = VPNUFacade.getInstance().getCensorshipManager();

        // The video page answers, but without its expected text: it counts as blocked.
        List<UrlHostResult> results = blocking(host, censorship::sendCensorshipTestRequest);
        // The news page answers with its text and counts as "1", while the video page counts as
        // "0".
        assertEquals(Map.of(NEWS, "1", VIDEO, "0"), available(results));

        // Sent with the flag false and empty addresses, the upload answers false.
        assertFalse(blocking(host, () -> censorship.sendCensorshipResultsToServer(
                Collections.emptyList(), false, "", "", results)));
        // A single available news result, sent with the flag true and two addresses, uploads
        // successfully.
        List<UrlHostResult> newsOnly = Collections.singletonList(new UrlHostResult(NEWS, true));
        assertTrue(blocking(host, () -> censorship.sendCensorshipResultsToServer(
                Collections.emptyList(), true, "203.0.113.5", "192.0.2.10", newsOnly)));
        // getState returns JSON text whose CHECK_INTERNET object must show connected as true.
        assertTrue(new JSONObject(UrlRotator.getState()).getJSONObject("CHECK_INTERNET").getBoolean("connected"));
    }

    @Test
    public void hostThatDoesNotAnswerIsUnavailable() {
        new AppHost(false);
        HashMap<String, String> hosts = new HashMap<>();
        hosts.put("http://127.0.0.2/censorship/news.html", "Daily news digest");
        hosts.put(NEWS, "Daily news digest");
        assertEquals(Map.of("http://127.0.0.2/censorship/news.html", "0", NEWS, "1"),
                available(UrlRotator.getAvailableHosts(hosts)));
    }

    private static Map<String, String> available(List<UrlHostResult> results) {
        Map<String, String> map = new HashMap<>();
        for (UrlHostResult result : results) {
            // toHashMap is called once for each of the two keys it supplies.
            map.put(result.toHashMap().get("url"), result.toHashMap().get("available"));
        }
        return map;
    }
}
