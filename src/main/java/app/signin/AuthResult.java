/*
 * Parcelable carrying a version number, a b_2 value and an AccountResolution, written as field ids
 * 1, 2 and 3. AuthResultCreator reads those ids back into the package-private constructor.
 * SignInCallbacksStub hands the rebuilt object to onAuthResult when it receives transaction code
 * 8.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import account.AccountResolution;
import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class AuthResult extends ParcelableBase {
    public static final Parcelable.Creator<AuthResult> CREATOR = new AuthResultCreator();
    final int version;
    private final com.google.android.gms.common.b_2 connectionResult;
    private final AccountResolution resolveResult;


    AuthResult(int v, com.google.android.gms.common.b_2 connectionResult, AccountResolution result) {
        this.version = v;
        this.connectionResult = connectionResult;
        this.resolveResult = result;
    }

    /**
     * The field ids written here must stay in step with the ids AuthResultCreator matches, or
     * values land in the wrong field or stay unset.
     */
    public final void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.begin(dest);
        ParcelWriter.writeInt(dest, 1, this.version);
        ParcelWriter.writeParcelable(dest, 2, this.connectionResult, flags, false);
        ParcelWriter.writeParcelable(dest, 3, this.resolveResult, flags, false);
        ParcelWriter.finish(dest, start);
    }

    public final com.google.android.gms.common.b_2 getConnectionResult() {
        return this.connectionResult;
    }

    public final AccountResolution getResolveResult() {
        return this.resolveResult;
    }
}
