/*
 * Parameter map for navigateToWithParams that opens PolicyActivity on the terms of use and marks
 * the login screen as navigation target.
 */
package com.misarex.app.ui.activity.user;

import policy.NavTarget;
import policy.PolicyDocument;

import java.util.HashMap;

class TermsOfUseExtras extends HashMap<String, Object> {

    final CloudLoginActivity loginActivity;

    TermsOfUseExtras(CloudLoginActivity activity){
        super();

        this.loginActivity = activity;

        this.put(PolicyDocument.KEY, PolicyDocument.TERMS_OF_USE);
        this.put(NavTarget.KEY, NavTarget.LOGIN);
    }
}
