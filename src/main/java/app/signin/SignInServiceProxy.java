/*
 * Client-side binder proxy for the ISignInService descriptor. requestSignIn writes the
 * ResolveRequest, then the callback interface, into one parcel and sends it as transaction code
 * 12; the remote side must read them in that order.
 */
package app.signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseProxy;
import binder.ParcelCodec;

public final class SignInServiceProxy extends BaseProxy {
    SignInServiceProxy(IBinder myBinder) {
        super(myBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void requestSignIn(ResolveRequest req, SignInCallbacks cb) throws RemoteException {
        Parcel parcel = this.obtainParcel();
        ParcelCodec.writeParcelable(parcel, req);
        ParcelCodec.writeInterface(parcel, cb);
        this.transact(12, parcel);
    }
}
