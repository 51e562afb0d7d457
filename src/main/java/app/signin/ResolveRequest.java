/*
 * Parcelable sign-in request holding a version and an AccountRequest, written as field ids 1 and
 * 2. SignInServiceProxy.requestSignIn places it in its outgoing parcel, and ResolveRequestCreator
 * reads it back.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import account.AccountRequest;
import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class ResolveRequest extends ParcelableBase {
    public static final Parcelable.Creator<ResolveRequest> CREATOR = new ResolveRequestCreator();
    final int version;
    final AccountRequest request;


    ResolveRequest(int version, AccountRequest request) {
        this.version = version;
        this.request = request;
    }

    public final void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.begin(dest);
        ParcelWriter.writeInt(dest, 1, this.version);
        ParcelWriter.writeParcelable(dest, 2, this.request, flags, false);
        ParcelWriter.finish(dest, start);
    }
}
