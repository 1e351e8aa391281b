/*
 * Opens a named SharedPreferences file and reads and writes string values in it, and also gives
 * the default locale's country and the app's manifest meta-data. appStoreage must run first to
 * open the file. Until then the set and get methods return false or the default, while remove and
 * clear use the field with no check. The file name and mode are kept so appStorageReload can
 * reopen the same file.
 */
package net.fennono.android.mdk.context;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.Locale;

import net.fennono.android.mdk.MDKHtml;

public class ContextBase extends MDKHtml {
    private SharedPreferences preferences;
    private String preferencesCate;
    private int preferencesMode;

    public ContextBase(Activity activity) {
        super(activity);
    }
    public ContextBase(Context context) {
        super(context);
    }


    public String getLocaleCountry(){
        return Locale.getDefault().getCountry();
    }

    
    /**
     * Opens or creates the preferences file and records its name and mode, which appStorageReload
     * reuses.
     */
    public void appStoreage(String cateName,int mode) {
        preferencesCate = cateName;
        preferencesMode = mode;
        preferences = context.getSharedPreferences(cateName, mode);
    }

    public void appStorageRemove(String key) {
        preferences.edit().remove(key).commit();
    }

    public void appStorageClear() {
        preferences.edit().clear().commit();
    }

    /**
     * Does nothing if no file name has been recorded yet.
     */
    public void appStorageReload() {
        if(TextUtils.isEmpty(preferencesCate)==false)appStoreage(preferencesCate,preferencesMode);
    }

    public boolean appStorageSet(String key, String value) {
        // commit writes the change at once and returns whether it succeeded; this returns false
        // when no file has been opened.
        return preferences != null ? preferences.edit().putString(key, value).commit() : false;
    }

    public String appStorageGet(String key, String defautllValue) {
        // Returns the default both when no file is open and when the key is absent.
        return preferences != null && preferences.contains(key) ? preferences.getString(key, defautllValue) : defautllValue;
    }

    /**
     * Gives null when the context is null, there is no meta-data, the key is absent, or the lookup
     * throws; a thrown exception is printed.
     */
    public String getMeta(String key) {
        String value = null;
        try {
            if (context != null) {
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                if(appInfo != null && appInfo.metaData != null)value= appInfo.metaData.getString(key);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return value;
    }
}
