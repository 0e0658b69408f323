/*
 * Holds the in-memory VM redirection state (a host string with an enabled flag, plus a member
 * array) and persists a trial-auth string and a facebook string in the private "vm_data"
 * preferences. setVmHost turns VM mode on and clearVmHost turns it off. GsUrlBuilder reads isVm
 * and getVmHost to pick its base URL outside release builds.
 */
package com.solrodex.sgp.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solrodex.sgp.log.Logger;

public class VmManager {

    private static final String TAG = VmManager.class.getSimpleName();

    private final int mode = Context.MODE_PRIVATE;
    private final String prefName = "vm_data";
    private final String trialAuthKey = "vm_trialAuth";
    private final String facebookKey = "vm_facebook";

    private String vmHost = null;
    private String[] members = null;

    private boolean vmEnabled = false;

    public VmManager() {

    }

    public void clearVmHost() {
        this.vmHost = null;
        this.vmEnabled = false;
    }

    /**
     * Removes all stored keys synchronously via commit; the in-memory host and members are left
     * unchanged.
     */
    public void clearVmData(Context context) {
        Logger.error(TAG, "clearVmData");
        SharedPreferences pref = context.getSharedPreferences(prefName, mode);
        pref.edit().clear().commit();
    }

    public int getMemberCount() {
        int size = (members != null ? members.length : 0);
        Logger.info(TAG, "getMemberSize " + size);
        return size;
    }

    /**
     * Returns the stored array itself, possibly null; getMemberCount and hasVmMembers treat null
     * as zero members.
     */
    public String[] getMembers() {
        return members;
    }

    public String[] loadTrialAuth(Context context) {

        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        String trialAuth = pref.getString(trialAuthKey, "");
        String facebook = pref.getString(facebookKey, "");

        // Two elements, trial auth first and facebook second, each "" when never saved.
        String[] array = {trialAuth, facebook};

        Logger.error(TAG, "getTrialAuth");

        return array;
    }

    public String getVmHost() {
        return this.vmHost;
    }

    public boolean isVm() {
        Logger.info(TAG, "isVM " + this.vmEnabled);
        return this.vmEnabled;
    }

    public boolean hasVmMembers() {

        boolean result = (this.members!=null && this.members.length > 0);
        Logger.info(TAG, "isVMMembers result = " + result);
        return result;
    }

    public void setMembers(String[] members) {

        this.members = members;
    }

    @SuppressLint("CommitPrefEdits")
    public void saveTrialAuth(Context context, String trialAuth, String facebook) {

        Logger.error(TAG, "setTrialAuth");

        SharedPreferences pref = context.getSharedPreferences(prefName, mode);
        SharedPreferences.Editor editor = pref.edit();
        // Null or empty inputs are stored as "", so loadTrialAuth cannot tell them apart from
        // values that were never saved.
        if (TextUtils.isEmpty(trialAuth)) {
            trialAuth = "";
        }
        if (TextUtils.isEmpty(facebook)) {
            facebook = "";
        }

        editor.putString(this.trialAuthKey, trialAuth);
        editor.putString(this.facebookKey, facebook);
        editor.commit();
    }

    public void setVmHost(String vmHost) {

        Logger.info(TAG, "setVmHost = " + vmHost);
        // Setting a host, even null, enables VM mode; GsUrlBuilder then falls back to GS_URL when
        // the host is null.
        this.vmEnabled = true;
        this.vmHost = vmHost;
    }
}
