/*
 * Pairs a longitude with a latitude, built directly or from JSON and written back under the same
 * keys.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class KSLocationCoordinate2D {
    private double longitude;
    private double latitude;

    public KSLocationCoordinate2D(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * Missing keys give 0. A value that is not a number is only printed, and both fields keep
     * whatever was set before the failure.
     */
    public KSLocationCoordinate2D(JSONObject jsonObject) {
        try {
            longitude = jsonObject.has("longitude") ? jsonObject.getDouble("longitude") : 0;
            latitude = jsonObject.has("latitude") ? jsonObject.getDouble("latitude") : 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same two keys the JSON constructor reads, so a round trip keeps both values.
     */
    public void appendToJson(JSONObject jsonObject) throws JSONException {
        jsonObject.put("longitude", this.longitude);
        jsonObject.put("latitude", this.latitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        // Longitude comes first, matching the constructor's argument order: "30.5, 50.4".
        return String.valueOf(longitude) + ", " + String.valueOf(latitude);
    }
}
