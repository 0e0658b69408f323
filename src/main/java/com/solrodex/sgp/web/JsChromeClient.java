/*
 * Turns the page's alert and confirm dialogs into a command channel to native code. onJsAlert
 * matches the alert text against fixed commands and prefixes, forwards each one to JsBridge or the
 * hosting activity, and always confirms the result without showing a dialog. onJsConfirm answers
 * the get_sound query through the confirm/cancel outcome and shows a real OK/Cancel dialog for any
 * other text. Console output goes to Logger by severity.
 */
package com.solrodex.sgp.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.log.Logger;

/**
 * JavaScriptからのalert/confirmを命令として処理する WebChromeClient 実装。
 */
class JsChromeClient extends WebChromeClient {

    /** for logging */
    static final String TAG = JsChromeClient.class.getSimpleName();

    /** アクティビティ */
    private final SgpWebviewActivity activity;

    /** Javascriptブリッジ */
    private JsBridge bridge = null;

    /**
     * コンストラクタ
     * @param activity アタッチするアクティビティ
     */
    public JsChromeClient(SgpWebviewActivity activity, JsBridge bridge) {
        super();
        this.activity = activity;
        this.bridge = bridge;
    }

    /** JavaScriptのコンソールメッセージを出力 */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    	// Every message is logged at info level; the level-specific copy below is added only when
    	// logging is enabled. Returning false leaves the WebView's default console handling in
    	// place.
    	Logger.info(TAG, "onConsoleMessage message = " + consoleMessage.message());

