/*
 * Map of navigation parameters that opens PolicyActivity on the terms of use, with LOGIN as the
 * navigation target.
 */
package com.misarex.app.ui.activity.user;

import policy.NavTarget;
import policy.PolicyDocument;

import java.util.HashMap;

class TermsOfUseResetParams extends HashMap<String, Object> {

  TermsOfUseResetParams() {
    super();
    this.put(PolicyDocument.KEY, PolicyDocument.TERMS_OF_USE);
    this.put(NavTarget.KEY, NavTarget.LOGIN);
  }

}
