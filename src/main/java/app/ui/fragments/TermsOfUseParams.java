/*
 * Parameters for opening PolicyActivity on the terms of use, with settings as the navigation
 * target; the instance also keeps the calling fragment.
 */
package app.ui.fragments;

import policy.NavTarget;
import policy.PolicyDocument;

import java.util.HashMap;

class TermsOfUseParams extends HashMap<String, Object> {

    final ConsentSettingsFragment fragment;

    TermsOfUseParams(ConsentSettingsFragment fragment) {
        this.fragment = fragment;
        put(PolicyDocument.KEY, PolicyDocument.TERMS_OF_USE);
        put(NavTarget.KEY, NavTarget.SETTINGS);
    }
}
