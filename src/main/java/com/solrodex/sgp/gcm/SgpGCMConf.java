package com.solrodex.sgp.gcm;

/**
 * Constants used for GCM.
 */
public class SgpGCMConf {
    /**
     * Resource key under which the sender ID is looked up, not the sender ID itself.
     */
    public static final String GCM_SENDER_ID = "GCM_SENDER_ID";

    /** Resource key of the large notification icon */
    public static final String DRAWABLE_PUSH_TAP_ICON = "DRAWABLE_PUSH_TAP_ICON";

    /** Intent extra key of the push message */
    public static final String EXTRA_MESSAGE = "message";
}
