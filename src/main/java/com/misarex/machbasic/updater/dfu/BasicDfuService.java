package com.misarex.machbasic.updater.dfu;

import no.nordicsemi.android.dfu.DfuBaseService;

import android.app.Activity;

import com.misarex.app.ui.activity.MainActivity;

/**
 * App-specific DFU service that supplies MainActivity as the target of its notification.
 */
public class BasicDfuService extends DfuBaseService{
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }

}
