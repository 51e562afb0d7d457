/*
 * Completes the STM flashing step started by MachBasicUpdater.updateStm. When the STM updater
 * reports true, it deletes the stored package named from the chip id for that version and channel,
 * then passes the Boolean on as the first value of the result pair.
 */
package app.fenraro;

import app.callback.ForwardingCallback;

import app.callback2.Callback;

import app.config.ReleaseChannel;

import util.Pair;

import codec.RetryPolicy;

class StmDownloadCallback extends ForwardingCallback<Boolean> {
    final MachBasicUpdater updater;
    final String[] stmVersion;
    final ReleaseChannel channel;
    final String[] stmId;
    final Callback<Pair<Boolean, Void>> callback;

    StmDownloadCallback(MachBasicUpdater updater, Callback<Pair<Boolean, Void>> delegate, String[] stmVersion, ReleaseChannel channel, String[] stmId, Callback<Pair<Boolean, Void>> callback) {
        super(delegate);
        this.updater = updater;
        this.stmVersion = stmVersion;
        this.channel = channel;
        this.stmId = stmId;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Boolean data) {
        if (data) {
            // DELETE STM zip from storage
            updater.firmwareStore.deleteUpdate(stmVersion[0], channel, RetryPolicy.AccessLevel.BASIC.toString(), updater.stmPackageName(stmId[0]));
        }
        // A false result is passed on unchanged and leaves the stored package for a later attempt.
        callback.onSuccess(new Pair<>(data, null));
    }
}
