/*
 * Holds the account owner's profile flags and names, read once from JSON into final fields. The
 * first seven keys are required: if one is missing or has the wrong type, the constructor throws
 * JSONException. The last five keys are optional and become null when absent or empty.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class KSAccountUserInfo {
    private final String autologinUrl;
    private final boolean confirmed;
    private final String name;
    private final boolean invitesAvailable;
    private final boolean firstLogin;
    private final boolean needConfirmation;
    private final String userName;

    /**
     * Boxed Integer, so an account with no owner can hold null rather than 0.
     */
    private final Integer ownerId;
    private final String ownerUserName;
    private final String firstName;
    private final String lastName;
    private final String company;

    public KSAccountUserInfo(JSONObject jsonObject) throws JSONException {
        this.needConfirmation = jsonObject.getBoolean("need_confirmation");
        this.confirmed = jsonObject.getBoolean("confirmed");
        this.firstLogin = jsonObject.getBoolean("firstlogin");
        this.invitesAvailable = jsonObject.getBoolean("invites_available");
        this.name = jsonObject.getString("name");
        this.userName = jsonObject.getString("username");
        this.autologinUrl = jsonObject.getString("autologin_url");

        // getString checks that the value is not empty before getInt converts it. An empty string
        // gives null, 42 or "42" gives 42, and any other non-numeric text throws.
        this.ownerId = (jsonObject.has("owner_id") && jsonObject.getString("owner_id").length() > 0) ?
                jsonObject.getInt("owner_id") : null;
        this.ownerUserName = (jsonObject.has("owner_username") && jsonObject.getString("owner_username").length() > 0) ?
                jsonObject.getString("owner_username") : null;
        this.firstName = (jsonObject.has("firstname") && jsonObject.getString("firstname").length() > 0) ?
                jsonObject.getString("firstname") : null;
        this.lastName = (jsonObject.has("lastname") && jsonObject.getString("lastname").length() > 0) ?
                jsonObject.getString("lastname") : null;
        this.company = (jsonObject.has("company") && jsonObject.getString("company").length() > 0) ?
                jsonObject.getString("company") : null;
    }

    public String getAutologinUrl() {
        return autologinUrl;
    }

    public String getCompany() {
        return company;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public Integer getOwnerId() {
        return ownerId;
    }

    public String getOwnerUserName() {
        return ownerUserName;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public boolean isInvitesAvailable() {
        return invitesAvailable;
    }

    public boolean isNeedConfirmation() {
        return needConfirmation;
    }
}
