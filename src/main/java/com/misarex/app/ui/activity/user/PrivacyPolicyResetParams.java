/*
 * Map of navigation parameters that opens PolicyActivity on the privacy policy, with LOGIN as the
 * navigation target.
 */
package com.misarex.app.ui.activity.user;

import policy.NavTarget;
import policy.PolicyDocument;

import java.util.HashMap;

class PrivacyPolicyResetParams extends HashMap<String, Object> {

  PrivacyPolicyResetParams() {
    super();
    this.put(PolicyDocument.KEY, PolicyDocument.PRIVACY_POLICY);
    this.put(NavTarget.KEY, NavTarget.LOGIN);
  }
}
