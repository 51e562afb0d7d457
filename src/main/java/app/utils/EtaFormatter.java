/*
 * Turns an ETA in seconds into a localized string, choosing hours, minutes or seconds by size and
 * truncating with integer division.
 */
package app.utils;

import android.content.Context;

import misarex.com.machremote.R;

public class EtaFormatter {


	public static String formatEta(Context context, int eta) {

		String formated;

		// Bounds are exclusive: 3600 shows as 60 minutes, 3601 and 7199 both as 1 hour, and 60 as
		// 60 seconds. Zero and negative values fall into the seconds branch.
		if (eta > 3600) {
			formated = context.getString(R.string.formatter_eta_hours_long, (eta / 3600));
		} else if (eta > 60) {
			formated = context.getString(R.string.formatter_eta_minutes_long, (eta / 60));
		} else {
			formated = context.getString(R.string.formatter_eta_seconds, eta);
		}

		return formated;
	}
}
