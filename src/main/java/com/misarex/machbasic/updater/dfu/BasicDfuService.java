package com.misarex.machbasic.updater.dfu;

import dfu.BaseDfuService;

import android.app.Activity;

import com.misarex.app.ui.activity.MainActivity;

/**
 * App-specific DFU service that disables auto-start and supplies MainActivity as its activity.
 */
public class BasicDfuService extends BaseDfuService{
    @Override
    protected boolean isAutoStartEnabled() {
        return false;
    }

    @Override
    protected Class<? extends Activity> getActivityClass() {
        return MainActivity.class;
    }

}
