/*
 * Static helpers for Android screens: toasts from strings or resource ids, keyboard and focus
 * handling, storage paths, package version and device ID, screen size class, IPv4 checks, Wi-Fi
 * state, hotspot client lookup from the ARP table, view measuring and APK installing. Several of
 * them return a fallback such as "", 0, null, false or an empty array instead of throwing.
 * installApk builds the install intent in one of two ways depending on the Android version.
 */
package com.velrelin.yuwei.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.velrelin.yuwei.log.MyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Small helpers over the Android framework: toasts, storage, versions, network and input.
 */
public final class AndroidUtils {

    private static final String TAG = "AndroidUtils";
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    /**
     * Main-looper handler that lets showSoftInput be called from any thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AndroidUtils() {
    }

    public static void showToast(Context context, int resId) {
        // The resource is resolved first, so an unknown id throws Resources.NotFoundException
        // here.
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showCenterToast(Context context, int resId) {
        showCenterToast(context, context.getString(resId));
    }

    public static void showCenterToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // Centre gravity with zero offsets puts the toast in the middle of the screen instead of
        // its default place.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** Asks for the soft keyboard on the main thread; callable from any thread. */
    public static void showSoftInput(final Context context, final EditText editText) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Focus comes first because the input method acts on the focused view.
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /** Focuses the field and puts the cursor after its text. */
    public static void setFocus(EditText editText) {
        // Both focus flags are set first because requestFocus does nothing on a view that cannot
        // take focus.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
    }

    public static boolean isSDCardReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSDPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** Removable cards named by SECONDARY_STORAGE that exist and can be read; never null. */
    public static String[] getExtSDCardPaths() {
        List<String> paths = new ArrayList<>();
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondary)) {
            // On Android File.pathSeparator is ":", so "/storage/a:/storage/b" yields two
            // candidates; missing or unreadable ones are dropped.
            for (String path : secondary.split(File.pathSeparator)) {
                File dir = new File(path);
                if (dir.isDirectory() && dir.canRead()) {
                    paths.add(path);
                }
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        // "" when the package lookup failed.
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 when the package lookup failed.
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            MyLog.e(TAG, "no package info", e);
            return null;
        }
    }

    public static boolean isTablet(Context context) {
        // Masks out the screen size bits; LARGE and XLARGE are the higher values, so both count as
        // tablet.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isValidIP(String ip) {
        return ip != null && IPV4.matcher(ip.trim()).matches();
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        // True when at least one activity accepts the intent with the default category.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /** True while the phone is connected to a Wi-Fi network. */
    public static boolean checkWifiConnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // Looks only at the Wi-Fi network, not at whichever network is active.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * The IP that the ARP table (/proc/net/arp) holds for a MAC address, i.e. the address a device
     * got from this phone's hotspot; null when it is not there.
     */
    public static String getIpFromHotspotByMac(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Column 0 holds the IP and column 3 the MAC; the header row fails because its
                // first column is not an IP.
                String[] cols = line.trim().split("\\s+");
                if (cols.length >= 4 && cols[3].equalsIgnoreCase(mac) && isValidIP(cols[0])) {
                    return cols[0];
                }
            }
        } catch (Exception e) {
            // Any read error ends the search, and the method returns null.
            MyLog.e(TAG, "read arp: " + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /** The view's width, measured first when it has not been laid out yet. */
    public static int getViewWidth(View view) {
        if (view.getWidth() > 0) {
            return view.getWidth();
        }
        // UNSPECIFIED with size 0 lets the view report the width it wants; this is used only while
        // the width is still 0.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return view.getMeasuredWidth();
    }

    /** Opens the package installer for an APK file. */
    public static void installApk(Context context, String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7 a file Uri in an intent throws FileUriExposedException, so a content
            // Uri with authority package name plus ".fileprovider" is used, which must match a
            // FileProvider the app declares, and read permission is granted to the installer.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets this start from a non-Activity context such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
