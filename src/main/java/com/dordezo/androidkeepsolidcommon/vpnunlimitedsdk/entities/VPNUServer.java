/*
 * Models one VPN server location read from a JSON object, filling absent fields with defaults,
 * choosing a flag icon URL by key preference and rewriting it to a higher-density variant. A
 * server named "Optimal" is special: it loses its coordinates when parsed, shows its name as its
 * description and equals any other optimal server. Identity otherwise rests on toString, which
 * combines name, region, description and coordinates. toJSON writes back only a subset of the
 * parsed fields.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities;

import android.graphics.Bitmap;

import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSLocationCoordinate2D;

import org.json.JSONException;
import org.json.JSONObject;

public class VPNUServer {
    public static final int DEFAULT_PRIORITY = -1;
    public static final String OPTIMAL_SERVER_NAME = "Optimal";
    private KSLocationCoordinate2D coordinates;
    private String description;
    private String domain;
    private Bitmap iconBitmap;
    private String iconUrl;
    private String name;
    private double normalizedWorkload;
    private boolean p2pRestricted;
    private int priority;
    private String region;
    private boolean vps;

    /**
     * Leaves priority at 0, not DEFAULT_PRIORITY, leaves vps and p2pRestricted false, and sets no
     * icon URL.
     */
    public VPNUServer(KSLocationCoordinate2D coordinates, String name, String description, String region, String domain) {
        this.coordinates = coordinates;
        this.name = name;
        this.description = description;
        this.region = region;
        this.domain = domain;
    }

    /**
     * Missing string keys become "Unknown" and a missing priority becomes DEFAULT_PRIORITY;
     * coordinates are parsed from the same object by KSLocationCoordinate2D.
     */
    public VPNUServer(JSONObject jsonObj) throws JSONException {
        boolean isVps = true;
        String iconURLKey = null;
        this.coordinates = new KSLocationCoordinate2D(jsonObj);
        this.name = jsonObj.has("name") ? jsonObj.getString("name") : "Unknown";
        this.description = jsonObj.has("description") ? jsonObj.getString("description") : "Unknown";
        this.region = jsonObj.has("region") ? jsonObj.getString("region") : "Unknown";
        this.domain = jsonObj.has("domain") ? jsonObj.getString("domain") : "Unknown";
        this.priority = jsonObj.has("priority") ? jsonObj.getInt("priority") : DEFAULT_PRIORITY;
        // vps is true only for a present integer above zero: vps 1 gives true, while vps 0 or no
        // key gives false.
        if (!(jsonObj.has("vps") && jsonObj.getInt("vps") > 0)) {
            isVps = false;
        }
        this.vps = isVps;
        // Unlike vps, p2p_restricted defaults to true when absent.
        this.p2pRestricted = jsonObj.has("p2p_restricted") ? jsonObj.getBoolean("p2p_restricted") : true;
        // has() is true for a key holding JSON null, hence the isNull check; both a missing key
        // and an explicit null give a workload of 0.0.
        if (jsonObj.has("network_load_normalized")) {
            if (jsonObj.isNull("network_load_normalized")) {
                this.normalizedWorkload = 0.0d;
            } else {
                this.normalizedWorkload = jsonObj.getDouble("network_load_normalized");
            }
        } else {
            this.normalizedWorkload = 0.0d;
        }
        // Key preference is http 2x, https 2x, http 1x, https 1x; the first present key wins even
        // if later ones also exist.
        if (jsonObj.has("flag_http_2x")) {
            iconURLKey = "flag_http_2x";
        } else if (jsonObj.has("flag_https_2x")) {
            iconURLKey = "flag_https_2x";
        } else if (jsonObj.has("flag_http_1x")) {
            iconURLKey = "flag_http_1x";
        } else if (jsonObj.has("flag_https_1x")) {
            iconURLKey = "flag_https_1x";
        }
        this.iconUrl = iconURLKey != null ? jsonObj.getString(iconURLKey) : null;
        if (this.iconUrl != null) {
            // Every "large" becomes "XXHDPI", e.g. ".../large/de.png" turns into
            // ".../XXHDPI/de.png"; unlike extractIconPath, a URL containing "small" is left as is.
            this.iconUrl = this.iconUrl.replace("large", "XXHDPI");
        }
        // Runs after name is set, since isOptimal reads it; the optimal entry keeps no
        // coordinates, which also drops them from toString and toJSON.
        if (isOptimal()) {
            this.coordinates = null;
        }
    }

    /**
     * Uses the same key preference as the JSON constructor, but also replaces "small" when "large"
     * is absent; returns null when none of the four keys exists.
     */
    public static String extractIconPath(JSONObject jsonObj) throws JSONException {
        String iconURLKey = null;
        if (jsonObj.has("flag_http_2x")) {
            iconURLKey = "flag_http_2x";
        } else if (jsonObj.has("flag_https_2x")) {
            iconURLKey = "flag_https_2x";
        } else if (jsonObj.has("flag_http_1x")) {
            iconURLKey = "flag_http_1x";
        } else if (jsonObj.has("flag_https_1x")) {
            iconURLKey = "flag_https_1x";
        }
        String path = null;

        if (iconURLKey != null) {
            path = jsonObj.getString(iconURLKey);
        }

        if (path != null) {
            if (path.contains("large")) {
                path = path.replace("large", "XXHDPI");
            } else if (path.contains("small")) {
                path = path.replace("small", "XXHDPI");
            }
        }

        return path;
    }

    public boolean equals(Object server) {
        if (server == null || !(server instanceof VPNUServer)) {
            return false;
        }
        // Equality holds when the toString forms match, or when both servers are optimal, whatever
        // their other fields.
        if (server.toString().equals(toString()) || (((VPNUServer) server).isOptimal() && isOptimal())) {
            return true;
        }
        return false;
    }

    public KSLocationCoordinate2D getCoordinates() {
        return this.coordinates;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * For the optimal server the name is shown in place of the description.
     */
    public String getDescriptionStr() {
        return isOptimal() ? getName() : this.description;
    }

    public String getDomain() {
        return this.domain;
    }

    public Bitmap getIconBitmap() {
        return this.iconBitmap;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public String getName() {
        return this.name;
    }

    public double getNormalizedWorkload() {
        return this.normalizedWorkload;
    }

    public int getPriority() {
        return this.priority;
    }

    public String getRegion() {
        return this.region;
    }

    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Requires the exact name "Optimal"; the comparison is case-sensitive.
     */
    public boolean isOptimal() {
        return getName().equals(OPTIMAL_SERVER_NAME);
    }

    public boolean isP2pRestricted() {
        return this.p2pRestricted;
    }

    /**
     * Looser than equals: any two servers with the same region string match, whatever their name,
     * domain or coordinates.
     */
    public boolean isSame(Object server) {
        return server != null && server instanceof VPNUServer && ((VPNUServer) server).getRegion().equals(getRegion());
    }

    public boolean isVps() {
        return this.vps;
    }

    public void setCoordinates(KSLocationCoordinate2D coordinates) {
        this.coordinates = coordinates;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNormalizedWorkload(double normalizedWorkload) {
        this.normalizedWorkload = normalizedWorkload;
    }

    public void setP2pRestricted(boolean p2pRestricted) {
        this.p2pRestricted = p2pRestricted;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setVps(boolean vps) {
        this.vps = vps;
    }

    /**
     * The icon URL is always written under flag_http_2x, the top-preference key, so reparsing
     * finds it first. Priority, vps, p2p and workload are not written, so a reparsed server gets
     * DEFAULT_PRIORITY, vps false, p2pRestricted true and workload 0.0.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (this.coordinates != null) {
            this.coordinates.appendToJson(jsonObject);
        }
        jsonObject.put("name", this.name);
        jsonObject.put("description", this.description);
        jsonObject.put("region", this.region);
        jsonObject.put("domain", this.domain);
        jsonObject.put("flag_http_2x", this.iconUrl);
        return jsonObject;
    }

    /**
     * Coordinates appear through their own toString, or as "null" for optimal servers, so this
     * string, which equals and hashCode rely on, changes with them.
     */
    public String toString() {
        return "Server: " + this.name + ", " + this.region + ", " + this.description + ", " + this.coordinates;
    }
}
