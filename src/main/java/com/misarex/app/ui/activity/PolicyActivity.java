/*
 * Shows a policy page in a full-screen WebView and, on back, goes to the screen named by the
 * navigation target in the launching intent.
 */
package com.misarex.app.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.user.CloudLoginActivity;
import com.misarex.app.ui.activity.user.CloudRegistrationActivity;

import policy.NavTarget;
import policy.PolicyDocument;

/**
 * PolicyActivity.class
 * Host activity for policy documents.
 * {@link PolicyDocument} is loaded from Intent.
 */
public class PolicyActivity extends AppCompatActivity {

    private MachApp app;
    private NavTarget policyType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MachApp) getApplication();
        // Both values come from the launching intent's extras. When the document is missing, the
        // WebView stays empty, and the problem is logged and recorded in Crashlytics as a
        // non-fatal exception.
        PolicyDocument pd = (PolicyDocument) getIntent().getExtras().get(PolicyDocument.EXTRA_POLICY_DOCUMENT);
        policyType = (NavTarget) getIntent().getExtras().get(NavTarget.EXTRA_NAV_TARGET);
        WebView webView = new WebView(getApplicationContext());
        setContentView(webView);
        if (pd != null) {
            webView.loadUrl(pd.getUrl(this));
        } else {
            Log.e(PolicyActivity.class.getSimpleName(), "Missing type parameter in policy activity.");
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Missing type parameter in policy activity."));
        }
    }

    @Override
    public void onBackPressed() {
        // LOGIN, REGISTER and SETTINGS map to their screens, and any other value, including a
        // missing target, goes to LoadingActivity; after that the default back handling runs.
        if (policyType == NavTarget.LOGIN) {
            app.navigateTo(PolicyActivity.this, CloudLoginActivity.class);
        } else if (policyType == NavTarget.REGISTER) {
            app.navigateTo(PolicyActivity.this, CloudRegistrationActivity.class);
        } else if (policyType == NavTarget.SETTINGS) {
            app.navigateTo(PolicyActivity.this, MainActivity.class);
        } else {
            app.navigateTo(PolicyActivity.this, LoadingActivity.class);
        }
        super.onBackPressed();
    }
}
