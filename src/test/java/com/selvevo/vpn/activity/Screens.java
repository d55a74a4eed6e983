package com.selvevo.vpn.activity;

import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevo.vpn.R;
import com.selvevo.vpn.host.AppHost;
import com.selvevo.vpn.sdk.VPNUAsyncFacade;
import com.selvevo.vpn.utils.PreferencesManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;

import java.util.concurrent.atomic.AtomicReference;

/** Shared steps of the server-list screen tests. */
final class Screens {
    static final String PASSWORD = "secret12";

    private Screens() {
    }

    /** Registers the account through the SDK facade and stores it as the app does. */
    static void register(AppHost host, String login) {
        final AtomicReference<Object> result = new AtomicReference<>();
        VPNUAsyncFacade.getInstance().registerAsync(login, PASSWORD, listener(result));
        host.waitFor("registration", 10000, () -> result.get() != null);
        assertNull(result.get() instanceof KSException ? ((KSException) result.get()).getLocalizedMessage() : null);
        PreferencesManager.getInstance().storeCredentials(login, PASSWORD);
    }

    /** Loads servers, account status and the configurator as the splash screen does. */
    static void loadData(AppHost host) {
        final AtomicReference<Object> result = new AtomicReference<>();
        VPNUAsyncFacade.getInstance().loadInitialData(listener(result));
        host.waitFor("the initial data", 10000, () -> result.get() != null);
        assertNull(result.get() instanceof KSException ? ((KSException) result.get()).getLocalizedMessage() : null);
    }

    static <T> VPNUAsyncFacade.AsyncOperationListener<T> listener(final AtomicReference<Object> result) {
        return new VPNUAsyncFacade.AsyncOperationListener<T>() {
            public void onCompleted(T data) { result.set(data == null ? "" : data); }
            public void onException(KSException e) { result.set(e); }
        };
    }

    /** Registers and launches: the splash screen loads the data and opens the list. */
    static ServerListActivity openServerList(AppHost host, String login) {
        register(host, login);
        host.launch();
        host.waitFor("the server list", 20000, () -> host.top() instanceof ServerListActivity);
        return (ServerListActivity) host.top();
    }

    /** The view the list's own adapter makes for the row at this position. */
    @SuppressWarnings("unchecked")
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.list_item_title)).getText().toString();
    }

    static Bitmap icon(View row, int id) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
    }
}
