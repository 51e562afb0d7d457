/*
 * Follows the privacy link of the login screen to PolicyActivity, built from the intent the click
 * started, and checks that its WebView loaded R.string.privacy_policy_url and that back starts the
 * login screen again.
 */
package com.misarex.app.ui.activity;

import static com.misarex.app.ui.activity.Screens.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.misarex.app.ui.activity.user.CloudLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import misarex.com.machremote.R;

@RunWith(RobolectricTestRunner.class)
public class PolicyActivityTest {

    @Test
    public void thePrivacyLinkOfLoginShowsThePolicyAndBackReturnsToLogin() throws Exception {
        CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
        login.findViewById(R.id.go_to_login_privacy_policy).performClick();
        Intent open = waitForStart(PolicyActivity.class);

        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, open).setup().get();
        // The WebView is taken as the first child of the activity's content view.
        WebView page = (WebView) ((ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(policy.getString(R.string.privacy_policy_url), shadowOf(page).getLastLoadedUrl());

        policy.onBackPressed();
        waitForStart(CloudLoginActivity.class);
    }
}
