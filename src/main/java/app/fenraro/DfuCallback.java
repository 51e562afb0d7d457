/*
 * Turns the Boolean result of the DFU flash into the Pair form that the LTE updater's job chain
 * uses, and deletes the stored DFU package after a successful flash. onError is not overridden, so
 * errors take ForwardingCallback's handling with the delegate passed to super.
 */
package app.fenraro;

import app.callback.ForwardingCallback;

import app.callback2.Callback;

import app.config.ReleaseChannel;

import codec.RetryPolicy.AccessLevel;

import util.Pair;

class DfuCallback extends ForwardingCallback<Boolean> {
    final LteFirmwareUpdater owner;
    final String[] versions;
    final ReleaseChannel channel;
    final Callback callback;

    DfuCallback(LteFirmwareUpdater owner, Callback delegate, String[] versions, ReleaseChannel channel, Callback callback) {
        super(delegate);

        this.owner = owner;
        this.versions = versions;
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Boolean success) {
        // versions[0] holds the current DFU version that loadCurrentVersions wrote earlier in the
        // same chain, which is the key the package was stored under.
        if (success) {
            // remove the installed update package
            owner.fileStore.deleteUpdate(versions[0], channel, AccessLevel.BASIC_LTE.toString(), "_mach_basic_lte_dfu_update.zip");
        }

        // The flag is passed on as it is, so a failed flash reports Pair(false, null) and not an
        // error.
        callback.onSuccess(new Pair<>(success, null));
    }
}
