/*
 * Static logging facade controlled by two process-wide flags that both start false. The enabled
 * flag decides whether debug, info, warning and error reach android.util.Log. The
 * crashlyticsEnabled flag decides whether exception reports go to Firebase Crashlytics or fall
 * back to the local error log plus a printed stack trace. The fallback text goes through error, so
 * it still depends on enabled, while the printed stack trace does not.
 */
package com.solrodex.sgp.log;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * デバッグログユーティリティクラス
 */
public class Logger {

    //出力有効フラグ
    private static boolean enabled = false;

    //Firebase Crashlytics 有効フラグ
    private static boolean crashlyticsEnabled = false;

    //デバッグログ
    public static void debug(String tag, String message) {
        if (enabled) Log.d(tag, message);
    }

    //エラーログ
    public static void error(String tag, String message) {
        // The non-debug levels prefix the level name: error("Net", "x") writes "error: x" at error
        // priority, while debug writes the message unchanged.
        if (enabled) Log.e(tag, "error: " + message);
    }

    //情報ログ
    public static void info(String tag, String message) {
        if (enabled) Log.i(tag, "info: " + message);
    }

    //ワーニングログ
    public static void warning(String tag, String message) {
        if (enabled) Log.w(tag, "warning: " + message);
    }

    /**
     * ログ出力有効の設定
     * @param enabled
     */
    public static void setEnabled(Boolean enabled) {
        Logger.enabled = enabled;
    }

    /**
     * ログ出力が有効かどうか
     * @return
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Firebase Crashlytics に例外を送信
     * @param e
     * @param tag
     * @param message
     */
    public static void logException(Exception e, String tag, String message) {
        if (crashlyticsEnabled) {
            // The breadcrumb is logged before recordException so that it is recorded ahead of the
            // exception in the Crashlytics log.
            FirebaseCrashlytics.getInstance().log("6 / " + tag + "：" + message);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        else {
            Logger.error(tag, message);
            e.printStackTrace();
        }
    }

    /**
     * Firebase Crashlytics にスタックトレースを付加してエラーログを記録
     * @param tag
     * @param message
     */
    public static void logErrorWithStack(String tag,
                                         String message) {
        if (crashlyticsEnabled) {
            // スタックトレースを付加するためにExceptionを含めてエラーとして記録
            FirebaseCrashlytics.getInstance().log("6 / " + tag + "：" + message);
            // A new Exception captures its stack trace when it is created, so the report points at
            // the caller of logErrorWithStack rather than at a real failure.
            FirebaseCrashlytics.getInstance().recordException(new Exception());
        }
        else {
            Logger.error(tag, message);
            // The local path prints the same creation-site stack trace to standard error.
            new Exception().printStackTrace();
        }
    }

    /**
     * Firebase Crashlytics 有効の設定
     * @param crashlyticsEnabled
     */
    public static void setCrashlyticsEnabled(boolean crashlyticsEnabled) {
        Logger.crashlyticsEnabled = crashlyticsEnabled;
    }
}
