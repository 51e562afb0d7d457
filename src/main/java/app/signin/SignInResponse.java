/*
 * Parcelable sign-in response with a version, a result code and an optional Intent, written as
 * field ids 1, 2 and 3. SignInResponseCreator reads those ids back into the package-private
 * constructor. getStatus depends only on the result code.
 */
package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import parcel.ParcelWriter;
import parcel.ParcelableBase;
import result.StatusResult;

public final class SignInResponse extends ParcelableBase implements StatusResult {
    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();
    final int version;
    private int resultCode;
    private Intent data;


    /**
     * The no-argument form yields version 2, resultCode 0 and no Intent, so its getStatus() is
     * Status.r.
     */
    public SignInResponse() {
        this(2, 0, null);
    }

    @Override
    public final Status getStatus() {
        // A resultCode of 0 maps to Status.r; any other value, for example -1 or 1, maps to
        // Status.v.
        return this.resultCode == 0 ? Status.r : Status.v;
    }

    public final void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.begin(dest);
        ParcelWriter.writeInt(dest, 1, this.version);
        ParcelWriter.writeInt(dest, 2, this.resultCode);
        ParcelWriter.writeParcelable(dest, 3, this.data, flags, false);
        ParcelWriter.finish(dest, start);
    }

    SignInResponse(int version, int resultCode, Intent data) {
        this.version = version;
        this.resultCode = resultCode;
        this.data = data;
    }
}
