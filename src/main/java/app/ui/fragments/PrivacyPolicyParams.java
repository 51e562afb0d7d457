/*
 * Parameters for opening PolicyActivity on the privacy policy, with settings as the navigation
 * target; the instance also keeps the calling fragment.
 */
package app.ui.fragments;

import policy.NavTarget;
import policy.PolicyDocument;

import java.util.HashMap;

class PrivacyPolicyParams extends HashMap<String, Object> {

    final ConsentSettingsFragment fragment;

    PrivacyPolicyParams(ConsentSettingsFragment fragment) {
        this.fragment = fragment;
        put(PolicyDocument.KEY, PolicyDocument.PRIVACY_POLICY);
        put(NavTarget.KEY, NavTarget.SETTINGS);
    }
}
