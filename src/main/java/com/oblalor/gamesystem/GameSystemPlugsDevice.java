/*
 * Collects device, OS, app and network facts for the game layer and offers a few UI helpers. Most
 * methods read Build constants or system services through the held Activity on each call.
 * GetInstallID keeps a random UUID in a static cache and in private shared preferences, so it
 * stays the same across launches. AlertAndStop shows a modal dialog on the UI thread and blocks
 * its caller by polling a volatile flag. Because of this, it must be called from a thread other
 * than the UI thread, or the click that ends the wait can never be handled.
 */
package com.oblalor.gamesystem;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

public class GameSystemPlugsDevice {
    /**
     * Static cache shared by all instances; GetInstallID fills it on first use.
     */
    private static String m_installID = null;
    private final static String OBLALOR_PREF_INSTALL_ID = "OBLALOR_PREF_INSTALL_ID";
    private Activity m_activity = null;

    public GameSystemPlugsDevice(Activity activity) {
        m_activity = activity;
    }

    public String GetInstallID() {
        // Checks the static cache first, then the preferences, and only then makes a new UUID.
        // commit() writes it synchronously, so it is stored before it is returned.
        if( m_installID==null ) {
            SharedPreferences sharedPrefs = m_activity.getSharedPreferences(
                    OBLALOR_PREF_INSTALL_ID, Context.MODE_PRIVATE);
            m_installID = sharedPrefs.getString(OBLALOR_PREF_INSTALL_ID, null);
            if (m_installID == null) {
                m_installID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(OBLALOR_PREF_INSTALL_ID, m_installID);
                editor.commit();
            }
        }
        return m_installID;
    }

    public String GetIDForAds() {
        return GameSystemAdsIDClient.GetAdvertisingID(m_activity);
    }

    public String GetModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids doubling the maker's name. Manufacturer "maker" with model "maker Z1" gives
        // "Maker Z1", and with model "Z1" it also gives "Maker Z1". startsWith is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return Capitalize(model);
        } else {
            return Capitalize(manufacturer) + " " + model;
        }
    }

    public String GetOSName() {
        return "Android";
    }

    public String GetOSNameDetail() {
        // Walks the public constants of VERSION_CODES by reflection and returns the first whose
        // value equals SDK_INT; for example, SDK_INT 24 matches the field N. getInt ignores its
        // object argument for static fields, and a failed read keeps -1, which never equals
        // SDK_INT.
        Field[] fields=Build.VERSION_CODES.class.getFields();
        for(Field field:fields) {
            String fieldName=field.getName();
            int fieldValue=-1;
            try { fieldValue=field.getInt(new Object()); } catch( Exception ex) {}
            if(fieldValue==Build.VERSION.SDK_INT) {
                return "Android " + fieldName + ": sdk=" + fieldValue;
            }
        }
        return "Android: unknown";
    }

    public String GetOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String GetVendor() {
        return Build.BRAND;
    }

    public String GetLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String GetAppBundleID() {
        return m_activity.getPackageName();
    }

    public String GetAppVersion() {
        String appVersion = "unknown";
        try {
            String packageName = GetAppBundleID();
            PackageInfo pInfo = m_activity.getPackageManager().getPackageInfo(packageName, 0);
            // Gives "name (code)", for example "1.2 (12)"; any failure keeps "unknown".
            appVersion = pInfo.versionName + " (" + pInfo.versionCode + ")";
        } catch( Exception ex ) {
        }
        return appVersion;
    }

    public String GetNetType() {
        String net_type;
        ConnectivityManager cm = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net_info = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as "none"; mobile and WiMAX are
        // both reported as "wwan".
        if( net_info==null || !net_info.isConnected() ) net_type = "none";
        else {
            switch( net_info.getType() ) {
                case ConnectivityManager.TYPE_MOBILE: case ConnectivityManager.TYPE_WIMAX: net_type = "wwan"; break;
                case ConnectivityManager.TYPE_WIFI: net_type = "wifi"; break;
                default: net_type = "other"; break;
            }
        }
        return net_type;
    }

    public long GetFreeAppDataSpace() {
        long free_space_kb;
        // Measures mounted external storage if there is any, otherwise the internal data
        // directory; the result is in KiB.
        boolean external_storage_ready = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if( external_storage_ready ) {
            File ext_dir_path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(ext_dir_path.getPath());
            // The long casts come before the multiply so that, say, 4096-byte blocks × 1,000,000
            // blocks = 4,096,000,000 bytes does not overflow int; dividing by 1024 then gives
            // 4,000,000.
            long bytes_avail = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
            free_space_kb = bytes_avail / 1024L;
        }
        else {
            File dir_path = Environment.getDataDirectory();
            StatFs stat = new StatFs(dir_path.getPath());
            long bytes_avail = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
            free_space_kb = bytes_avail / 1024L;
        }
        return free_space_kb;
    }

    public long GetFreeMemoryForApp() {
        ActivityManager.MemoryInfo mem_info = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) m_activity.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mem_info);
        // availMem is the system's available memory in bytes, returned here in KiB.
        return mem_info.availMem / 1024L;
    }

    /**
     * volatile so the blocked caller sees the write made by the click handler on the UI thread.
     */
    private volatile boolean m_alertBoxClosed = false;
    // Blocks the calling thread until the dialog button is pressed.
    public void AlertAndStop( final String titleText, final String alertText, final String btnText, final String goURL ) {
        // Reset before the dialog is posted so a flag left set by an earlier dialog does not end
        // this wait at once.
        m_alertBoxClosed = false;
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(m_activity);
                alert.setTitle(titleText);
                alert.setMessage(alertText);
                // Not cancelable, so back or an outside tap cannot dismiss the dialog without
                // setting the flag, which would leave the caller waiting forever.
                alert.setCancelable(false);
                alert.setPositiveButton( btnText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        m_alertBoxClosed = true;
                    }
                });
                alert.show();
            }
        });
        // Polls every 100 ms and swallows interrupts. goURL must not be null, and a non-empty one
        // opens only after the button is pressed.
        while( !m_alertBoxClosed ) { try { Thread.sleep(100); } catch( Exception ex ) {} }
        if( !goURL.isEmpty() ) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(goURL));
            m_activity.startActivity(i);
        }
    }

    public void OpenURL(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        m_activity.startActivity(i);
    }

    /**
     * Uppercases the first letter at the start and after each whitespace, for example "abc def"
     * gives "Abc Def". Non-letters do not use up the pending capital, so "1x" gives "1X". Null or
     * empty input comes back unchanged.
     */
    private static String Capitalize(String str) {
        if (TextUtils.isEmpty(str)) return str;
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /**
     * Returns 32 lowercase hex digits, or "" on any failure. The input is encoded with the
     * platform default charset.
     */
    public static String MD5(String input) {
        String res = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(input.getBytes());
            byte[] messageDigest = md.digest();
            StringBuffer hexString = new StringBuffer();
            // Masking with 0xFF makes a negative byte print as two digits, for example -1 becomes
            // "ff" and not "ffffffff".
            for (int i = 0; i < messageDigest.length; i++) hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            res += hexString;
        }
        catch (Exception ex) {
        }
        return res;
    }
}
