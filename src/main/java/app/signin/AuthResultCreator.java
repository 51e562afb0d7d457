package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import account.AccountResolution;

/**
 * Rebuilds an AuthResult by reading headers until the parcel position reaches the end value from
 * SafeParcelReader.z. Id 1 is read as the int version. Ids 2 and 3 are read through the b_2 and
 * AccountResolution CREATORs, and any other id goes to SafeParcelReader.y.
 */
public final class AuthResultCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel dest) {
        com.google.android.gms.common.b_2 connectionResult = null;
        int end = SafeParcelReader.z(dest);
        // Defaults hold when a field is missing: version stays 0 and both objects stay null.
        int version = 0;
        AccountResolution resolveResult = null;

        // Each pass matches one header by its id, so fields are accepted in any order; a repeated
        // id keeps the last value read.
        while (dest.dataPosition() < end) {
            int s = SafeParcelReader.s(dest);
            int l = SafeParcelReader.l(s);
            if (l != 1) {
                if (l != 2) {
                    if (l != 3) {
                        SafeParcelReader.y(dest, s);
                    } else {
                        resolveResult = SafeParcelReader.e(dest, s, AccountResolution.CREATOR);
                    }
                } else {
                    connectionResult = SafeParcelReader.e(dest, s, com.google.android.gms.common.b_2.CREATOR);
                }
            } else {
                version = SafeParcelReader.u(dest, s);
            }
        }

        SafeParcelReader.k(dest, end);
        return new AuthResult(version, connectionResult, resolveResult);
    }

    public final Object[] newArray(int size) {
        return new AuthResult[size];
    }
}
