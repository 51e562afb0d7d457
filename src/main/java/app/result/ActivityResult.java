/*
 * Carries an activity's result code and an optional Intent so they can travel in a Parcel.
 * writeToParcel and the package-private Parcel constructor, reached through CREATOR, must handle
 * the same fields in the same order. toString shows the code by name via resultCodeName.
 */
package app.result;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public final class ActivityResult implements Parcelable {
    public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
        public ActivityResult createFromParcel(Parcel parcel) {
            return new ActivityResult(parcel);
        }

        public ActivityResult[] newArray(int size) {
            return new ActivityResult[size];
        }
    };
    private final int resultCode;
    private final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    /**
     * Names the two standard Android codes, -1 as RESULT_OK and 0 as RESULT_CANCELED. Any other
     * code prints as its number, so 1 gives "1".
     */
    public static String resultCodeName(int resultCode) {
        String name;
        switch (resultCode) {
            case -1:
                name = "RESULT_OK";
                break;
            case 0:
                name = "RESULT_CANCELED";
                break;
            default:
                name = String.valueOf(resultCode);
                break;
        }
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Intent getData() {
        return this.data;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public String toString() {
        return "ActivityResult{resultCode=" + ActivityResult.resultCodeName(this.resultCode) + ", data=" + this.data + "}";
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.resultCode);
        // A 0 or 1 flag comes before the Intent, so a null Intent is written as the flag alone.
        parcel.writeInt(this.data == null ? 0 : 1);
        Intent intent = this.data;
        if (intent != null) {
            intent.writeToParcel(parcel, flags);
        }
    }

    ActivityResult(Parcel parcel) {
        this.resultCode = parcel.readInt();
        // Reads the code, then the flag, then the Intent only when the flag is non-zero, mirroring
        // writeToParcel.
        this.data = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
    }
}
