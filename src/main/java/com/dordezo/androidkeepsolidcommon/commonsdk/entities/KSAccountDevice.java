package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import android.util.Log;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.LogFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * клас для представления информации о связанном с аккаунтом пользователя устройстве.
 *
 */
public class KSAccountDevice {
    /**
     * Class holding one device linked to the user's account, built from a server JSON object.
     */
    private static final String LOG_TAG = KSAccountDevice.class.getSimpleName();

    private String identifier;
    private long traffic;
    private String name;
    private String platform;

    /**
     * конструктор класа KSAccountDevice. На основе переданных данных генерируется итоговый
     * обект класа.
     * @param jsonObject Json обект содержащий информацию об устройстве
     * @throws JSONException исключение
     */
    public KSAccountDevice(JSONObject jsonObject) throws JSONException {
        Log.v(LOG_TAG, "VPNUAccountDevice from " + LogFormatter.format(jsonObject.toString()));
        // The id is upper-cased here, so "ab12" and "AB12" from JSON compare equal. setIdentifier
        // stores its value as given.
        identifier = jsonObject.has("deviceid") ? jsonObject.getString("deviceid").toUpperCase() : null;
        traffic = jsonObject.has("traffic") ? jsonObject.getLong("traffic") : 0;
        name = jsonObject.has("name") ? jsonObject.getString("name") : null;
        platform = jsonObject.has("platform") ? jsonObject.getString("platform") : null;
    }

    /**
     * Equality uses only the identifier. Two devices with different name, platform or traffic are
     * equal if their ids match. A device without an id equals only itself.
     */
    @Override
    public boolean equals(Object object){
        return object == this || object instanceof KSAccountDevice && this.getIdentifier() != null
                && this.getIdentifier().equals(((KSAccountDevice)object).getIdentifier());
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getPlatform() {
        return platform;
    }

    public long getTraffic() {
        return traffic;
    }

    /**
     * Uses the same field as equals, so equal devices share a hash code.
     */
    @Override
    public int hashCode() {
        return this.getIdentifier() == null ? 0 : this.getIdentifier().hashCode();
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setTraffic(long traffic) {
        this.traffic = traffic;
    }
}
