/*
 * A subclass supplies a custom login: AuthCredentials.createRequest sends the returned action and
 * parameters instead of login and password, and a null Response makes that call throw a
 * KSException.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.protocol;

import java.util.HashMap;

public abstract class KSAuthDelegate {
    public static class Response {
        private String action;
        private HashMap<String, String> authParams;

        public Response(String action, HashMap<String, String> authParams) {
            this.action = action;
            this.authParams = authParams;
        }

        public String getAction() {
            return action;
        }

        public HashMap<String, String> getAuthParams() {
            return authParams;
        }
    }

    public abstract Response resolveCustomAuthorizationWithHandler();
}
