/*
 * Builds OpenVpnConfig from hand-made configinfo JSON and compares the exact config text, then
 * round-trips OpenVpnConfiguration through toJson and its JSON constructor. The helper required()
 * returns a new object with the minimum fields on each call, so every case adds or removes keys on
 * its own copy.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The OpenVPN config text built from the API's configinfo object, and the configuration record
 * the SDK caches as JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenVpnConfigTest {

    @Test
    public void configInfoBuildsDirectivesInlineKeysAndRemotes() throws JSONException {
        // tls-cipher is present but empty, so it must not appear in the text.
        JSONObject info = required()
                .put("tls-auth", "TA").put("scramble_key", "xor-key")
                .put("cipher", "AES-256-CBC").put("tls-cipher", "").put("auth", "SHA256")
                .put("tls-version-min", "1.2").put("log-file", "/logs/openvpn-log-1.log")
                .put("addresses", new JSONArray()
                        .put(new JSONObject().put("ip", "198.51.100.1"))
                        .put(new JSONObject().put("ip", "198.51.100.2")))
                .put("endpoints", new JSONArray()
                        .put(new JSONObject().put("port", "1194").put("proto", "udp"))
                        .put(new JSONObject().put("port", "443").put("proto", "tcp")));
        OpenVpnConfig config = new OpenVpnConfig(info);
        // Directive order is fixed: log, cipher, auth and tls-version-min first, then inline ca,
        // cert and key, tls-auth with key-direction 1, the scramble line, and last one remote plus
        // proto per address and endpoint with addresses in the outer loop, so 2 addresses and 2
        // endpoints give 4 pairs.
        assertEquals("log /logs/openvpn-log-1.log\ncipher AES-256-CBC\nauth SHA256\ntls-version-min 1.2\n"
                + "<ca>\nCA\n</ca>\n<cert>\nCERT\n</cert>\n<key>\nKEY\n</key>\n"
                + "<tls-auth>\nTA\n</tls-auth>\nkey-direction 1\nscramble obfuscate xor-key\n"
                + "remote 198.51.100.1 1194\nproto udp\nremote 198.51.100.1 443\nproto tcp\n"
                + "remote 198.51.100.2 1194\nproto udp\nremote 198.51.100.2 443\nproto tcp\n", config.getConfig());
        assertEquals("de1.example|Germany|Berlin", config.getLocation().getHostname() + "|"
                + config.getLocation().getRegionFull() + "|" + config.getLocation().getRegionDescription());
        // The configinfo carries no protocol settings, and getProtoConfig stays null.
        assertNull(config.getProtoConfig());

        // optional parts empty or absent, no addresses: keys only
        JSONObject bare = required().put("log-file", "").put("cipher", "");
        // The single empty endpoint from required() yields no remote line because the address list
        // is empty.
        assertEquals("<ca>\nCA\n</ca>\n<cert>\nCERT\n</cert>\n<key>\nKEY\n</key>\n", new OpenVpnConfig(bare).getConfig());

        // Each of these three keys is mandatory: dropping any one makes the constructor throw
        // JSONException.
        for (String key : new String[]{"key", "endpoints", "region_full"}) {
            JSONObject missing = required();
            missing.remove(key);
            assertThrows(key, JSONException.class, () -> new OpenVpnConfig(missing));
        }
    }

    @Test
    public void configurationJsonReadsBackWhatItWrites() throws JSONException {
        OpenVpnConfiguration configuration = new OpenVpnConfiguration("/files/android.conf", "/files/miniopenvpn",
                "/lib", "/files/VPNUOpenVpnMGMSocket", "de1.example", "Germany", "Berlin");
        configuration.setEnabled(true);
        configuration.setObfuscated(true);
        // The proxy credentials are put into the JSON by hand because the field constructor takes
        // none; the round trip must then give back the same JSON text.
        JSONObject json = configuration.toJson().put("PROXY_AUTH_LOGIN", "user").put("PROXY_AUTH_PASSWORD", "secret");
        assertEquals(json.toString(), new OpenVpnConfiguration(json).toJson().toString());

        // empty credentials are left out and read back as null
        json.put("PROXY_AUTH_LOGIN", "").remove("PROXY_AUTH_PASSWORD");
        OpenVpnConfiguration read = new OpenVpnConfiguration(new OpenVpnConfiguration(json).toJson());
        assertNull(read.getProxyLogin());
        assertNull(read.getProxyPassword());

        json.remove("OBFUSCATE");
        assertThrows(JSONException.class, () -> new OpenVpnConfiguration(json));
    }

    private static JSONObject required() throws JSONException {
        return new JSONObject().put("ca", "CA").put("cert", "CERT").put("key", "KEY")
                .put("addresses", new JSONArray()).put("endpoints", new JSONArray().put(new JSONObject()))
                .put("hostname", "de1.example").put("region_full", "Germany").put("region_description", "Berlin");
    }
}
