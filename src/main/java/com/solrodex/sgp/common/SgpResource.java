/*
 * Looks up app resources by name at runtime and derives build settings from them. String lookups
 * resolve the name to an identifier in the app package and return null when none exists. The
 * boolean and server-number helpers build on that, so an absent resource falls back to false or to
 * release mode.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class SgpResource {

    static final String TAG = "SgpResource";

    private static final String DEF_TYPE_STRING     = "string";
    private static final String DEF_TYPE_DWARABLE   = "drawable";

    public static final int SVNO_RELEASE = 0;
    public static final int SVNO_STAGING = 1;
    public static final int SVNO_DEVELOP = 2;

    public static boolean isProgressShow = false;

    private Context mContext = null;
    private Resources mRes;

    /**
     * Lazily filled caches: null means not yet read, so each mode resource is parsed at most once
     * per instance.
     */
    private Boolean mFabricMode = null;
    private Boolean mDebugMode = null;

    public SgpResource(Context context){
        mContext = context;
        mRes = context.getResources();
    }

    /**
     * 指定した文字列のリソースIDから値をbooleanで取得する. 無い場合は false(デフォルト)
     */
    public boolean getBooleValue(String resStr) {
        // Only a non-null value other than "false" is parsed; parseBoolean ignores case, so "TRUE"
        // gives true and any other text gives false.
        String str = getResourceString(resStr);
        if (str != null && !str.equals("false")) {
            return Boolean.parseBoolean(str);
        }
        return false;
    }

    /**
     * @return リソース "DEBUG_MODE" の値
     */
    public boolean getDebugMode() {
        if (mDebugMode == null) {
            String debugModeStr = getResourceString("DEBUG_MODE");
            mDebugMode = (debugModeStr != null && Boolean.parseBoolean(debugModeStr));
        }
        return mDebugMode;
    }

    /**
     * @return リソース "FABRIC_MODE" の値
     */
    public boolean getFabricMode() {
        if (mFabricMode == null) {
            String fabricModeStr = getResourceString("FABRIC_MODE");
            mFabricMode = (fabricModeStr != null && Boolean.parseBoolean(fabricModeStr));
        }
        return mFabricMode;
    }

    /**
     * Returns the application's icon resource id, or 0 if the package info cannot be found.
     */
    public int getIcon(Context c) {
        int result = 0;
        try {
            result = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA).icon;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    public Drawable getResourceDrawable(String resouceStr) {
        Drawable result = null;
        int id = getResourceDrawableId(resouceStr);
        // getIdentifier returns 0 for an unknown name, so a missing drawable yields null instead
        // of an exception.
        if (id > 0) {
            result = mRes.getDrawable(id);
        }
        return result;
    }

    public int getResourceDrawableId(String resouceStr) {
        return getResourceId(resouceStr,DEF_TYPE_DWARABLE);
    }

    public int getResourceId(String resouceStr,String type){
        return mRes.getIdentifier(resouceStr,type, mContext.getPackageName());
    }

    public String getResourceString(String resouceStr){

        if(mRes == null)
            mRes = mContext.getResources();

        int id = mRes.getIdentifier(resouceStr,DEF_TYPE_STRING, mContext.getPackageName());

        String retStr = null;

        if(id>0){
            retStr = mRes.getString(id);
        }

        return retStr;
    }

    public int getSvno() {
        String svno = getResourceString("SVNO");
        int result = 0;
        // A missing SVNO resource passes null to parseInt, which throws NumberFormatException just
        // as non-numeric text does; both fall back to 0, meaning release.
        try {
            result = Integer.parseInt(svno);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * リソースの svno の値から判定
     * 0 : 本番
     * 1 : ステージング
     * 2 : デベロップ
     * @return デベロッパーならtrue
     */
    public boolean isDeveloper() {
        return getSvno() == SVNO_DEVELOP;
    }

    /**
     * リソースの svno の値から判定
     * 0 : 本番
     * 1 : ステージング
     * 2 : デベロップ
     * @return 本番ならtrue
     */
    public boolean isRelease() {
        return getSvno() == SVNO_RELEASE;
    }

    /**
     * リソースの svno の値から判定
     * 0 : 本番
     * 1 : ステージング
     * 2 : デベロップ
     * @return ステージングならtrue
     */
    public boolean isStaging() {
        return getSvno() == SVNO_STAGING;
    }
}
