/*
 * Builds a snapshot of the account's subscription and connection state from one JSON object. The
 * constructor reads each key in turn and falls back to null, 0 or false when a key is absent. It
 * hands the flag address, the protocol list and the coordinates to helpers. One try block covers
 * the whole sequence, so a value of the wrong type stops it there and leaves every later field at
 * its default. timeLeftString is the one field the constructor never sets; only its setter does.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.ElapsedTime;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * информация о статусе аккаунта конкретного пользователя.
 */
public class KSAccountStatus {
    private static final String LOG_TAG = KSAccountStatus.class.getSimpleName();

    private String vpnUsername;
    private String country;
    private String vpnRegionDescription;
    private boolean expired;
    private boolean vpnActive;
    private long secondsLeft;
    private long trafficUsed;
    private String serverIP;
    private String expiredDate;
    private String currentRegion;
    private String realIP;
    private String city;
    private List<String> prefferedProtocol;
    private KSLocationCoordinate2D coordinates;
    private String flagURI;
    private String timeLeftString;

    /**
     * конструктор класа KSAccountStatus, формирует итоговый обект со всеми переданными данными.
     * Ищет данные в джсон обекте и использует их.
     * @param jsonObject Json обект с информацией о статусе аккаунта
     */
    public KSAccountStatus(JSONObject jsonObject){
        try {
            expiredDate = jsonObject.has("expiredtime") ? jsonObject.getString("expiredtime") : null;
            parsePrefferedProtocols(jsonObject);
            secondsLeft = jsonObject.has("timelast") ? jsonObject.getLong("timelast") : 0;
            // A missing "timelast" also gives 0 here, so a status without that key counts as
            // expired.
            expired = (secondsLeft == 0) ? true : false;
            trafficUsed = jsonObject.has("traffic_used") ? jsonObject.getLong("traffic_used") : 0;
            realIP = jsonObject.has("real_ip_address") ? jsonObject.getString("real_ip_address") : null;
            currentRegion = jsonObject.has("vpn_region") ? jsonObject.getString("vpn_region") : null;
            parseIconUrl(jsonObject);
            vpnActive = jsonObject.has("vpn_active") ? jsonObject.getBoolean("vpn_active") : false;
            vpnRegionDescription = jsonObject.has("vpn_region_description") ? jsonObject.getString("vpn_region_description") : null;
            country = jsonObject.has("country") ? jsonObject.getString("country") : null;
            city = jsonObject.has("city") ? jsonObject.getString("city") : null;
            serverIP = jsonObject.has("ip_address") ? jsonObject.getString("ip_address") : null;
            vpnUsername = jsonObject.has("vpn_username") ? jsonObject.getString("vpn_username") : null;
            // Reads "longitude" and "latitude" from this same object, each 0 when absent.
            coordinates = new KSLocationCoordinate2D(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the first key present, in the order http 2x, https 2x, http 1x, https 1x. It then
     * rewrites "large" or "small" in the address to "XXHDPI", checking "large" first, so a path
     * segment /large/ becomes /XXHDPI/.
     */
    private void parseIconUrl(JSONObject jsonObject) {
        String fieldName = null;
        if (jsonObject.has("flag_http_2x"))
            fieldName = "flag_http_2x";
        else if (jsonObject.has("flag_https_2x"))
            fieldName = "flag_https_2x";
        else if (jsonObject.has("flag_http_1x"))
            fieldName = "flag_http_1x";
        else if (jsonObject.has("flag_https_1x"))
            fieldName = "flag_https_1x";

        try {
            this.flagURI = jsonObject.has(fieldName) ? jsonObject.getString(fieldName) : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (this.flagURI != null){
            if (this.flagURI.contains("large")){
                this.flagURI = this.flagURI.replace("large", "XXHDPI");
            }
            else if (this.flagURI.contains("small")){
                this.flagURI = this.flagURI.replace("small","XXHDPI");
            }
        }
    }

    private void parsePrefferedProtocols(JSONObject jsonObject){
        // The list is created before any parsing. The getter therefore returns an empty list, not
        // null, when the key is missing or unreadable, and it keeps the entries read before a
        // failure.
        prefferedProtocol = new ArrayList<>();
        try {
            if (jsonObject.has("preferred_protocol")) {
                JSONArray jsonArray = jsonObject.getJSONArray("preferred_protocol");
                for (int k = 0; k < jsonArray.length(); k++) {
                    String value = jsonArray.getString(k);
                    prefferedProtocol.add(value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCity() {
        return city;
    }

    public KSLocationCoordinate2D getCoordinates() {
        return coordinates;
    }

    public String getCountry() {
        return country;
    }

    public String getCurrentRegion() {
        return currentRegion;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public String getFlagURI() {
        return flagURI;
    }

    public List<String> getPrefferedProtocol() {
        return prefferedProtocol;
    }

    public String getRealIP() {
        return realIP;
    }

    public long getSecondsLeft() {
        return secondsLeft;
    }

    public String getServerIP() {
        return serverIP;
    }

    public String getTimeLeftString() {
        return timeLeftString;
    }

    public long getTrafficUsed() {
        return trafficUsed;
    }

    public String getVpnRegionDescription() {
        return vpnRegionDescription;
    }

    public String getVpnUsername() {
        return vpnUsername;
    }

    public boolean isExpired() {
        return expired;
    }

    /**
     * A remaining span that ElapsedTime reports as more than 50 years counts as lifetime. Zero or
     * negative seconds, or an exception from ElapsedTime, give false.
     */
    public boolean isLifetimeSubscription(){
        if (getSecondsLeft() > 0){
            try {
                ElapsedTime elapsedTime = new ElapsedTime(getSecondsLeft());
                return (elapsedTime.getYears() > 50) ? true : false;
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        return false;
    }

    public boolean isVpnActive() {
        return vpnActive;
    }

    public void setTimeLeftString(String timeLeftString) {
        this.timeLeftString = timeLeftString;
    }
}
