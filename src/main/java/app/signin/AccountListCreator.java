/*
 * Rebuilds an AccountList from a parcel by reading headers until the data position reaches the end
 * value from SafeParcelReader.z. Field id 1 supplies the string list and id 2 the token, and any
 * other id is handed to SafeParcelReader.y.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class AccountListCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel dest) {
        // An absent field leaves its value null, so a parcel without id 1 produces an AccountList
        // whose accounts list is null.
        ArrayList<String> stringArrayList = null;
        int end = SafeParcelReader.z(dest);
        String token = null;

        while (dest.dataPosition() < end) {
            int s = SafeParcelReader.s(dest);
            int l = SafeParcelReader.l(s);
            if (l != 1) {
                if (l != 2) {
                    SafeParcelReader.y(dest, s);
                } else {
                    token = SafeParcelReader.f(dest, s);
                }
            } else {
                stringArrayList = SafeParcelReader.h(dest, s);
            }
        }

        SafeParcelReader.k(dest, end);
        return new AccountList(stringArrayList, token);
    }

    public final Object[] newArray(int size) {
        return new AccountList[size];
    }
}
