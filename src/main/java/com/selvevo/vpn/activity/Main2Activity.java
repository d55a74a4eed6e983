/*
 * Lists the servers from VPNUAsyncFacade in a RecyclerView, first with each server's own bitmap or
 * a default icon, then swaps in icons as loadIconsAsync reports them. onCreate must run initView
 * before initList, because initView builds the items list, the server list and the adapter.
 * loadIcons must come after initList so there are rows to match. The items list is shared with the
 * adapter, and each change to it is followed by refresh, which posts notifyDataSetChanged to the
 * UI thread.
 */
package com.selvevo.vpn.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.selvevo.vpn.R;
import com.selvevo.vpn.list.ListItem;
import com.selvevo.vpn.list.RecyclerAdapter;
import com.selvevo.vpn.list.ServerIconListItem;
import com.selvevo.vpn.sdk.VPNUAsyncFacade;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.managers.vpn.VPNUConfigurator;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer;

import java.util.ArrayList;
import java.util.List;

public class Main2Activity extends BaseActivity {
    private RecyclerAdapter recyclerAdapter;
    private List<VPNUServer> servers;
    private ArrayList<ListItem> items;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity2);
        setSupportActionBar(findViewById(R.id.toolbar));
        // Non-null here because the toolbar was just installed as the action bar on the line
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initView();
        initList();
        loadIcons();
    }

    private void initView() {
        RecyclerView recyclerView = findViewById(R.id.server_list_bro);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.items = new ArrayList<>();
        // Read once and synchronously; a null result leaves the list empty because initList
        // returns early.
        this.servers = VPNUAsyncFacade.getInstance().getServers();
        this.recyclerAdapter = new RecyclerAdapter(this.items);
        recyclerView.setAdapter(this.recyclerAdapter);
        this.recyclerAdapter.setOnItemClickListener(new RecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Toast.makeText(Main2Activity.this.getApplicationContext(), "Clicked", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds all rows from servers. For example, three servers where one has no icon give three
     * rows, and that row shows the ic_server bitmap, which is decoded once and shared by every
     * such row.
     */
    private synchronized void initList() {
        if (this.servers == null) {
            return;
        }
        Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_server);
        this.items.clear();
        for (VPNUServer server : this.servers) {
            Bitmap iconBitmap = server.getIconBitmap();
            if (iconBitmap == null) {
                iconBitmap = defaultBitmap;
            }
            ServerIconListItem serverIconListItem = new ServerIconListItem(server.getName(), iconBitmap, getLayoutInflater());
            this.items.add(serverIconListItem);
        }
        refresh();
    }

    private void loadIcons() {
        VPNUAsyncFacade.getInstance().loadIconsAsync(new VPNUAsyncFacade.AsyncOperationListener<VPNUServer>() {
            @Override
            public void onCompleted(VPNUServer server) {
                // Rows are matched by title against the server name, and only the first match is
                // updated; a server with no icon or no matching row leaves the list unchanged.
                if (server.getIconBitmap() != null) {
                    // Put the loaded icon on the list row of the same server
                    for (ListItem listItem : Main2Activity.this.items) {
                        // The cast holds because initList only adds ServerIconListItem rows.
                        ServerIconListItem serverIconListItem = (ServerIconListItem) listItem;
                        if (serverIconListItem.getTitle().equals(server.getName())) {
                            serverIconListItem.setIconBitmap(server.getIconBitmap());
                            Main2Activity.this.refresh();
                            return;
                        }
                    }
                }
            }

            @Override
            public void onException(KSException exception) {
                Main2Activity.this.showAlert(exception.getLocalizedMessage());
            }
        });
    }

    private void refresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Main2Activity.this.recyclerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Runs prepare and setup on the calling thread between showProgress and hideProgress. On
     * KSException the stack trace is printed and the dialog hidden, with no message shown to the
     * user.
     */
    private void startVPN(VPNUServer server) {
        refresh();
        showProgress(false, null, null);
        VPNUConfigurator vpnConfigurator = VPNUFacade.getInstance().getVpnuConfigurator();
        try {
            vpnConfigurator.prepare();
            vpnConfigurator.setup(server, vpnuProtoConfig());
            hideProgress();
            Toast.makeText(getApplicationContext(), "Setup Complete!", Toast.LENGTH_SHORT).show();
        } catch (KSException exc) {
            exc.printStackTrace();
            hideProgress();
        }
    }

    /**
     * Protocol settings handed to setup: TCP transport, with the first constructor flag set to
     * false.
     */
    private VPNUProtoConfig vpnuProtoConfig() {
        return new VPNUProtoConfig(false, VPNUProtoConfig.Transport.TCP);
    }
}
