/*
 * Completes the DFU flashing step started by MachBasicUpdater.updateDfu. When the DFU updater
 * reports true, it removes the stored DFU zip for that version and channel, then passes the
 * Boolean on as the first value of the result pair.
 */
package app.fenraro;

import app.callback.ForwardingCallback;

import app.callback2.Callback;

import app.config.ReleaseChannel;

import util.Pair;

import codec.RetryPolicy;

class DfuDownloadCallback extends ForwardingCallback<Boolean> {
    final MachBasicUpdater updater;
    final String[] dfuVersion;
    final ReleaseChannel channel;
    final Callback<Pair<Boolean, Void>> callback;

    DfuDownloadCallback(MachBasicUpdater updater, Callback<Pair<Boolean, Void>> delegate, String[] dfuVersion, ReleaseChannel channel, Callback<Pair<Boolean, Void>> callback) {
        super(delegate);
        this.updater = updater;
        this.dfuVersion = dfuVersion;
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Boolean data) {
        if (data) {
            // DELETE DFU zip from storage
            updater.firmwareStore.deleteUpdate(dfuVersion[0], channel, RetryPolicy.AccessLevel.BASIC.toString(), MachBasicUpdater.DFU_UPDATE_FILENAME);
        }
        // A false result is passed on unchanged and leaves the stored zip in place.
        callback.onSuccess(new Pair<>(data, null));
    }
}
