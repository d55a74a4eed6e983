/*
 * Wraps the blocking calls of the VPNUFacade SDK managers so callers are not blocked. Each
 * operation runs on a new Thread and reports to a listener on that worker thread, so any UI work
 * in a callback has to be posted to the main thread. The singleton also caches what those calls
 * return (the server list, account status and user info) along with the login and password, which
 * it mirrors into PreferencesManager. init must supply a Context before loadIconsAsync runs, and
 * loadInitialData fills the server list that loadIconsAsync walks. Logging out clears the cached
 * data and the stored credentials.
 */
package com.selvevo.vpn.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.selvevo.vpn.R;
import com.selvevo.vpn.utils.PreferencesManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAccountManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAuthorizer;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSImageLoader;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountStatus;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.services.VPNUServersManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn.VPNUConfigurator;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus;

import java.util.List;

public class VPNUAsyncFacade {

    private static final String LOG_TAG = "VPNUAsyncFacade";

    /**
     * Created on the first getInstance call; that method is synchronized, so concurrent first
     * calls share one instance.
     */
    private static VPNUAsyncFacade mInstance;
    /**
     * Set by init and read only by loadIconsAsync, which uses it to decode the bundled
     * optimal-server icon.
     */
    private Context context;

    /**
     * In-memory copy of the credentials; getLogin and getPassword reload them from
     * PreferencesManager when they are empty.
     */
    private String login;
    private String password;
    /**
     * True only after authorizeAsync or registerAsync succeeds in this process; stored credentials
     * alone never set it, and removeCredentials clears it.
     */
    private boolean authorized = false;

    /**
     * Filled by loadInitialData, walked by loadIconsAsync and set to null on logout.
     */
    private List<VPNUServer> servers;
    private KSAccountUserInfo userInfo;
    private KSAccountStatus accountStatus;

    private VPNUAsyncFacade() {
    }

