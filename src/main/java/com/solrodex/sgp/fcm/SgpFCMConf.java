package com.solrodex.sgp.fcm;

/**
 * App認証
 * 設定クラス
 */
public class SgpFCMConf {
    /** Extras Message */
    public static final String EXTRA_MESSAGE = "message";

    /** プッシュ通知用アイコン名 */
    public static final String DRAWABLE_PUSH_TAP_ICON = "DRAWABLE_PUSH_TAP_ICON";
}
