/*
 * Runs firmware updates through the Nordic DFU library's base service, opening MainActivity from
 * its notification and reporting auto-start as disabled.
 */
package com.misarex.machbasic.updater.dfu;

import no.nordicsemi.android.dfu.DfuBaseService;

import android.app.Activity;

import com.misarex.app.ui.activity.MainActivity;

public class BasicDfuService extends DfuBaseService{
    protected boolean isAutoStartEnabled() {
        return false;
    }

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }

}
