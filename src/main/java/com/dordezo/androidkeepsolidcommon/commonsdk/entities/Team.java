package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A team the user belongs to, built from one entry of the server's team list.
 */
public class Team {
    private final String id;
    private final String name;

    /**
     * "id" and "name" are required; a missing key makes the constructor throw JSONException.
     */
    public Team(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getString("id");
        this.name = jsonObject.getString("name");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
