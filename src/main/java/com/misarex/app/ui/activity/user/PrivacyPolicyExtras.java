/*
 * Parameter map for navigateToWithParams that opens PolicyActivity on the privacy policy and marks
 * the login screen as navigation target.
 */
package com.misarex.app.ui.activity.user;

import policy.NavTarget;
import policy.PolicyDocument;

import java.util.HashMap;

class PrivacyPolicyExtras extends HashMap<String, Object> {

    final CloudLoginActivity loginActivity;

    PrivacyPolicyExtras(CloudLoginActivity activity){
        super();

        this.loginActivity = activity;

        this.put(PolicyDocument.KEY, PolicyDocument.PRIVACY_POLICY);
        this.put(NavTarget.KEY, NavTarget.LOGIN);
    }

}
