/*
 * Shows the VPN server list, a header for the chosen server (icon, location, IP) and a start/stop
 * button, and keeps them in step with the VPN state. onCreate builds the views, picks
 * configuredServer, fills items from servers and then starts icon loading and ads. Status reaches
 * vpnStatusChangedListener from both live SDK events and the one-off read in refreshStatus.
 * handleStatus stores it in currentStatus, sets the button and labels, and calls refresh to redraw
 * the header and rows. The button and row clicks may first show an interstitial ad and act when it
 * closes. Ad unit ids are read from the shared preferences that SplashScreenActivity fills.
 */
package com.selvevo.vpn.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.selvevo.vpn.R;
import com.selvevo.vpn.list.ListItem;
import com.selvevo.vpn.list.RecyclerAdapter;
import com.selvevo.vpn.list.ServerIconListItem;
import com.selvevo.vpn.sdk.VPNUAsyncFacade;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountStatus;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatusChangedListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServerListActivity extends BaseActivity {

    private TextView tvstatus;
    private Button btnStartVPN;
    private RecyclerAdapter recyclerAdapter;
    /**
     * Rows shown by recyclerAdapter, one per entry of servers in the same order, built by
     * initList; several methods cast every entry to ServerIconListItem.
     */
    private ArrayList<ListItem> items;
    /**
     * Taken once from the async facade in initView and not reloaded; null means nothing is listed.
     */
    private List<VPNUServer> servers;
    /**
     * Last VPN state handled here; set by handleStatus and reset to disabled by startVpn.
     */
    private OpenVpnStatus currentStatus;
    /**
     * Server shown in the header and used by the start button; picked by checkLastConfiguredServer
     * and replaced by startVpn.
     */
    private VPNUServer configuredServer;
    private ImageView currentServerIcon;
    private TextView serverLocationText;
    private TextView serverIpText;
    private Bitmap headerDefaultIcon;
    /**
     * Player for the connect sound; the previous one is released before a new one is made, so at
     * most one is held here.
     */
    private MediaPlayer mp;
    private LinearLayout adLayout;
    private AdView banner;
    private InterstitialAd interstitialAd;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView must run first, because it creates items, servers and recyclerAdapter, which
        // the next three calls use.
        initView();
        // Picks configuredServer before initList, so the first refresh can already show the header
        // for it.
        initCurrentServer();
        initList();
        loadIcons();

        // Must be set before loadAds, which reads the app id and ad unit ids from it.
        sharedPreferences = getSharedPreferences("mHAdrNjnIArThIdt769300", Context.MODE_PRIVATE);

        loadAds();
    }

    private void initView() {
        setContentView(R.layout.main_screen_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        currentServerIcon = findViewById(R.id.iv_server_flag);
        serverLocationText = findViewById(R.id.tv_server_location);
        serverIpText = findViewById(R.id.tv_server_ip);
        tvstatus = findViewById(R.id.tv_status);

        btnStartVPN = findViewById(R.id.btnStartVPN);

        // Header icon for an optimal server or when no server is chosen.
        headerDefaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_server);

        RecyclerView recyclerView = findViewById(R.id.scrollableview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        items = new ArrayList<>();
        servers = VPNUAsyncFacade.getInstance().getServers();
        recyclerAdapter = new RecyclerAdapter(items);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerAdapter.setOnItemClickListener(itemClickListener);
    }

    private void initCurrentServer() {
        checkLastConfiguredServer();

        refreshStatus();

        // Registers for live state changes; onDestroy removes the same listener object.
        VPNUFacade.getInstance().getVpnuConfigurator().addOnStatusChangedListener(vpnStatusChangedListener);
    }

    /**
     * Rebuilds items from servers in list order, giving each server the bundled icon until its own
     * bitmap is loaded; loadIcons swaps the real bitmaps in later.
     */
    private synchronized void initList() {
        // With no server list the rows stay empty and refresh is not called here.
        if (servers == null) return;

        Bitmap defIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_server);

        items.clear();

        for (VPNUServer server : servers) {
            Bitmap icon = server.getIconBitmap();
            if (icon == null) icon = defIcon;

            ServerIconListItem listItem = new ServerIconListItem(server.getName(), icon, getLayoutInflater());
            items.add(listItem);
        }

        refresh();
    }

    private void loadIcons() {
        VPNUAsyncFacade.getInstance().loadIconsAsync(new VPNUAsyncFacade.AsyncOperationListener<VPNUServer>() {
            @Override
            public void onCompleted(VPNUServer server) {
                // Called per server whose icon load finished; a server that still has no bitmap
                // keeps the default icon in its row.
                boolean isIconLoaded = server.getIconBitmap() != null;
                if (!isIconLoaded) return;

                for (ListItem item : items) {
                    ServerIconListItem serverIconListItem = (ServerIconListItem) item;
                    // Rows are matched by title equal to the server name, and only the first match
                    // is updated.
                    if (serverIconListItem.getTitle().equals(server.getName())) {
                        serverIconListItem.setIconBitmap(server.getIconBitmap());
                        refresh();
                        break;
                    }
                }
            }

            @Override
            public void onException(KSException ex) {
                showAlert(ex.getLocalizedMessage());
            }
        });
    }

    /**
     * Toggles the VPN: it starts on configuredServer unless the last handled state is connected,
     * in which case it stops. When an interstitial is loaded, it is shown and the toggle runs in
     * its close callback, which also requests the next interstitial.
     */
    public void btnStartVPNClick(View view) {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            // Each click sets a new listener, replacing any earlier one, so only this click's
            // action runs when the ad closes.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                    showProgress(false, null, null);
                    // No status read yet counts as not connected.
                    if (currentStatus == null || currentStatus.getStatusCode() != OpenVpnStatus.STATE_CODE_CONNECTED) {
                        startVpn(configuredServer);
                    } else {
                        tvstatus.setText("Disconnecting...");
                        stopVpn();
                    }
                }
            });
        } else {
            // With no ad ready, the toggle runs at once and skips the "Disconnecting..." text.
            if (currentStatus == null || currentStatus.getStatusCode() != OpenVpnStatus.STATE_CODE_CONNECTED) {
                startVpn(configuredServer);
            } else {
                stopVpn();
            }
        }

    }

    /**
     * Puts the status text as the subtitle of the row whose title matches configuredServer's name
     * and clears every other row's subtitle; with no configured server, nothing changes. Only
     * items change; refresh notifies the adapter.
     */
    private void showCurrentStatus(String value) {
        if (configuredServer == null) return;
        for (ListItem item : items) {
            ServerIconListItem serverIconListItem = (ServerIconListItem) item;
            if (serverIconListItem.getTitle().equals(configuredServer.getName())) {
                serverIconListItem.setSubtitle(value);
            } else {
                serverIconListItem.setSubtitle(null);
            }
        }
    }

    /**
     * This setter and the two below post to the UI thread, so they can be called from SDK
     * callbacks.
     */
    private void setCurrentServerIcon(final Bitmap icon) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentServerIcon.setImageBitmap(icon);
            }
        });
    }

    private void setCurrentServerIp(final String ipAddr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                serverIpText.setText(ipAddr);
            }
        });
    }

    private void setCurrentServerLocation(final String value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                serverLocationText.setText(value);
            }
        });
    }

    private void setUserAccountStatusInfo(KSAccountStatus accountStatus) {
        // The IP shows only when the account reports a server IP and the last handled state is
        // connected; otherwise the label shows "-".
        boolean isVpnConnected = (accountStatus.getServerIP() != null)
                && (currentStatus.getStatusCode() == OpenVpnStatus.STATE_CODE_CONNECTED);

        if (isVpnConnected) {
            serverIpText.setVisibility(View.VISIBLE);
            serverIpText.setText(accountStatus.getServerIP());
        } else {
            serverIpText.setText("-");
        }
    }

    /**
     * Reads the state once so the screen is right before the first change event. The result goes
     * through the same listener as live changes, on the UI thread as they arrive.
     */
    private void refreshStatus() {
        VPNUAsyncFacade.getInstance().getVpnStatusAsync(new VPNUAsyncFacade.AsyncOperationListener<OpenVpnStatus>() {
            @Override
            public void onCompleted(final OpenVpnStatus vpnStatus) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vpnStatusChangedListener.onStatusChanged(vpnStatus);
                    }
                });
            }

            @Override
            public void onException(KSException ex) {
                showAlert(ex.getLocalizedMessage());
            }
        });
    }

    /**
     * Applies one VPN state. It re-picks configuredServer, requests the account status for the IP
     * label, stores the state, and sets the button and status text for connected, in-progress or
     * other states. It then calls refresh.
     */
    private void handleStatus(OpenVpnStatus status) {
        checkLastConfiguredServer();

        VPNUAsyncFacade.getInstance().loadAccountStatus(new VPNUAsyncFacade.AsyncOperationListener<KSAccountStatus>() {
            @Override
            public void onCompleted(final KSAccountStatus accountStatus) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setUserAccountStatusInfo(accountStatus);
                    }
                });
            }

            @Override
            public void onException(KSException ex) {
                showAlert(ex.getLocalizedMessage());
            }
        });

        // setUserAccountStatusInfo reads this field when the account callback runs.
        currentStatus = status;

        if (status.getStatusCode() == OpenVpnStatus.STATE_CODE_CONNECTED) {
            hideVpnConnectionProgress();

            btnStartVPN.setText("STOP VPN");
            // Context.getColor needs API 23, so on older devices the button keeps its current
            // background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                btnStartVPN.setBackgroundColor(getColor(R.color.red));
            }
            tvstatus.setText("VPN CONNECTED");
            tvstatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
        } else if (status.isIntermediateState()) {

            // Intermediate states change the texts but leave the button color and the status text
            // color as they were.
            showVpnConnectionProgress();

            tvstatus.setText("Connecting...");
            btnStartVPN.setText("PLEASE WAIT...");

        } else {
            hideVpnConnectionProgress();

            btnStartVPN.setText("START VPN");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                btnStartVPN.setBackgroundColor(getColor(R.color.accent));
            }
            tvstatus.setText("DISCONNECTED");
            tvstatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
        }

        refresh();

    }

    /**
     * Chooses configuredServer. If the SDK has no last configured server, it takes the first
     * server marked optimal, or else the first in the list. Otherwise it swaps in the matching
     * entry from servers, unless the current choice is already the same server. If nothing
     * matches, or there are no servers, the current choice stays.
     */
    private void checkLastConfiguredServer() {
        if (servers == null || servers.isEmpty()) return;

        VPNUServer lastConfiguredServer = VPNUFacade.getInstance().getVpnuConfigurator().getLastConfiguredServer();

        if (lastConfiguredServer == null) {
            VPNUServer optimalServer = null;
            for (VPNUServer server : servers) {
                if (server.isOptimal()) {
                    optimalServer = server;
                    break;
                }
            }
            configuredServer = (optimalServer != null) ? optimalServer : servers.get(0);

            return;
        }

        if ((configuredServer == null) || (!lastConfiguredServer.isSame(configuredServer))) {
            for (VPNUServer server : servers) {
                if (server.isSame(lastConfiguredServer)) {
                    configuredServer = server;
                    break;
                }
            }
        }

    }

    /**
     * Marks the server as chosen, shows it as not connected with progress, then asks the facade to
     * connect with a fixed protocol config; the listener reports setup, connection and errors.
     */
    private void startVpn(VPNUServer server) {

        // Called while configuredServer still holds the previous server; every row's subtitle ends
        // up cleared.
        showCurrentStatus(null);

        configuredServer = server;
        currentStatus = new OpenVpnStatus(OpenVpnStatus.STATE_CODE_DISABLED);
        showVpnConnectionProgress();
        refresh();

        showProgress(false, null, null);
        VPNUAsyncFacade.getInstance().startVpnAsync(server, new VPNUAsyncFacade.VpnConnectionListener() {
            @Override
            public void onSetupCompleted() {

                // hideVpnConnectionProgress posts itself to the UI thread, so it is called here
                // directly.
                hideVpnConnectionProgress();
            }

            @Override
            public void onConnected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        serverIpText.setText("Obtaining IP...");
                        Toast.makeText(getApplicationContext(), "VPN CONNECTED!", Toast.LENGTH_LONG).show();
                        // Frees the previous player before creating the next one.
                        if (mp != null) mp.release();
                        mp = MediaPlayer.create(getApplicationContext(), R.raw.successconnect);
                        mp.start();
                        // A second interstitial on connect; its close listener only requests the
                        // next ad.
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                            interstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    super.onAdClosed();
                                    interstitialAd.loadAd(new AdRequest.Builder().build());
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onException(KSException ex) {
                hideVpnConnectionProgress();
                showAlert(ex.getLocalizedMessage());
                // Runs on the SDK's worker thread: the view is changed on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvstatus.setText("DISCONNECTED");
                    }
                });
            }
        }, getCurrentProtoConfig());
    }

    /**
     * Stops the VPN and shows a toast once the facade reports completion; errors are shown as an
     * alert.
     */
    private void stopVpn() {
        hideVpnConnectionProgress();
        showProgress(false, null, null);
        VPNUAsyncFacade.getInstance().stopVpnAsync(new VPNUAsyncFacade.AsyncOperationListener<Boolean>() {
            @Override
            public void onCompleted(Boolean completed) {
                hideVpnConnectionProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "VPN DISCONNECTED!", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onException(KSException ex) {
                hideVpnConnectionProgress();
                showAlert(ex.getLocalizedMessage());
            }
        });
    }

    /**
     * Every connection from this screen uses TCP with the first argument false.
     */
    private VPNUProtoConfig getCurrentProtoConfig() {
        return new VPNUProtoConfig(false, VPNUProtoConfig.Transport.TCP);
    }

    /**
     * Redraws on the UI thread. An optimal server shows the default icon and its name. Any other
     * server updates the header with its icon and description only once its bitmap is loaded,
     * otherwise the header keeps what it showed. With no server, the default icon and a blank
     * location are shown. Status then goes to the matching row and the adapter is notified.
     */
    private void refresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (configuredServer != null) {
                    if (configuredServer.isOptimal()) {
                        // These setters post again, so the header changes run after this runnable
                        // ends.
                        setCurrentServerIcon(headerDefaultIcon);
                        setCurrentServerLocation(configuredServer.getName());
                    } else {
                        if (configuredServer.getIconBitmap() != null) {
                            setCurrentServerIcon(configuredServer.getIconBitmap());
                            setCurrentServerLocation(configuredServer.getDescription());
                        }
                    }

                    if (currentStatus != null) {
                        showCurrentStatus(currentStatus.toString());
                    }
                } else {
                    setCurrentServerIcon(headerDefaultIcon);
                    setCurrentServerLocation("");
                }

                recyclerAdapter.notifyDataSetChanged();
            }
        });
    }

    private void showVpnConnectionProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false, null, null);
            }
        });
    }

    private void hideVpnConnectionProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        });
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses a LoginActivity already in the back stack and drops the
     * screens above it; finish closes this screen either way.
     */
    private void logout() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Sets up both ad kinds from ids stored in preferences, using an empty string when no id was
     * stored yet; the banner and the first interstitial share one request.
     */
    private void loadAds() {

        adLayout = findViewById(R.id.ad_layout);

        MobileAds.initialize(this, sharedPreferences.getString("appid", ""));
        AdRequest adRequest = new AdRequest.Builder().build();

        banner = new AdView(ServerListActivity.this);
        banner.setAdSize(AdSize.SMART_BANNER);
        banner.setAdUnitId(sharedPreferences.getString("banner", ""));
        banner.loadAd(adRequest);

        // The banner joins the layout only after an ad loads.
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (adLayout != null) {
                    // Removing first keeps a second load from adding a view that already has a
                    // parent, which addView rejects.
                    adLayout.removeView(banner);
                    adLayout.addView(banner);
                } else {
                    adLayout.addView(banner);
                }
            }
        });

        interstitialAd = new InterstitialAd(ServerListActivity.this);
        interstitialAd.setAdUnitId(sharedPreferences.getString("inter", ""));
        interstitialAd.loadAd(adRequest);

    }

    /**
     * Shows the app name and fixed about text with an OK button.
     */
    private void showAbout() {
        AlertDialog.Builder alert = new AlertDialog.Builder(ServerListActivity.this);
        alert.setTitle(getString(R.string.app_name));
        String about = "Orbit VPN is a free VPN for everyone. Orbit VPN provides dozens of available servers with ultra high speed and unrestricted data access.";
        String rate = "Help us keep alive by giving 5 stars for rating on PlayStore.";
        alert.setMessage(about + "\n\n" + rate);
        final AlertDialog alertDialog = alert.create();
        alert.setPositiveButton("OKE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                alertDialog.dismiss();
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
    }


    @Override
    protected void onDestroy() {
        // initCurrentServer registered the listener in onCreate; the shared configurator outlives
        // this screen.
        VPNUFacade.getInstance().getVpnuConfigurator().removeOnStatusChangedListener(vpnStatusChangedListener);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The user is sent to the login screen whether the facade logout succeeds or fails.
            case R.id.action_logout:
                showProgress(true, null, null);
                VPNUAsyncFacade.getInstance().logout(new VPNUAsyncFacade.AsyncOperationListener<Boolean>() {
                    @Override
                    public void onCompleted(Boolean completed) {
                        hideVpnConnectionProgress();
                        logout();
                    }

                    @Override
                    public void onException(KSException ex) {
                        hideVpnConnectionProgress();
                        logout();
                    }
                });

                return true;
            case R.id.action_about:
                showAbout();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the VPN on the tapped server. position indexes servers directly, which relies on
     * items being built from servers in the same order. With an interstitial loaded, the start
     * runs when it closes and the button also shows "PLEASE WAIT...".
     */
    private RecyclerAdapter.OnItemClickListener itemClickListener = new RecyclerAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(View itemView, final int position) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                        startVpn(servers.get(position));
                        tvstatus.setText("Preparing...");

                            tvstatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));

                        serverIpText.setText("-");
                        btnStartVPN.setText("PLEASE WAIT...");
                    }
                });
            } else {
                startVpn(servers.get(position));
                tvstatus.setText("Preparing...");

                    tvstatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));

                serverIpText.setText("-");
            }

        }

    };

    /**
     * Kept as a field so onDestroy can remove the same object initCurrentServer registered; both
     * live events and refreshStatus's first read pass through here.
     */
    private OpenVpnStatusChangedListener vpnStatusChangedListener = new OpenVpnStatusChangedListener() {
        @Override
        public void onStatusChanged(OpenVpnStatus status) {
            handleStatus(status);
        }
    };

}
