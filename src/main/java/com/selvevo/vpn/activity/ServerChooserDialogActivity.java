/*
 * Shows the account's VPN servers as a list, marks the last configured server with the current
 * connection status, and starts a TCP VPN connection when a row is tapped. initView runs before
 * initData because the data path fills the items list and adapter that initView creates. initData
 * checks credentials, authorizes if needed and loads servers if none are cached, then builds rows
 * and fetches icons. Status changes come from a listener on the shared configurator and reach the
 * UI through refresh. An interstitial ad may be shown before connecting and after a connection
 * succeeds.
 */
package com.selvevo.vpn.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.selvevo.vpn.R;
import com.selvevo.vpn.list.ListItem;
import com.selvevo.vpn.list.RecyclerAdapter;
import com.selvevo.vpn.list.ServerIconListItem;
import com.selvevo.vpn.sdk.VPNUAsyncFacade;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountStatus;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatusChangedListener;

import java.util.ArrayList;
import java.util.List;

public class ServerChooserDialogActivity extends BaseActivity {

	/**
	 * Kept in the same order as items, so a tapped row position indexes the matching server.
	 */
	private List<VPNUServer> servers;
	/**
	 * The server whose row shows the status subtitle. It is found by checkLastConfiguredServer or
	 * set by startVpn.
	 */
	private VPNUServer configuredServer;
	private OpenVpnStatus currentStatus;

	private ArrayList<ListItem> items;
	private RecyclerAdapter recyclerAdapter;
	private ProgressBar progressBar;
	private InterstitialAd interstitialAd;
	private SharedPreferences sharedPreferences;
	private MediaPlayer mp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();

