/*
 * Rebuilds a SignInResponse from a parcel, starting with version 0, resultCode 0 and a null
 * Intent. Each field present overwrites its default: ids 1 and 2 are read as ints, and id 3 is
 * read through Intent.CREATOR.
 */
package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel dest) {
        int end = SafeParcelReader.z(dest);
        // A parcel lacking field 1 yields version 0, not the 2 set by SignInResponse's no-argument
        // constructor.
        int version = 0;
        Intent data = null;
        int resultCode = 0;

        // Fields are read by id until the end of the object; unknown ids are skipped.
        while (dest.dataPosition() < end) {
            int header = SafeParcelReader.s(dest);
            int fieldId = SafeParcelReader.l(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        // Any id outside 1 to 3 goes to SafeParcelReader.y and changes no field.
                        SafeParcelReader.y(dest, header);
                    } else {
                        data = SafeParcelReader.e(dest, header, Intent.CREATOR);
                    }
                } else {
                    resultCode = SafeParcelReader.u(dest, header);
                }
            } else {
                version = SafeParcelReader.u(dest, header);
            }
        }

        SafeParcelReader.k(dest, end);
        return new SignInResponse(version, resultCode, data);
    }

    public final Object[] newArray(int size) {
        return new SignInResponse[size];
    }
}
