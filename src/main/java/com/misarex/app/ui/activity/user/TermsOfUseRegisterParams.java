/*
 * Map of navigation parameters that opens PolicyActivity on the terms of use, with REGISTER as the
 * navigation target.
 */
package com.misarex.app.ui.activity.user;

import policy.NavTarget;
import policy.PolicyDocument;

import java.util.HashMap;

class TermsOfUseRegisterParams extends HashMap<String, Object> {

  TermsOfUseRegisterParams() {
    super();
    this.put(PolicyDocument.KEY, PolicyDocument.TERMS_OF_USE);
    this.put(NavTarget.KEY, NavTarget.REGISTER);
  }

}
