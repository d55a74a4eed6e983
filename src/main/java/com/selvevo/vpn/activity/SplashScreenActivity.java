/*
 * Decides where the app goes at start-up. Without stored credentials it opens the login screen.
 * With credentials it fetches ad unit ids in the background, signs in again with the stored login
 * if the session is not authorized, and loads initial data before opening the server list. A
 * failed sign-in leads to the login screen, and a failed data load shows an alert and closes this
 * screen. loadAd copies four ad ids from the database node "ad" into the preferences
 * ServerListActivity reads.
 */
package com.selvevo.vpn.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selvevo.vpn.R;
import com.selvevo.vpn.sdk.VPNUAsyncFacade;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountStatus;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;

import java.util.List;

public class SplashScreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loading_screen_activity);

        VPNUAsyncFacade vpnAsyncFacade = VPNUAsyncFacade.getInstance();
        boolean isCredentialsExists = vpnAsyncFacade.hasCredentials();

        if (isCredentialsExists) {

            // The fetch is not awaited, so the server list can open before the ids are stored and
            // then reads its empty defaults.
            loadAd();

            boolean isAuthorized = vpnAsyncFacade.isAuthorized();
            if (isAuthorized) {

                loadInitialData();

            } else {
                // Stored credentials are sent to sign in again when the saved session is not
                // authorized.
                final String login = vpnAsyncFacade.getLogin();
                final String password = vpnAsyncFacade.getPassword();

                vpnAsyncFacade.authorizeAsync(login, password, new VPNUAsyncFacade.AsyncOperationListener<KSAccountUserInfo>() {
                    @Override
                    public void onCompleted(KSAccountUserInfo userInfo) {
                        loadInitialData();
                    }

                    @Override
                    public void onException(KSException ex) {
                        startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
                        finish();
                    }
                });
            }

        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    /**
     * Each of the four children is read once. Every result is put through the one shared editor
     * and committed, so each commit also saves any values put before it. onCancelled does nothing,
     * so a failed read keeps whatever was stored before.
     */
    public void loadAd() {

        SharedPreferences sharedPreferences = getSharedPreferences("mHAdrNjnIArThIdt769300", Context.MODE_PRIVATE);

        final SharedPreferences.Editor edit = sharedPreferences.edit();

        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("ad");
        databaseReference.child("appid").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String value = dataSnapshot.getValue(String.class);

                edit.putString("appid",value);
                edit.commit();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        databaseReference.child("banner").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String value = dataSnapshot.getValue(String.class);

                edit.putString("banner",value);
                edit.commit();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        databaseReference.child("inter").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String value = dataSnapshot.getValue(String.class);

                edit.putString("inter",value);
                edit.commit();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        databaseReference.child("rewarded").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String value = dataSnapshot.getValue(String.class);

                edit.putString("rewarded",value);
                edit.commit();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Skips the network load when the facade already holds a non-empty server list.
     */
    private void loadInitialData() {
        VPNUAsyncFacade vpnAsyncFacade = VPNUAsyncFacade.getInstance();

        List<VPNUServer> servers = vpnAsyncFacade.getServers();
        if ((servers != null) && (!servers.isEmpty())) {
            onApplicationDataLoaded();
        } else {
            vpnAsyncFacade.loadInitialData(new VPNUAsyncFacade.AsyncOperationListener<KSAccountStatus>() {
                @Override
                public void onCompleted(KSAccountStatus accountStatus) {
                    onApplicationDataLoaded();
                }

                @Override
                public void onException(KSException ex) {
                    onLoadingException(ex);
                }
            });
        }
    }

    private void onApplicationDataLoaded() {
        startActivity(new Intent(this, ServerListActivity.class));
        finish();
    }

    private void onLoadingException(KSException ex) {
        // The alert text comes from the response carried by the exception, and the screen closes
        // without opening another.
        showAlert(ex.getResponse().getResponseMessage());
        finish();
    }

}
