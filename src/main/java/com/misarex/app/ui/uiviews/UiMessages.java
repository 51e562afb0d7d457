/*
 * Static helpers shared by screens. They show toasts from text, resource ids or intent extras, and
 * convert between px, dp and sp using system or context display metrics. They keep the chosen
 * theme in static fields and store it in the "THEME" shared preferences, draw QR codes into
 * bitmaps through ZXing, and build CategoricalProperty option lists for the connection, on/off and
 * theme settings. setTheme writes both the static cache and the preferences; getThemeResId and
 * getThemeName use the cache only once themeResId is non-zero and otherwise read the preferences.
 * The string helpers look up string resources by name and return the name itself when no resource
 * matches.
 */
package com.misarex.app.ui.uiviews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import app.device3.Transport;

import machine.data.CategoricalProperty;
import machine.data.DeviceValue;

import codec.RetryPolicy;

import app.device.state.DeviceStateValue;

import app.dialogs.QrCodeListener;
import app.dialogs.ScanQrCodeDialog;

import app.model.RegisteredDevice;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import misarex.com.machremote.R;

public class UiMessages {

    /**
     * Maps a language name, as Locale.getDisplayLanguage returns it, to a two-letter code; only
     * getLanguageCode reads it.
     */
    private static Map<String, String> languageCodes = new HashMap<>();
    /**
     * Zero means no theme has been chosen through setTheme in this process; getThemeResId and
     * getThemeName take zero as the signal to read shared preferences instead.
     */
    private static int themeResId = 0;
    private static String themeName = null;
    /**
     * Linked map, so buildThemeSetting lists the themes in insertion order; keys are the names
     * stored in preferences and values are style resources.
     */
    private static LinkedHashMap<String, Integer> themeResIds = new LinkedHashMap<>();

    static {
        languageCodes.put("English", "en");
        languageCodes.put("slovenščina", "sl");

        themeResIds.put("theme_adria_dark", R.style.AMDarkTheme);
        themeResIds.put("theme_adria_light", R.style.AMLightTheme);
    }

