/*
 * Builds the server endpoint URLs by joining a base URL with resource-defined path strings and
 * fixed suffixes. Every endpoint getter goes through getGsUrl, which in non-release builds may
 * swap the base for the VmManager host, while getVmUrl always starts from the GS_URL resource.
 */
package com.solrodex.sgp.common;

import com.solrodex.sgp.log.Logger;

public class GsUrlBuilder {

    private static final String TAG = GsUrlBuilder.class.getSimpleName();

    private SgpResource resource = null;

    /**
     * Cached base URL. Release builds set it once from GS_URL and reuse it, while non-release
     * builds recompute it on every call.
     */
    private String baseUrl;

    private VmManager vmManager;

    public GsUrlBuilder(SgpResource resource) {
        this(resource, null);
    }

    public GsUrlBuilder(SgpResource resource, VmManager vmManager) {
        this.resource = resource;
        this.vmManager = vmManager;
    }

    /**
     * Shared prefix for the deviceuser, get, link, create and device_token_regist endpoints;
     * getNativeUrl and getPurchaseUrl skip GS_POST_PATH.
     */
    private String getApiBase() {
        return getGsUrl() + resource.getResourceString("GS_POST_PATH");
    }

    public String getDeviceUserUrl() {
        return getApiBase() + "deviceuser/";
    }

    public String getGetUrl() {
        return getApiBase() + "get/";
    }

    public String getLinkUrl() {
        return getApiBase() + "link/";
    }

    public String getCreateUrl() {
        return getApiBase() + "create/";
    }

    public String getNativeUrl() {
        return getGsUrl() + "native/";
    }

    public String getPurchaseUrl() {
        return getGsUrl() + "shop/api/purchase";
    }

    public String getMypageUrl() {
        return getGsUrl() + resource.getResourceString("GS_MYPAGE_PATH");
    }

    public String getGsUrl() {

        // Outside release, an enabled VmManager host takes precedence. Otherwise baseUrl is reset
        // to null so the GS_URL fallback below applies, which also happens when VM mode is on but
        // its host is null.
        if (!this.resource.isRelease()) {
            Logger.debug(TAG, "getGsUrl !isRelease");
            if (this.vmManager != null && this.vmManager.isVm()) {
                Logger.debug(TAG, "getGsUrl mVMManager isVM");
                baseUrl = this.vmManager.getVmHost();
            }
            else {
                Logger.debug(TAG, "getGsUrl mVMManager ! isVM");
                baseUrl = null;
            }
        }

        if (baseUrl == null) {
            baseUrl = resource.getResourceString("GS_URL");
        }

        Logger.debug(TAG, "getGsUrl " + baseUrl);
        return baseUrl;
    }

    public String getVmUrl() {
        return resource.getResourceString("GS_URL") + resource.getResourceString("VM_PATH");
    }

    public String getDeviceTokenRegistUrl() {
        return getApiBase() + "device_token_regist/";
    }
}
