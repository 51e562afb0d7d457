/*
 * Binder stub for incoming sign-in callbacks, registered under the ISignInCallbacks descriptor.
 * dispatchTransaction reads each known transaction's arguments from the incoming parcel in order
 * and checks that the parcel is fully consumed with enforceEnd. For a known code it writes an
 * empty no-exception reply.
 */
package app.signin;

import android.os.Parcel;

import binder.BaseStub;
import binder.ParcelCodec;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksStub extends BaseStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel from, Parcel dest, int flags) {
        // Codes 3, 4, 6, 7, 8 and 9 are read. Only code 8 passes its value on, calling
        // onAuthResult with the parsed AuthResult after enforceEnd succeeds.
        switch(code) {
            case 3:
                // Code 3 carries two parcelables that must be read in this order: a b_2 value,
                // then a SignInResponse.
                com.google.android.gms.common.b_2 connectionResult = (com.google.android.gms.common.b_2)ParcelCodec.createParcelable(from, com.google.android.gms.common.b_2.CREATOR);
                SignInResponse signInResponse = (SignInResponse)ParcelCodec.createParcelable(from, SignInResponse.CREATOR);
                ParcelCodec.enforceEnd(from);
                break;
            case 4:
                Status status = (Status)ParcelCodec.createParcelable(from, Status.CREATOR);
                ParcelCodec.enforceEnd(from);
                break;
            case 7:
                status = (Status)ParcelCodec.createParcelable(from, Status.CREATOR);
                // Code 7 carries a Status followed by a GoogleSignInAccount.
                GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount)ParcelCodec.createParcelable(from, GoogleSignInAccount.CREATOR);
                ParcelCodec.enforceEnd(from);
                break;
            case 6:
                status = (Status)ParcelCodec.createParcelable(from, Status.CREATOR);
                ParcelCodec.enforceEnd(from);
                break;
            case 8:
                AuthResult authResult = (AuthResult)ParcelCodec.createParcelable(from, AuthResult.CREATOR);
                ParcelCodec.enforceEnd(from);
                onAuthResult(authResult);
                break;
            case 9:
                AccountList accountList = (AccountList)ParcelCodec.createParcelable(from, AccountList.CREATOR);
                ParcelCodec.enforceEnd(from);
                break;
            // Returning false for any other code leaves the reply parcel untouched.
            default:
                return false;
        }

        dest.writeNoException();
        return true;
    }
}