	    if (Logger.isEnabled()) {
	        if (consoleMessage.message() != null) {
	            if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
	                Logger.error(TAG, "message = " + consoleMessage.message());
	            } else if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
	                Logger.warning(TAG, "message = " + consoleMessage.message());
	            } else {
	                Logger.debug(TAG, "message = " + consoleMessage.message());
	            }
	        }
	    }
        return false;
    }
    
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // JSから呼び出す命令
        if (message != null && message.indexOf("heartbeat") != 0) {
        	Logger.debug(TAG, "onJsAlert message " + message);
        	//プログレス表示中の処理
        	if(SgpResource.isProgressShow) {
		    	if (activity != null){
		    		TextView mWebScriptDebugView = activity.mWebScriptDebugView;
		    		if ( mWebScriptDebugView  != null){
		    			mWebScriptDebugView.setText(message);
		    			activity.mWebScriptDebugView.invalidate();
		    		}
		    	}
        	}
        }
        // Checks run in order and the first match returns; exact commands use compareTo, prefixed
        // ones use indexOf at position 0, and each substring offset equals its prefix length, e.g.
        // play_se:click gives click.
        try {
        	if (message.compareTo("regist_account") == 0) {
        		bridge.registAccount();
        		return true;
        	}
        	if (message.compareTo("change_account") == 0) {
        		bridge.changeAccount();
        		return true;
        	}
        	// start_billing, view_offer_wall and enable_backbutton are acknowledged with no native
        	// action.
        	if (message.compareTo("start_billing") == 0) {
        		return true;
        	}
           	if (message.compareTo("sound_on") == 0) {
           		bridge.setSound(true);
           		return true;
           	}
           	if (message.compareTo("sound_off") == 0) {
           		bridge.setSound(false);
           		return true;
           	}
 			if (message.indexOf("play_bgm:") == 0) {
 				String bgmName = message.substring(9);
 				bridge.playBgm(bgmName);
 				return true;
			}
       		if (message.compareTo("stop_bgm") == 0) {
       			bridge.stopBgm();
       			return true;
       		}
 			if (message.indexOf("play_se:") == 0) {
				String seName = message.substring(8);
				bridge.playSe(seName);
				return true;
			}
       		if (message.compareTo("stop_se") == 0) {
       			bridge.stopSe();
       			return true;
       		}
 			if (message.indexOf("to_clipboard:") == 0) {
				String clipboardText = message.substring(13);
				bridge.copyToClipboard(clipboardText);
				return true;
			}
        	if (message.compareTo("view_offer_wall") == 0) {
        		return true;
        	}
        	if (message.compareTo("restart") == 0) {
        		this.activity.restartPlay();
        		return true;
        	}
        	if (message.compareTo("clear_history") == 0) {
        		((SgpWebView)view).clearHistory();
        		return true;
        	}
   			if (message.compareTo("enable_backbutton") == 0) {
   				return true;
   			}
        	if (message.indexOf("get_purchaseList") == 0) {
        		Logger.debug(TAG, "JS_GET_PURCHASE_LIST");
        		activity.getPurchaseListCallBack((SgpWebView)view);
        		return true;
        	}
        	if (message.indexOf("execPurchase") == 0) {
        		Logger.debug(TAG, "JS_EXEC_PURCHASE");
        		// Offset 13 skips the 12-character execPurchase prefix plus one separator, so
        		// execPurchase:item1 yields item1.
        		final String param = message.substring(13);
        		Logger.debug(TAG, "execPurchase message = " + message + " param = " + param);
        		activity.toExecPurchaseCallBack(param);
        		Logger.debug(TAG, "toExecPurchaseCallBack param = " + param);
        		return true;
        	}
        	// The activity is sent to the top screen first, then the BGM is stopped so the music
        	// does not carry over.
        	if (message.indexOf("goToTop") == 0) {
        		this.activity.toTopActivity((SgpWebView)view);
        		Logger.debug(TAG, "goToTop");
        		bridge.stopBgm();
        		return true;
        	}
        	if (message.compareTo("tutorial_clear") == 0) {
        		Logger.info(TAG,"JS_SEND_TUTORIAL_END_EVENT");
        		bridge.trackTutorialEnd();
        		bridge.trackAuthCode();
        		return true;
        	}

            // Unmatched messages without the SGP prefix are either heartbeats or are logged and
            // dropped; returning true keeps the WebView from showing its own alert.
            if (!message.startsWith("SGP")) {
                if (message.indexOf("heartbeat") == 0) {
                    // Offset 10 skips heartbeat and one separator, so heartbeat:5 gives 5; a
                    // non-numeric counter leaves -1, and like zero or a negative value it is not
                    // forwarded.
                    String counterText = message.substring(10);
                    int heartCounter = -1;
                    try {
                        heartCounter = Integer.parseInt(counterText);
                    }catch (NumberFormatException e) {
                    	//何もしない
                    }
             	   if (heartCounter > 0){
             		   activity.heartBeat(heartCounter);
                       if(SgpBaseActivity.isMenuShowheartCounter) {
                           Toast.makeText(activity, counterText, Toast.LENGTH_SHORT).show();
                       }
             	   }
                    return true;
                }
                Logger.debug(TAG, "message = " + message);
                return true;
            }
            // "SGP"と区切り文字を除いたイベント名
            String sgpEventName = message.substring(4);
            Logger.debug(TAG, "SGP sgpEventName = " + sgpEventName);
            if(sgpEventName.startsWith("tapjoy")) {
                String param = sgpEventName.substring(7);
                Logger.debug(TAG, "Tapjoy showOfferWall param = " + param);
                activity.showOfferWall(param);
            } else if(sgpEventName.indexOf("game_status:") == 0) {
                String param = sgpEventName.substring(12);
                Logger.debug(TAG, "FacebookCustomEvent JS_SDK_LOG param = " + param);
                bridge.trackGameStatus(param);
            } else if(sgpEventName.startsWith("adjust:")) {
                String param = sgpEventName.substring(7);
                bridge.trackAdjustEvent(param);
            }
            return true;
        } finally {
            // Runs on every exit, including exceptions, so the page's alert() call always returns
            // instead of staying blocked on the result.
            result.confirm();
        }
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
    	// isChecked becomes true only if the command check finishes; otherwise the finally block
    	// cancels the result before the exception propagates.
    	boolean isSoundOn = false;
    	boolean isGetSound = false;
    	boolean isChecked = false;
        try {
        	isGetSound = message.compareTo("get_sound") == 0;
        	if (isGetSound) {
        		if(bridge != null) {
            		isSoundOn = bridge.getSound();
        		}
        	}
        	isChecked = true;
        } finally {
        	// 判定中に例外が発生した場合はキャンセルする
        	if(!isChecked) {
        		result.cancel();
        	}
        }

        // get_sound maps the sound setting onto the confirm() return value, with confirm meaning
        // on and cancel meaning off; with no bridge it reports off.
        if (isGetSound) {
        	if(isSoundOn) {
        		result.confirm();
        	} else {
        		result.cancel();
        	}
        	return true;
        }

	    // Any other text appears as a native OK/Cancel dialog whose button settles the result, so
	    // confirm() in the page returns true for OK and false for Cancel.
	    new AlertDialog.Builder(activity).setMessage(message)
	    .setPositiveButton(android.R.string.ok,
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            })
        .setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   result.cancel();
               }
            })
        .create()
        .show();
        return true;
    }
}