    public static void showCustomToast(Activity act, String text) {
        LayoutInflater inflater = act.getLayoutInflater();
        // The inflated view becomes the whole toast content, and the text is then written into its
        // R.id.text child.
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup)
                act.findViewById(R.id.custom_toast_container));

        TextView textView = layout.findViewById(R.id.text);
        textView.setText(text);

        Toast toast = new Toast(act.getApplicationContext());
        // FILL_HORIZONTAL stretches the toast across the full width at the bottom of the screen.
        toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    public static void showShortToast(Context context, int resId) {
        showToast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId, int length) {
        Toast.makeText(context, resId, length).show();
    }

    public static void showToastText(Context context, String text, int length) {
        Toast.makeText(context, text, length).show();
    }

    /**
     * Uses system display metrics, so the result ignores any per-context configuration; the cast
     * truncates toward zero.
     */
    public static int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                sp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Shows the QR code dialog on the UI thread of the given activity.
     *
     * @param activity activity to run the dialog in
     * @param qrCode qr code listener
     */
    public static void showDialogOnUiThread(Activity activity, QrCodeListener qrCode) {
        // The dialog is built and shown inside the posted runnable, so callers may run on any
        // thread.
        activity.runOnUiThread(() -> showDialog(activity, qrCode));
    }

    private static void showDialog(Activity activity, QrCodeListener listener) {
        Dialog scanQrCodeDialog = new ScanQrCodeDialog(activity, listener);
        Window window = scanQrCodeDialog.getWindow();
        // Window is set to fill the screen in both directions before the dialog is shown.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        scanQrCodeDialog.show();
    }

    public static void setTheme(String name, Context context) {
        // An unknown name is logged and ignored, and both the cached theme and the stored
        // preference stay as they were.
        if (themeResIds.get(name) == null) {
            Log.e("UIUTils", "No theme defined:" + name);
            return;
        }

        UiMessages.themeName = name;
        themeResId = themeResIds.get(name);
        // apply writes in the background, but the static fields already hold the new theme, so
        // reads in this process see it at once.
        SharedPreferences prefs = context.getSharedPreferences("THEME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("THEME", name);
        editor.apply();
    }

    public static int getThemeResId(Context context) {
        if (themeResId != 0) {
           return themeResId;
        } else {
            // Nothing cached yet: the stored name is looked up and mapped to its style, but the
            // result is not written back to themeResId, so each call repeats the lookup.
            String themeName = getThemeName(context);
            return themeResIds.get(themeName);
        }
    }

    public static String getThemeName(Context context) {
        if (themeResId != 0) {
            return themeName;
        } else {
            SharedPreferences prefs = context.getSharedPreferences("THEME", Context.MODE_PRIVATE);
            // theme_adria_dark is returned when no theme has been stored yet.
            return prefs.getString("THEME", "theme_adria_dark");
        }
    }

    /**
     * Returns null when the encoder rejects the input, and throws WriterException when the value
     * cannot be encoded. The margin is a quiet zone 2 modules wide around the code.
     */
    public static Bitmap createQrCode(String value, int width, int height) throws WriterException {
        BitMatrix matrix;
        try {
            Map<EncodeHintType, Object> hints =
                    new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 2);
            matrix = new MultiFormatWriter().encode(
                    value,
                    BarcodeFormat.QR_CODE, width, height, hints
            );

        } catch (IllegalArgumentException Illegalargumentexception) {
            return null;
        }

        // Sizes come from the encoded matrix, not from the requested width and height, and the
        // bitmap takes the same dimensions.
        int bitMatrixWidth = matrix.getWidth();
        int bitMatrixHeight = matrix.getHeight();
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        // Row-major fill, so pixel (x, y) sits at y * width + x; in a 200-wide matrix, (3, 2) is
        // index 403. Set modules become black and all others white.
        for (int y = 0; y < bitMatrixHeight; ++y) {
            int offset = y * bitMatrixWidth;

            for (int x = 0; x < bitMatrixWidth; ++x) {
                pixels[offset + x] = matrix.get(x, y) ?
                        Color.BLACK : Color.WHITE;
            }
        }

        // ARGB_4444 uses 2 bytes per pixel, which is enough for a picture that holds only black
        // and white.
        Bitmap bitmap = Bitmap.createBitmap(
                bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444
        );
        // rows in the pixel array are bitMatrixWidth apart
        bitmap.setPixels(pixels, 0, bitMatrixWidth,
                0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }

    public static float dpToPx(float dpValue) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // Scales by densityDpi / 160 from the system metrics and rounds to the nearest pixel; 10
        // dp at 480 dpi gives 10 * 3 = 30 px, returned as a float.
        return Math.round(dpValue * (dm.densityDpi / 160f));
    }

    public static void showToastResource(Activity act, int resourceId) {
        showCustomToast(act, act.getString(resourceId));
    }

    public static void showIntentMessages(Activity act) {
        // Reads the extras of the launching intent: a string resource id under showMsgId and plain
        // text under showMsg, each shown as a long toast, both in turn if both are present.
        Bundle extras = act.getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("showMsgId")) {
                showToast(act, extras.getInt("showMsgId"), Toast.LENGTH_LONG);
            }

            if (extras.containsKey("showMsg")) {
                showToastText(act, extras.getString("showMsg"), Toast.LENGTH_LONG);
            }
        }
    }

    @Deprecated
    public static String getLanguageCode() {
        // The name comes from the current default locale, so only names that exactly match a key
        // in languageCodes map to their code; any other name falls back to en.
        String name = Locale.getDefault().getDisplayLanguage();
        if (languageCodes.containsKey(name)) {
           return languageCodes.get(name);
        } else {
            return "en";
        }
    }

    public static CategoricalProperty buildConnectionSetting(RetryPolicy.AccessLevel accessLevel) {
        // Option values are the toString results of the enum constants in declaration order, under
        // the setting name APP_CONNECTION.
        Transport.ConnectionType[] connectionTypes = Transport.ConnectionType.values();
        List<String> connectionList = new ArrayList<>(connectionTypes.length);
        for (Transport.ConnectionType ct : connectionTypes) {
            //skip WiFi for basic LTE access
            if (accessLevel == RetryPolicy.AccessLevel.BASIC_LTE && ct == Transport.ConnectionType.WIFI) {
                continue;
            }
            connectionList.add(ct.toString());
        }
        return new CategoricalProperty("APP_CONNECTION", DeviceValue.ValueType.CATEGORICAL, true, connectionList, true);
    }

    static float pxToDp(int px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Reverse of dpToPx, but it uses the given context's metrics and does not round; 300 px at
        // 480 dpi gives 100.0 dp.
        return px / (metrics.densityDpi / 160f);
    }

    public static CategoricalProperty buildOnOffSetting(String name) {
        List<String> list = new ArrayList<>(2);
        // OFF is listed before ON, using the value strings of DeviceStateValue.
        list.add(DeviceStateValue.OFF.value);
        list.add(DeviceStateValue.ON.value);
        return new CategoricalProperty(name, DeviceValue.ValueType.CATEGORICAL, true, list, true);
    }

    public static float[] getScreenSizeDp(Activity activity, Resources resources) {
        Display dis = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        dis.getMetrics(dm);
        // Pixel counts come from the default display, while density comes from the passed
        // resources; the array holds height first, then width.
        float scale = resources.getDisplayMetrics().density;
        return new float[] {dm.heightPixels / scale, dm.widthPixels / scale};
    }

    /**
     * Common window setup of a screen, called at the end of onCreate: it is shown in portrait,
     * like every screen of the app.
     */
    public static void setUpActivity(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void openAppSettings(Activity activity) {
        final String packageName = activity.getPackageName();
        if (packageName != null) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
        } else {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public static String getFormattedString(Context context, int resId, Object... args) {
        return context.getString(resId, args);
    }

    public static int[] getScreenSizeDp(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        final int rotation = display.getRotation();
        // Rotations of 90 and 270 degrees count as wide.
        boolean wide = (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width, height;
        // When wide, the metrics' width and height are kept as they are; otherwise they are
        // swapped. A 1080x2400 px portrait screen at 480 dpi returns {800, 360}.
        if (wide) {
            width = (int) pxToDp(metrics.widthPixels, activity);
            height = (int) pxToDp(metrics.heightPixels, activity);
        } else {
            width = (int) pxToDp(metrics.heightPixels, activity);
            height = (int) pxToDp(metrics.widthPixels, activity);
        }

        return new int[] {width, height};
    }

    public static String formatDuration(long duration) {
        // Duration is in seconds, and minutes never roll over into hours: 3725 gives 62:05.
        // Locale.ROOT keeps the digits ASCII whatever the device locale.
        String m = String.format(Locale.ROOT, "%02d", duration / 60);
        String s = String.format(Locale.ROOT, "%02d", duration % 60);
        return m + ":" + s;
    }

    public static String getDeviceName(Context context, RegisteredDevice registeredDevice) {
        String name = registeredDevice.getName();
        // A null or empty name falls back to a formatted string that includes the machine id.
        if (name == null || "".equals(name)) {
            return context.getString(R.string.common_device_name_empty, registeredDevice.getMachId());
        } else {
            return name;
        }
    }

    public static String resolveString(Context context, String name) {
        // A name made only of digits is returned as it is, without any resource lookup.
        if (TextUtils.isDigitsOnly(name)) {
            return name;
        }
        // getIdentifier returns 0 when the app package has no string resource with this name, and
        // the name itself is then used as the display text.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id != 0) {
            return context.getString(id);
        } else {
            return name;
        }
    }

    public static String resolveFormattedString(Context context, String name, Object[] args) {
        // Same lookup as resolveString, but a found resource is formatted with args; args are
        // ignored when the name is all digits or is not found.
        if (TextUtils.isDigitsOnly(name)) {
            return name;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id != 0) {
            return context.getString(id, args);
        } else {
            return name;
        }
    }

    public static ArrayList<String> resolveStrings(Context context, List<String> names) {
        ArrayList<String> resolved = new ArrayList<>(names.size());
        for (String name : names) {
            resolved.add(resolveString(context, name));
        }
        return resolved;
    }

    public static int resolveThemeAttr(Context context, int attr) {
        Resources.Theme theme = context.getTheme();
        TypedValue typedvalueattr = new TypedValue();
        theme.resolveAttribute(attr, typedvalueattr, true);
        // Returns the raw data field, such as a color value for a color attribute; passing true
        // makes references resolve down to their final value.
        return typedvalueattr.data;
    }

    public static int resolveThemeAttrByName(Context context, String colorAttr) {
        // Looks up the attribute id by its name in the app package, then resolves it against the
        // context's theme.
        int colorAttrInt = context.getResources().getIdentifier(colorAttr, "attr", context.getPackageName());
        return resolveThemeAttr(context, colorAttrInt);
    }

    public static Drawable getThemeDrawable(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        // Takes the resource id the theme gives the attribute (0 if unset) and loads that
        // drawable; the TypedArray is recycled only after the drawable has been obtained.
        int attributeResourceId = a.getResourceId(0, 0);
        Drawable res = getDrawable(context, attributeResourceId);
        a.recycle();
        return res;
    }

    public static CategoricalProperty buildThemeSetting() {
        // Option values are the theme keys in insertion order, which are the same names setTheme
        // accepts.
        List<String> themes = new ArrayList<>(themeResIds.keySet());
        return new CategoricalProperty("THEME", DeviceValue.ValueType.CATEGORICAL, true, themes, true);
    }
}
