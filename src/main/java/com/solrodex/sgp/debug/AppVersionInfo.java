/*
 * Caches the running app's package name, version code and version name in one lazily created
 * shared instance, and offers static checks of the device SDK level and of an app id. The first
 * getInstance call builds the instance, and its constructor queries PackageManager once through
 * the two resolve methods. Later calls ignore their Context argument and return that same object.
 * The getters only return the values captured at construction.
 */
package com.solrodex.sgp.debug;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.solrodex.sgp.common.SgpResource;

/**
 * アプリのバージョン情報を持つクラス
 */
public class AppVersionInfo {

    /**
     * Shared instance, set by the first getInstance call and never reset afterwards.
     */
    private static AppVersionInfo instance = null;
    private Context context = null;  // OK to keep reference to ApplicationContext only
    private Integer versionCode = null;
    private String versionName = null;
    private String packageName = null;

    private AppVersionInfo(Context context){
        // Keeping the application context rather than the caller's means an Activity passed in is
        // not held for the lifetime of the static instance.
        this.context = context.getApplicationContext();
        // The package name must be set before the resolve calls below, because both look up
        // package info by it.
        this.packageName = this.context.getPackageName();
        // versionCodeとversionNameを一回読み込んでおく
        this.versionCode = resolveVersionCode();
        this.versionName = resolveVersionName();
    }

    /**
     * The context argument is used only on the first call; every later call returns the existing
     * instance unchanged.
     */
    public static AppVersionInfo getInstance(Context context){
        if (instance == null) {
            instance = new AppVersionInfo(context);
        }
        return instance;
    }

    /**
     * appId一致判定
     *
     * @param sgpResource
     * @param appId
     * @return
     */
    public static boolean isAppIdMatching(SgpResource sgpResource, String appId) {
        sgpResource.getResourceString("APPID");
        String resourceString = sgpResource.getResourceString("APPID");
        // Exact, case-sensitive comparison of the resource value stored under the key APPID with
        // the given id.
        return resourceString.equals(appId);
    }

    /**
     * API Level 16 (Android 4.1, 4.1.1)以上判定
     *
     * @return
     */
    public static boolean isApiLevelAtLeast16() {
        // Each level check compares SDK_INT with a fixed constant: on an API 17 device this
        // returns true while isApiLevelAtLeast18 returns false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * API Level 18 (Android 4.3)以上判定
     *
     * @return
     */
    public static boolean isApiLevelAtLeast18() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * API Level 19 (Android 4.4, 4.4w)以上判定
     *
     * @return
     */
    public static boolean isApiLevelAtLeast19() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }


    /**
     * API Level 21 (Android 5.0)以上判定
     *
     * @return
     */
    public static boolean isApiLevelAtLeast21() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * API Level 26 (Android 8)以上判定
     *
     * @return
     */
    public static boolean isApiLevelAtLeast26() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Fills versionCode only while it is still null and a context exists. Since the constructor
     * calls it on a null field, the query runs exactly once per instance.
     */
    private Integer resolveVersionCode() {
        if (this.versionCode == null) {
            if (this.context != null) {
                PackageManager packageManager = context.getPackageManager();
                try {
                    // GET_ACTIVITIES also asks for activity info, but only versionCode is read
                    // from the result.
                    this.versionCode = packageManager.getPackageInfo(this.packageName, PackageManager.GET_ACTIVITIES).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that cannot be found is recorded as 0, so the lookup is not
                    // retried.
                    this.versionCode = 0;
                }

            }
        }
        return this.versionCode;
    }

    /**
     * Same lazy pattern as resolveVersionCode; a package that cannot be found leaves an empty
     * string instead of null.
     */
    private String resolveVersionName() {
        if (this.versionName == null) {
            if (this.context != null) {
                PackageManager packageManager = context.getPackageManager();
                try {
                    this.versionName = packageManager.getPackageInfo(this.packageName, PackageManager.GET_ACTIVITIES).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    this.versionName = "";
                }
            }
        }
        return this.versionName;
    }

    /**
     * バージョンコードを返す
     * @return
     */
    public int getVersionCode() {
        return this.versionCode;
    }

    /**
     * バージョン名を返す
     * @return
     */
    public String getVersionName() {
        return this.versionName;
    }
}
