/*
 * Contract for a list row that can build its own view and refill an existing one.
 */
package com.selvevo.vpn.list;

import android.view.View;

public interface ListItem {
    View getView(View v);

    void fillView(View v);
}
