/*
 * Reads a whole file from the app's assets into a String with the platform default charset.
 */
package analytics;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;

public class AssetReader {
    public static String readAsset(Context context, String assetName) {
        final StringBuilder result = new StringBuilder();

        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(assetName)));

            char[] buffer = new char[1024];
            int charsRead;
            // read returns -1 at the end of the stream, and each chunk holds up to 1024 chars.
            // Only the charsRead filled chars are appended.
            while ((charsRead = reader.read(buffer)) >= 0) {
                result.append(buffer, 0, charsRead);
            }

            return result.toString();
        } catch (Throwable e) {
            // Any failure, such as a missing asset, is rethrown unchecked, so callers get no
            // partial result.
            throw new RuntimeException(e);
        }
    }
}