		sharedPreferences = getSharedPreferences("mHAdrNjnIArThIdt769300", Context.MODE_PRIVATE);
		String inter = sharedPreferences.getString("inter", "");
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(inter);
		AdRequest interRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(interRequest);
	}

	public void initView() {
		setContentView(R.layout.server_chooser_dialog);
		progressBar = findViewById(R.id.indeterminate_progress_bar);

		items = new ArrayList<>();
		RecyclerView recycler = findViewById(R.id.dialog_recycler);
		recycler.setHasFixedSize(true);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		recyclerAdapter = new RecyclerAdapter(items);
		recycler.setAdapter(recyclerAdapter);
		recyclerAdapter.setOnItemClickListener(itemClickListener);
	}

	public void initData() {
		showProgressBar();
		final VPNUAsyncFacade asyncFacade = VPNUAsyncFacade.getInstance();
		// Without stored credentials the login screen is started and no list is built.
		if (!asyncFacade.hasCredentials()) {
			hideProgressBar();
			startActivity(new Intent(this, LoginActivity.class));
			return;
		}

		// An unauthorized session is authorized first with the stored login and password; the data
		// load only runs once that succeeds.
		if (!asyncFacade.isAuthorized()) {
			asyncFacade.authorizeAsync(asyncFacade.getLogin(), asyncFacade.getPassword(),
					new VPNUAsyncFacade.AsyncOperationListener<KSAccountUserInfo>() {
						@Override
						public void onCompleted(KSAccountUserInfo result) {
							loadInitialData();
						}

						@Override
						public void onException(KSException e) {
							onLoadingException(e);
						}
					});
		} else {
			loadInitialData();
		}
	}

	private void loadInitialData() {
		VPNUAsyncFacade asyncFacade = VPNUAsyncFacade.getInstance();
		List<VPNUServer> servers = asyncFacade.getServers();
		// Servers already held by the facade are reused, and only a null or empty list triggers a
		// load.
		if (servers == null || servers.isEmpty()) {
			asyncFacade.loadInitialData(new VPNUAsyncFacade.AsyncOperationListener<KSAccountStatus>() {
				@Override
				public void onCompleted(KSAccountStatus result) {
					onApplicationDataLoaded();
				}

				@Override
				public void onException(KSException e) {
					onLoadingException(e);
				}
			});
		} else {
			onApplicationDataLoaded();
		}
	}

	/**
	 * Any failure in authorization or initial loading shows the message and closes this screen.
	 */
	private void onLoadingException(KSException e){
		showAlert(e.getLocalizedMessage());
		finish();
	}

	private void onApplicationDataLoaded() {
		hideProgressBar();
		// Read again here because the load path may have just filled the facade's list.
		servers = VPNUAsyncFacade.getInstance().getServers();
		initCurrentServer();
		initList();
		loadIcons();
	}

	/**
	 * Runs after servers is assigned, since checkLastConfiguredServer iterates it. The initial
	 * status is fetched before the live listener is attached.
	 */
	private void initCurrentServer(){
		checkLastConfiguredServer();
		refreshStatus();
		VPNUFacade.getInstance().getVpnuConfigurator().addOnStatusChangedListener(vpnStatusChangedListener);
	}

	/**
	 * Rebuilds one row per server in server order, using the bundled server icon when a server has
	 * no bitmap yet. Row titles are the server names, and loadIcons and showCurrentStatus use them
	 * as the matching key.
	 */
	private synchronized void initList() {
		if (servers == null) {
			return;
		}
		Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_server);
		items.clear();

		for (VPNUServer server : servers) {
			Bitmap bitmap = server.getIconBitmap();
			if (bitmap == null) {
				bitmap = defaultBitmap;
			}
			ListItem item = new ServerIconListItem(server.getName(), bitmap, getLayoutInflater());
			items.add(item);
		}
		refresh();
	}

	private void loadIcons() {
		VPNUAsyncFacade.getInstance().loadIconsAsync(new VPNUAsyncFacade.AsyncOperationListener<VPNUServer>() {
			@Override
			public void onCompleted(VPNUServer server) {
				// Only a server that now has a bitmap updates the list. The first row whose title
				// equals its name gets the icon, so with duplicate names only the first row
				// changes.
				boolean bitmapWasInit = server.getIconBitmap() != null;
				if (bitmapWasInit) {
					for (ListItem item : items) {
						ServerIconListItem serverItem = (ServerIconListItem) item;
						if (serverItem.getTitle().equals(server.getName())) {
							serverItem.setIconBitmap(server.getIconBitmap());
							refresh();
							break;
						}
					}
				}
			}

			@Override
			public void onException(KSException e) {
				showAlert(e.getLocalizedMessage());
			}
		});
	}

	private OpenVpnStatusChangedListener vpnStatusChangedListener = new OpenVpnStatusChangedListener() {
		@Override
		public void onStatusChanged(OpenVpnStatus status) {
			handleStatus(status);
		}
	};

	private void refreshStatus() {
		// The status fetched once at startup goes through the same listener that later receives
		// live changes, so both follow one path.
		VPNUAsyncFacade.getInstance().getVpnStatusAsync(new VPNUAsyncFacade.AsyncOperationListener<OpenVpnStatus>() {
			@Override
			public void onCompleted(OpenVpnStatus status) {
				vpnStatusChangedListener.onStatusChanged(status);
			}

			@Override
			public void onException(KSException e) {
				showAlert(e.getResponse().getResponseMessage());
			}
		});
	}

	private void handleStatus(OpenVpnStatus status) {
		// The configured server is checked again before storing the status, because the connection
		// may have switched servers; this keeps the subtitle on the right row.
		checkLastConfiguredServer();
		currentStatus = status;
		refresh();
	}

	/**
	 * With no server configured, the first optimal server in the list is chosen. Otherwise the
	 * local reference is replaced with the list's matching entry only when it is unset or refers
	 * to a different server.
	 */
	private void checkLastConfiguredServer(){
		VPNUServer serverToCheck = VPNUFacade.getInstance().getVpnuConfigurator().getLastConfiguredServer();
		if(serverToCheck == null){
			// No server configured yet: fall back to the optimal one
			for(VPNUServer server : servers){
				if(server.isOptimal()){
					configuredServer = server;
					break;
				}
			}
		} else if(configuredServer == null || !serverToCheck.isSame(configuredServer)){
			for(VPNUServer server : servers){
				if(server.isSame(serverToCheck)){
					configuredServer = server;
					break;
				}
			}
		}
	}

	private RecyclerAdapter.OnItemClickListener itemClickListener = new RecyclerAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(View view, final int position) {
			// When an ad is ready, the connection starts only after the ad is closed, and a new ad
			// is requested then. Otherwise the connection starts right away.
			if (interstitialAd.isLoaded()) {
				interstitialAd.show();
				interstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						AdRequest interRequest = new AdRequest.Builder().build();
						interstitialAd.loadAd(interRequest);
						startVpn(servers.get(position));
					}
				});
			} else {
				startVpn(servers.get(position));
			}
		}
	};

	private void startVpn(VPNUServer server) {
		// Clears every subtitle before the new server is marked, so the old server's status does
		// not linger. The chosen server then shows a disabled status until live updates replace
		// it.
		showCurrentStatus(null);
		configuredServer = server;
		currentStatus = new OpenVpnStatus(OpenVpnStatus.STATE_CODE_DISABLED);
		refresh();
		showProgress(false, null, null);

		VPNUAsyncFacade.getInstance().startVpnAsync(server, new VPNUAsyncFacade.VpnConnectionListener() {
			@Override
			public void onSetupCompleted() {

			}

			@Override
			public void onConnected() {
				hideProgress();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "VPN CONNECTED!", Toast.LENGTH_LONG).show();
						// The previous player is released before a new one is created, so repeated
						// connections do not keep old players alive.
						if (mp != null) {
							mp.release();
						}
						mp = MediaPlayer.create(getApplicationContext(), R.raw.successconnect);
						mp.start();

						// After a successful connection another ready ad may be shown, and a fresh
						// one is requested when it closes.
						if (interstitialAd.isLoaded()) {
							interstitialAd.show();
							interstitialAd.setAdListener(new AdListener() {
								@Override
								public void onAdClosed() {
									super.onAdClosed();
									AdRequest interRequest = new AdRequest.Builder().build();
									interstitialAd.loadAd(interRequest);
								}
							});
						}

					}
				});
			}

			@Override
			public void onException(KSException e) {
				hideProgress();
				showAlert(e.getResponse().getResponseMessage());
			}
		}, new VPNUProtoConfig(false, VPNUProtoConfig.Transport.TCP));
	}

	private void showProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	private void hideProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Callers include listener callbacks, so the work is posted to the UI thread. The subtitle is
	 * set only when both a server and a status are known, but the adapter is notified every time.
	 */
	private void refresh() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (configuredServer != null && currentStatus != null) {
					showCurrentStatus(currentStatus.toString());
				}
				recyclerAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Sets the subtitle on the row whose title matches the configured server's name and clears it
	 * on every other row; a null status clears all rows.
	 */
	private void showCurrentStatus(String status) {
		if (configuredServer == null) {
			return;
		}
		for (ListItem item : items) {
			ServerIconListItem listItem = (ServerIconListItem) item;
			if (listItem.getTitle().equals(configuredServer.getName())) {
				listItem.setSubtitle(status);
			} else {
				listItem.setSubtitle(null);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = super.onTouchEvent(event);
		// A touch that the base class does not consume closes the screen, unless it is already
		// finishing.
		if (!isFinishing() && !result) {
			closeWindow();
			return true;
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key up and routed through closeWindow; other keys are not consumed.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				closeWindow();
				return true;
		}
		return false;
	}

	public void closeWindow() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// initCurrentServer registered the listener; the shared configurator outlives this screen.
		VPNUFacade.getInstance().getVpnuConfigurator().removeOnStatusChangedListener(vpnStatusChangedListener);
		super.onDestroy();
	}
}
