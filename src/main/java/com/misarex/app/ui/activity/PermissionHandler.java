/*
 * Declares a registry for permission-result listeners: callers add or remove
 * PermissionResultListener instances, which receive PermissionResult values. PermissionResult
 * holds the request code, permission names and grant results, with getters for the code and grant
 * results.
 */
package com.misarex.app.ui.activity;

import events.Listener;

public interface PermissionHandler {

    void addResultListener(PermissionResultListener l);

    void removeResultListener(PermissionResultListener l);

    interface PermissionResultListener extends Listener<PermissionResult> {
    }

    class PermissionResult {

        private final int[] grantResults;
        private final String[] permissions;
        private final int requestCode;

        public PermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            this.requestCode = requestCode;
            this.permissions = permissions;
            this.grantResults = grantResults;
        }

        public int[] getGrantResults() {
            return grantResults;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }
}
