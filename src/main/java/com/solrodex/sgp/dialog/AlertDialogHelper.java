/*
 * Builds and shows modal AlertDialogs for an Activity. The convenience methods only choose the
 * title and button labels (OK and Cancel, or OK alone) and all funnel into createDialogWithView.
 * That method builds the dialog, shows it, centers the button row and sets the width to 60% of the
 * screen. Each button reports its click to one ButtonClickListener with the platform button
 * constant. Back-key cancel and outside-touch cancel are both turned off, so the user leaves the
 * dialog through a button.
 */
package com.solrodex.sgp.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.solrodex.sgp.log.Logger;

/**
 * AlertDialog表示用のユーティリティ
 */
public class AlertDialogHelper {
    private static final String TAG = AlertDialogHelper.class.getSimpleName();

    /**
     *
     * メッセージを表示する。
     *
     * @param activity アクテビティ
     * @param listener ボタンクリックリスナ
     * @param msg 表示するメッセージ
     */
    public static void showDialog(Activity activity, ButtonClickListener listener, String msg) {
        // A null title leaves the dialog without a title bar text.
        showDialogWithTitle(activity, listener, msg, null);
    }

    /**
     * メッセージを表示する。メッセージのタイトルを設定可能。
     *
     * @param activity アクテビティ
     * @param listener ボタンクリックリスナ
     * @param msg 表示するメッセージ
     * @param title タイトル
     */
    public static void showDialogWithTitle(Activity activity, ButtonClickListener listener, String msg, String title) {
        // The first label becomes the positive button and the second the negative one, both taken
        // from the platform's own OK and Cancel strings.
        String[] buttons = {
            activity.getApplicationContext().getResources().getString(android.R.string.ok),
            activity.getApplicationContext().getResources().getString(android.R.string.cancel)
        };
        // The created dialog is not returned, so callers of this method get no handle to dismiss
        // it.
        createDialogWithButtons(activity, listener, msg, title, buttons);
    }

    /**
     * メッセージを表示する(タイトル、独自ボタン名称指定可)。
     *
     * @param activity アクテビティ
     * @param listener ボタンクリックリスナ
     * @param msg 表示するメッセージ
     * @param title タイトル
     * @param buttons ボタン
     */
    public static AlertDialog createDialogWithButtons(Activity activity, ButtonClickListener listener, String msg, String title, String[] buttons) {
        // With no custom view, a null msg makes createDialogWithView return null without showing
        // anything.
        return createDialogWithView(activity, listener, msg, title, buttons, null);
    }

    /**
     * メッセージを表示する(タイトル、ボタン、自由なViewで表示)。
     *
     * @param activity アクテビティ
     * @param listener ボタンクリックリスナ
     * @param msg 表示するメッセージ
     * @param title タイトル
     * @param buttons ボタン
     * @param view 表示するView
     */
    public static AlertDialog createDialogWithView(Activity activity, ButtonClickListener listener,
            String msg, String title, String[] buttons, View view) {
        // The message is logged before the null check, so a call with a null message is logged
        // too.
        Logger.info(TAG, "showDialog message = " + msg);
        AlertDialog dialog = null;

        // With neither a message nor a view there is nothing to display, so no builder is created
        // and null is returned.
        if (msg == null && view == null) {
            return null;
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            if (title != null) {
                builder.setTitle(title);
            }

            if (view != null) {
                builder.setView(view);
            }

            if (msg != null) {
                builder.setMessage(msg);
            }

            // A null array falls back to a single OK button. An empty array makes buttons[0]
            // throw, and the catch below then returns null.
            if (buttons == null) {
                buttons = new String[] {
                        activity.getApplicationContext().getResources().getString(android.R.string.ok)};
            }
            // Array order maps to the positive, negative and neutral slots; labels past the third
            // are ignored.
            builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // whichButton is the platform constant for the pressed slot: BUTTON_POSITIVE
                    // (-1), BUTTON_NEGATIVE (-2) or BUTTON_NEUTRAL (-3).
                    if (listener != null) {
                        listener.onClick(whichButton);
                    }
                }
            });
            if (buttons.length > 1) {
                builder.setNegativeButton(buttons[1], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (listener != null) {
                            listener.onClick(whichButton);
                        }
                    }
                });
            }
            if (buttons.length > 2) {
                builder.setNeutralButton(buttons[2], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (listener != null) {
                            listener.onClick(whichButton);
                        }
                    }
                });
            }

            // setCancelable(false) blocks the back key, and setCanceledOnTouchOutside(false)
            // blocks taps outside the window.
            builder.setCancelable(false);
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            // getButton and the window tweaks follow show(), because the dialog creates its
            // buttons only when it is first shown.
            dialog.show();

            // ボタンをセンタリングするためGravityを再設定する.
            LinearLayout buttonLayout = (LinearLayout) dialog.getButton(AlertDialog.BUTTON_POSITIVE).getParent();
            buttonLayout.setGravity(Gravity.CENTER);

            // ダイアログの横幅を画面の60%とする
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int width = metrics.widthPixels;
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // For a screen 1080 pixels wide, the dialog gets 648 pixels.
            params.width = (int) (width * 0.6);
            dialog.getWindow().setAttributes(params);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return  dialog;
    }

    /**
     * ボタンクリックリスナ
     */
    public interface ButtonClickListener {
        /**
         * which is the platform button constant, not the label's index in the buttons array.
         */
        void onClick(int which);
    }

    /*
     * メッセージ表示(自由なTitleが可能、ボタンクリックリスナ、ifのみ)
     * @param activity アクテビティ
     * @param listener ボタンクリックリスナ
     * @param msg 表示するメッセージ
     */
    public static AlertDialog showMessage(Activity activity, ButtonClickListener listener, String msg) {
        return showMessageWithTitle(activity, listener, msg, null);
    }

    /*
     * メッセージ表示(自由なTitle、ボタンクリックリスナ、ifのみ)
     * @param activity アクテビティ
     * @param listener ボタンクリックリスナ
     * @param msg 表示するメッセージ
     * @param title タイトル
     */
    public static AlertDialog showMessageWithTitle(Activity activity, final ButtonClickListener listener, String msg, String title) {
        // A single OK label yields a dialog with only the positive button.
        String[] buttons = { activity.getApplicationContext().getResources().getString(android.R.string.ok) };
        return createDialogWithButtons(activity, listener, msg, title, buttons);
    }

    /*
     * メッセージ表示(シンプル、ボタンクリックリスナなし、ifのみ)
     * @param activity アクテビティ
     * @param msg 表示するメッセージ
     */
    public static AlertDialog showSimpleMessage(Activity activity, String msg) {
        return showSimpleMessageWithTitle(activity, msg, null);
    }

    /*
     * メッセージ表示(自由なTitleが可能、ボタンクリックリスナなし、ifのみ)
     * @param activity アクテビティ
     * @param msg 表示するメッセージ
     * @param title タイトル
     */
    public static AlertDialog showSimpleMessageWithTitle(Activity activity, String msg, String title) {
        String[] buttons = { activity.getApplicationContext().getResources().getString(android.R.string.ok) };
        // The null listener means the OK button just closes the dialog.
        return createDialogWithButtons(activity, null, msg, title, buttons);
    }
}
