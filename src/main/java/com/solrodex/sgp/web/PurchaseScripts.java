/*
 * Builds JavaScript call strings that hand purchase, offer-wall, ad and purchase-list results back
 * to functions under nativeUtils in the page. Text arguments go through escapeJsString, except the
 * purchase-list JSON, which gets its own replacements.
 */
package com.solrodex.sgp.web;

import org.json.JSONObject;

import java.util.Locale;

/**
 * ネイティブからJSへのコールバックスクリプトを生成する
 */
public class PurchaseScripts {

	/**
	 * Purchaseコールバック用ScriptをPurchaseCodeを指定して生成
	 */
	public static String purchaseCallbackScript(String productCode, int purchaseCode, String param) {
		// Product abc, code 2 and param x give execPurchaseCb("abc","2", 'x'); the code is passed
		// as a quoted string.
		String args = "\""+ escapeJsString(productCode) +"\"" + "," + "\"" + purchaseCode + "\"" + ", " + "'" + escapeJsString(param) + "'";
		return String.format("$solmare.nativeUtils.execPurchaseCb(%s);", args);
	}

	/**
	 * Tapjoyコールバック用
	 */
	public static String tapjoyCallbackScript(String callbackMessage) {
		String args = "\"" + escapeJsString(callbackMessage) + "\"";
		return String.format("$solmare.nativeUtils.execTapjoyCb(%s);", args);
	}

	/**
	 * Fanコールバック用
	 */
	public static String fanCallbackScript(String adsType, boolean isSuccess) {
		if (isSuccess) {
			return "$solmare.nativeUtils.callFanCb('" + escapeJsString(adsType) + "','show')";
		}
		else {
			return "$solmare.nativeUtils.callFanCb('" + escapeJsString(adsType) + "','')";
		}

	}

	/**
	 * JavaScriptの文字列リテラル内に埋め込めるよう文字をエスケープする
	 */
	private static String escapeJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>'
					|| c == '&' || c == '%' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * 課金リストコールバック用
	 * @param purchaseInfo 課金リスト
	 */
	public static String purchaseListCallbackScript(JSONObject purchaseInfo) {
		if (purchaseInfo != null) {
			String json = purchaseInfo.toString();
			// Square brackets become spaces and single quotes get a backslash, so {"a":["x"]} is
			// sent as {"a": "x" } inside a single-quoted literal.
			json = json.replaceAll("\\[", " ");
			json = json.replaceAll("\\]", " ");
			json = json.replaceAll("'", "\\\\'");
			return String.format("$solmare.nativeUtils.getPurchaseListCb('%s')", json);
	
		} else {
			return "$solmare.nativeUtils.getPurchaseListCb('')";
		}
	}
}