    public static synchronized VPNUAsyncFacade getInstance() {
        if (mInstance == null) {
            mInstance = new VPNUAsyncFacade();
        }
        return mInstance;
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * Fetches the servers, then the account status, then prepares the VPN configurator. A
     * KSException stops the chain, and fields assigned before it keep their new values. For
     * example, if getStatus fails, servers is already replaced, accountStatus is unchanged and
     * only onException fires.
     */
    public void loadInitialData(final AsyncOperationListener<KSAccountStatus> loaderListener) {

        new Thread(new Runnable() {
            public void run() {

                VPNUServersManager serversManager = VPNUFacade.getInstance().getServersManager();
                KSAccountManager accountManager = VPNUFacade.getInstance().getAccountManager();
                VPNUConfigurator vpnuConfigurator = VPNUFacade.getInstance().getVpnuConfigurator();
                try {
                    servers = serversManager.getServers();
                    accountStatus = accountManager.getStatus();
                    vpnuConfigurator.prepare();
                    if (loaderListener != null) {
                        loaderListener.onCompleted(accountStatus);
                    }
                } catch (KSException e) {
                    Log.v(LOG_TAG, String.format("Data loading failed with error code: %s, and error msg %s",
                            e.getResponse().getResponseCode(), e.getResponse().getResponseMessage()));
                    e.printStackTrace();
                    if (loaderListener != null) {
                        loaderListener.onException(e);
                    }
                }
            }
        }).start();
    }

    /**
     * Credentials are stored and authorized is set only after authorizeWithLogin returns, so a
     * failed attempt leaves the previous login in place. The listener runs after both steps, so
     * isAuthorized is already true inside onCompleted.
     */
    public void authorizeAsync(final String login, final String password, final AsyncOperationListener<KSAccountUserInfo>
            loaderListener) {

        new Thread(new Runnable() {
            public void run() {

                KSAuthorizer authorizer = VPNUFacade.getInstance().getAuthorizer();
                try {
                    userInfo = authorizer.authorizeWithLogin(login, password);
                    setCredentials(login, password);
                    authorized = true;
                    if (loaderListener != null) {
                        loaderListener.onCompleted(userInfo);
                    }
                } catch (KSException e) {
                    Log.v(LOG_TAG, String.format("Authorization failed with error code: %s, and error msg %s",
                            e.getResponse().getResponseCode(), e.getResponse().getResponseMessage()));
                    e.printStackTrace();
                    if (loaderListener != null) {
                        loaderListener.onException(e);
                    }
                }
            }
        }).start();
    }

    /**
     * Follows the same path as authorizeAsync, so a successful registration also leaves the user
     * signed in with stored credentials.
     */
    public void registerAsync(final String login, final String password, final AsyncOperationListener<KSAccountUserInfo>
            loaderListener) {

        new Thread(new Runnable() {
            public void run() {

                KSAuthorizer authorizer = VPNUFacade.getInstance().getAuthorizer();
                try {
                    userInfo = authorizer.registerWithLogin(login, password);
                    setCredentials(login, password);
                    authorized = true;
                    if (loaderListener != null) {
                        loaderListener.onCompleted(userInfo);
                    }
                } catch (KSException e) {
                    Log.v(LOG_TAG, String.format("Registration failed with error code: %s, and error msg %s",
                            e.getResponse().getResponseCode(), e.getResponse().getResponseMessage()));
                    e.printStackTrace();
                    if (loaderListener != null) {
                        loaderListener.onException(e);
                    }
                }
            }
        }).start();
    }

    /**
     * Changes no cached state; the SDK's boolean goes straight to onCompleted.
     */
    public void recoverPassword(final String login, final AsyncOperationListener<Boolean>
            loaderListener) {

        new Thread(new Runnable() {
            public void run() {

                KSAuthorizer authorizer = VPNUFacade.getInstance().getAuthorizer();
                try {
                    boolean success = authorizer.recoverPassword(login);
                    if (loaderListener != null) {
                        loaderListener.onCompleted(success);
                    }
                } catch (KSException e) {
                    Log.v(LOG_TAG, String.format("Password recovering failed with error code: %s, and error msg %s",
                            e.getResponse().getResponseCode(), e.getResponse().getResponseMessage()));
                    e.printStackTrace();
                    if (loaderListener != null) {
                        loaderListener.onException(e);
                    }
                }
            }
        }).start();
    }

    /**
     * Calls the listener once per server. The optimal server gets the bundled drawable, and the
     * others load from their icon URL. The bitmap is set on the VPNUServer itself, so later
     * readers of getServers see it. A null download is only logged and is still reported through
     * onCompleted. A KSException for one server goes to onException, and the loop moves on to the
     * next server.
     */
    public void loadIconsAsync(final AsyncOperationListener<VPNUServer> loaderListener) {

        new Thread(new Runnable() {
            public void run() {

                KSImageLoader imageLoader = VPNUFacade.getInstance().getImageLoader();
                // Before loadInitialData or after logout there is nothing to load, and the
                // listener is never called.
                if (servers == null) {
                    return;
                }
                for (VPNUServer server : servers) {
                    try {
                        if (server.isOptimal()) {
                            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_optimal);
                            server.setIconBitmap(bitmap);
                            if (loaderListener != null) {
                                loaderListener.onCompleted(server);
                            }
                        } else {
                            Bitmap bitmap = imageLoader.loadImage(server.getIconUrl());
                            if (bitmap != null) {
                                Log.v(LOG_TAG, "bitmap loaded! " + server.getName());
                                server.setIconBitmap(bitmap);
                            } else {
                                Log.e(LOG_TAG, "bitmap failed to load from " + server.getIconUrl());
                            }
                            if (loaderListener != null) {
                                loaderListener.onCompleted(server);
                            }
                        }
                    } catch (KSException e) {
                        Log.v(LOG_TAG, String.format("Icons loading failed with error code: %s, and error msg %s",
                                e.getResponse().getResponseCode(), e.getResponse().getResponseMessage()));
                        e.printStackTrace();
                        if (loaderListener != null) {
                            loaderListener.onException(e);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Steps run in the order prepare, setup, startVpn, with onSetupCompleted firing between setup
     * and startVpn. If startVpn fails, the listener therefore gets onSetupCompleted followed by
     * onException instead of onConnected.
     */
    public void startVpnAsync(final VPNUServer server, final VpnConnectionListener loaderListener,
                              final VPNUProtoConfig protoConfig) {

        new Thread(new Runnable() {
            public void run() {

                VPNUConfigurator vpnuConfigurator = VPNUFacade.getInstance().getVpnuConfigurator();

                try {
                    vpnuConfigurator.prepare();
                    vpnuConfigurator.setup(server, protoConfig);
                    if (loaderListener != null) {
                        loaderListener.onSetupCompleted();
                    }
                    vpnuConfigurator.startVpn();
                    if (loaderListener != null) {
                        loaderListener.onConnected();
                    }
                } catch (KSException e) {
                    Log.v(LOG_TAG, String.format("Start Vpn failed with error code: %s, and error msg %s",
                            e.getResponse().getResponseCode(), e.getResponse().getResponseMessage()));
                    e.printStackTrace();
                    if (loaderListener != null) {
                        loaderListener.onException(e);
                    }
                }
            }
        }).start();
    }

    /**
     * Success always reports true; a failure reaches only onException.
     */
    public void stopVpnAsync(final AsyncOperationListener<Boolean> loaderListener) {
        new Thread(new Runnable() {
            public void run() {

                VPNUConfigurator vpnuConfigurator = VPNUFacade.getInstance().getVpnuConfigurator();

                try {
                    vpnuConfigurator.stopVpn();
                    if (loaderListener != null) {
                        loaderListener.onCompleted(true);
                    }
                } catch (KSException e) {
                    Log.v(LOG_TAG, String.format("Stop Vpn failed with error code: %s, and error msg %s",
                            e.getResponse().getResponseCode(), e.getResponse().getResponseMessage()));
                    e.printStackTrace();
                    if (loaderListener != null) {
                        loaderListener.onException(e);
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and acts only when the status is connected, restarting the last
     * configured server with the new protocol config through startVpnAsync. In any other state, or
     * when no server has been configured, nothing happens and the listener is never called.
     */
    public void resetVpnConnection(final VPNUProtoConfig protoConfig, final OpenVpnStatus currentVpnStatus,
                                   final VpnConnectionListener loaderListener) {

        switch (currentVpnStatus.getStatusCode()) {
            case OpenVpnStatus.STATE_CODE_CONNECTED:
                VPNUServer server = VPNUFacade.getInstance().getVpnuConfigurator().getLastConfiguredServer();
                if (server != null) {
                    startVpnAsync(server, loaderListener, protoConfig);
                }
                break;
        }
    }

    /**
     * A single SDK query; the status is passed through, not cached.
     */
    public void getVpnStatusAsync(final AsyncOperationListener<OpenVpnStatus> loaderListener) {

        new Thread(new Runnable() {
            public void run() {

                VPNUConfigurator vpnuConfigurator = VPNUFacade.getInstance().getVpnuConfigurator();
                try {
                    OpenVpnStatus status = vpnuConfigurator.getVpnStatus();
                    if (loaderListener != null) {
                        loaderListener.onCompleted(status);
                    }
                } catch (KSException e) {
                    Log.v(LOG_TAG, String.format("Getting Vpn status failed with error code: %s, and error msg %s",
                            e.getResponse().getResponseCode(), e.getResponse().getResponseMessage()));
                    e.printStackTrace();
                    if (loaderListener != null) {
                        loaderListener.onException(e);
                    }
                }
            }
        }).start();
    }

    /**
     * Unlike loadInitialData, the fetched status is not stored, so getAccountStatus keeps
     * returning the earlier value.
     */
    public void loadAccountStatus(final AsyncOperationListener<KSAccountStatus> loaderListener) {

        Log.v(LOG_TAG, "loadAccountStatus");
        new Thread(new Runnable() {
            public void run() {

                KSAccountManager accountManager = VPNUFacade.getInstance().getAccountManager();
                try {
                    KSAccountStatus status = accountManager.getStatus();
                    if (loaderListener != null) {
                        loaderListener.onCompleted(status);
                    }
                } catch (KSException e) {
                    Log.v(LOG_TAG, "Account status loading failed with error code: " + e.getResponse().getResponseCode()
                            + ", and error msg " + e.getResponse().getResponseMessage());
                    e.printStackTrace();
                    if (loaderListener != null) {
                        loaderListener.onException(e);
                    }
                }
            }
        }).start();
    }

    /**
     * The finally block clears credentials, servers, account status and user info whether signOut
     * succeeds or throws. On failure the catch calls onException before the return runs that
     * block, so the listener still sees the old state. On success the block runs first, and
     * onCompleted sees the state already cleared.
     */
    public void logoutDordeZo(final AsyncOperationListener<Boolean> loaderListener) {
        Log.v(LOG_TAG, "logoutDordeZo");
        new Thread(new Runnable() {
            public void run() {

                KSAuthorizer authorizer = VPNUFacade.getInstance().getAuthorizer();
                boolean success;
                try {
                    success = authorizer.signOut();
                } catch (KSException e) {
                    Log.v(LOG_TAG, String.format("Logout failed with error code: %s, and error msg %s",
                            e.getResponse().getResponseCode(), e.getResponse().getResponseMessage()));
                    e.printStackTrace();
                    if (loaderListener != null) {
                        loaderListener.onException(e);
                    }
                    return;
                } finally {
                    removeCredentials();
                    setServers(null);
                    accountStatus = null;
                    userInfo = null;
                }
                if (loaderListener != null) {
                    loaderListener.onCompleted(success);
                }
            }
        }).start();
    }

    /**
     * Stops the VPN first, then signs out whatever the stop result was. The stop outcome is not
     * passed on, and the sign-out runs on a further thread started from the stop's worker thread.
     */
    public void logout(final AsyncOperationListener<Boolean> loaderListener) {
        stopVpnAsync(new AsyncOperationListener<Boolean>() {
            @Override
            public void onCompleted(Boolean success) {
                logoutDordeZo(loaderListener);
            }

            @Override
            public void onException(KSException e) {
                logoutDordeZo(loaderListener);
            }
        });
    }

    /**
     * Can be true while isAuthorized is false, for example on a new instance whose credentials are
     * still in preferences.
     */
    public boolean hasCredentials() {
        return !TextUtils.isEmpty(getLogin()) && !TextUtils.isEmpty(getPassword());
    }

    /**
     * Keeps the pair in memory and persists it so that getLogin and getPassword can restore it
     * later.
     */
    private void setCredentials(String login, String password) {
        this.login = login;
        this.password = password;
        PreferencesManager.getInstance().storeCredentials(login, password);
    }

    private void removeCredentials() {
        this.login = null;
        this.password = null;
        this.authorized = false;
        PreferencesManager.getInstance().clearCredentials();
    }

    /**
     * When the field is empty, the stored password is read from PreferencesManager and cached in
     * the field.
     */
    public String getPassword() {
        if (TextUtils.isEmpty(password)) {
            password = PreferencesManager.getInstance().getStoredPassword();
        }
        return password;
    }

    /**
     * Same lazy reload as getPassword, applied to the login.
     */
    public String getLogin() {
        if (TextUtils.isEmpty(login)) {
            login = PreferencesManager.getInstance().getStoredLogin();
        }
        return login;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Returns the cached list itself; loadIconsAsync sets bitmaps on its elements from a worker
     * thread.
     */
    public List<VPNUServer> getServers() {
        return servers;
    }

    public void setServers(List<VPNUServer> servers) {
        this.servers = servers;
    }

    public KSAccountUserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(KSAccountUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public KSAccountStatus getAccountStatus() {
        return accountStatus;
    }

    /**
     * Called on the worker thread. Each operation calls at most one of these per request, except
     * loadIconsAsync, which calls one of them once per server.
     */
    public interface AsyncOperationListener<T> {

        void onCompleted(T data);

        void onException(KSException e);
    }

    /**
     * onSetupCompleted may be followed by either onConnected or onException.
     */
    public interface VpnConnectionListener {
        void onSetupCompleted();

        void onConnected();

        void onException(KSException e);
    }
}
