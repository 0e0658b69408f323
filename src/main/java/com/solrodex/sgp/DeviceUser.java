/*
 * Holds one device's user record: an Android id, app id, term id, auth code, Google and Facebook
 * ids, and a status. Each of the three constructors first resets every string to "" and then
 * requires a non-empty android id, throwing when it is missing. They fill the record from a JSON
 * object, from separate strings, or from a TermAuthInfo. Null or empty optional values keep the ""
 * default, so no getter returns null, and there are no setters to change a record after
 * construction.
 */
package com.solrodex.sgp;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUser {
	private String androidId = "";
	private String appId = "";
	private String termId = "";
	private String authCode = "";
	private String googleId = "";
	private String facebookId = "";
	private int status = 0;
	
	/**
	 * Each constructor calls this first, so any field its input leaves out ends as "" and status
	 * as 0.
	 */
	private void reset() {
		androidId = ""; 
		appId = ""; 
		termId = ""; 
		authCode =  "";
		googleId = ""; 
		facebookId = ""; 
		status = 0;
	}
	
	/**
	 * Reads each field by its JSON key and casts it to String, so a non-string value throws
	 * ClassCastException rather than JSONException. status comes from the caller, not from the
	 * JSON.
	 */
	public DeviceUser(JSONObject json, int status) throws JSONException {
		reset();
		
		if (!json.isNull("androidId")) {
			// isNull is true for a missing key and for JSONObject.NULL; both keep the "" default.
			androidId = (String)json.get("androidId");
		}
		// Checked after the read, so both a missing key and an empty string value throw
		// JSONException here.
		if (TextUtils.isEmpty(androidId)) {
			throw new JSONException("androidId is empty");
		}
		
		if (!json.isNull("appId")) {
			appId = (String)json.get("appId");
		}
		if (!json.isNull("termId")) {
			termId = (String)json.get("termId");
		}
		if (!json.isNull("authCode")) {
			authCode = (String)json.get("authCode");
		}
		if (!json.isNull("googleId")) {
			googleId = (String)json.get("googleId");
		}
		if (!json.isNull("facebookId")) {
			facebookId = (String)json.get("facebookId");
		}
		this.status = status;
	}
	
	/**
	 * Only androidId is required, and its absence throws a plain Exception rather than
	 * JSONException; null or empty optional arguments leave the "" defaults.
	 */
	public DeviceUser(String androidId, String appId, String termId, 
			String authCode, String googleId, String facebookId, int status ) throws Exception {
		reset();
		
		if (TextUtils.isEmpty(androidId)) {
			throw new Exception("androidId is empty");
		}
		this.androidId = androidId;
		
		if (!TextUtils.isEmpty(appId)) {
			this.appId = appId;
		}
		if (!TextUtils.isEmpty(termId)) {
			this.termId = termId;
		}
		if (!TextUtils.isEmpty(authCode)) {
			this.authCode = authCode;
		}
		if (!TextUtils.isEmpty(googleId)) {
			this.googleId = googleId;
		}
		if (!TextUtils.isEmpty(facebookId)) {
			this.facebookId = facebookId;
		}
		
		this.status = status;	
	}
	
	/**
	 * Copies the term id, auth code and Google and Facebook ids from termAuthInfo, whose fields
	 * may be null; isEmpty turns those into the "" defaults. termAuthInfo itself must not be null.
	 */
	public DeviceUser( String androidId, String appId, TermAuthInfo termAuthInfo, int status ) throws Exception {
		reset();
		
		if (TextUtils.isEmpty(androidId)) {
			throw new Exception("androidId is empty");
		}
		this.androidId = androidId;

		if (!TextUtils.isEmpty(appId)) {
			this.appId = appId;
		}
		if (!TextUtils.isEmpty(termAuthInfo.getTermId())) {
			this.termId = termAuthInfo.getTermId();
		}
		if (!TextUtils.isEmpty(termAuthInfo.getAuthCode())) {
			this.authCode = termAuthInfo.getAuthCode();
		}
		if (!TextUtils.isEmpty(termAuthInfo.getGoogleId())) {
			this.googleId = termAuthInfo.getGoogleId();
		}
		if (!TextUtils.isEmpty(termAuthInfo.getFacebookId())) {
			this.facebookId = termAuthInfo.getFacebookId();
		}
		this.status = status;	
	}
	
	/**
	 * Boxes the int status, so the result is never null.
	 */
	public Integer getStatus() {
		return status;
	}
	
	public String getAndroidId() {
		return androidId;
	}
	
	public String getAppId() {
		return appId;
	}
	
	public String getTermId() {
		return termId;
	}
	
	public String getAuthCode() {
		return authCode;
	}
	
	public String getGoogleId() {
		return googleId;
	}
	
	public String getFacebookId() {
		return facebookId;
	}
	
	@Override
	@SuppressLint("DefaultLocale")
	public String toString() {
		// Every field appears, including authCode, as labelled pairs; the final String.format with
		// "%s" returns the built text unchanged.
		StringBuilder sb = new StringBuilder();
		sb.append("androidId : " + androidId);
		sb.append(", appId :" + appId);
		sb.append(", termId :" + termId);
		sb.append(", authCode :" + authCode);
		sb.append(", googleId :" + googleId);
		sb.append(", facebookId : " + facebookId);
		sb.append(", status :" + status);
		return String.format(Locale.US, "%s", sb.toString());
	}
}
