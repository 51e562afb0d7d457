/*
 * Parcelable holding a list of account strings and a token, with a status that depends only on
 * whether the token is present. It writes the accounts as field 1 and the token as field 2, the
 * ids AccountListCreator matches when reading it back.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import parcel.ParcelWriter;
import parcel.ParcelableBase;
import result.StatusResult;

public final class AccountList extends ParcelableBase implements StatusResult {
    public static final Parcelable.Creator<AccountList> CREATOR = new AccountListCreator();
    private final List accounts;
    private final String token;


    public AccountList(List accounts, String token) {
        this.accounts = accounts;
        this.token = token;
    }

    @Override
    public final Status getStatus() {
        // A non-null token gives Status.r; a null token gives Status.v.
        return this.token != null ? Status.r : Status.v;
    }

    public final void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.begin(dest);
        ParcelWriter.writeStringList(dest, 1, this.accounts, false);
        ParcelWriter.writeString(dest, 2, this.token, false);
        ParcelWriter.finish(dest, start);
    }
}
