/*
 * Dialog-styled activity base that extends the library's default dialog activity and adds nothing
 * beyond calling its onCreate.
 */
package com.selvevo.vpn.activity;

import android.os.Bundle;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.dialogs.KSDefaultDialogActivity;

public class BaseDialogActivity extends KSDefaultDialogActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
