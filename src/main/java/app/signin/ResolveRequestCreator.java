package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import account.AccountRequest;

/**
 * Rebuilds a ResolveRequest by reading headers until the parcel position reaches the end value
 * from SafeParcelReader.z. Id 1 is read as the version, id 2 through AccountRequest.CREATOR, and
 * other ids go to SafeParcelReader.y.
 */
public final class ResolveRequestCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel dest) {
        AccountRequest resolveRequest = null;
        int end = SafeParcelReader.z(dest);
        // A missing id 1 leaves version 0, and a missing id 2 leaves the request null.
        int version = 0;

        while (dest.dataPosition() < end) {
            int s = SafeParcelReader.s(dest);
            int l = SafeParcelReader.l(s);
            if (l != 1) {
                if (l != 2) {
                    SafeParcelReader.y(dest, s);
                } else {
                    resolveRequest = SafeParcelReader.e(dest, s, AccountRequest.CREATOR);
                }
            } else {
                version = SafeParcelReader.u(dest, s);
            }
        }

        SafeParcelReader.k(dest, end);
        return new ResolveRequest(version, resolveRequest);
    }

    public final Object[] newArray(int size) {
        return new ResolveRequest[size];
    }
}
