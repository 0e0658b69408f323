/*
 * Holds a term id, auth code, optional Google and Facebook ids, an invitation code, a user type
 * and a status, built either from given values or from a JSON reply. The JSON constructor requires
 * non-empty "termId" and "authCode" strings and reads each optional field only when its key
 * exists. DeviceUser copies values through these getters; unlike DeviceUser, fields that are not
 * provided stay null here.
 */
package com.solrodex.sgp;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TermAuthInfo {
	private String termId = null;
	private String authCode = null;
	private String googleId = null;
	private String facebookId = null;
	private String invitationCode = null;
    private int userType = 0;
    private int status = 0;
    private boolean changed = false;
    /**
     * Public and mutable; reset and the value constructor set it to false, and other code may set
     * it directly.
     */
    public boolean isContinue = false;
    
	private boolean isChanged() {
		return changed;
	}
	private void setChanged(boolean changed) {
		this.changed = changed;
	}
	
	private void reset() {
		termId = null;
		authCode = null;
		googleId = null;
		facebookId = null;
		invitationCode = null;
		userType = 0;
		status = 0;	
		setChanged(false);
		isContinue = false;
	}

	/**
	 * Stores the given values as they are, nulls included, with no validation, unlike the JSON
	 * constructor.
	 */
	public TermAuthInfo(String termId, String authCode, String googleId, String facebookId) {
		reset();
		this.termId = termId;
		this.authCode = authCode;
		this.googleId = googleId;
		this.facebookId = facebookId;
		invitationCode = null;
		setChanged(false);
		isContinue = false;
	}
	
	/**
	 * get throws JSONException for a missing termId or authCode, and a non-string value throws
	 * ClassCastException from the cast. userType and status must be numeric strings: "3" gives 3,
	 * a JSON number fails the String cast, and a non-numeric string throws NumberFormatException.
	 */
	public TermAuthInfo(JSONObject jsonResult) throws JSONException {
		reset();
		termId = (String)jsonResult.get("termId");
		if(TextUtils.isEmpty(termId)) {
			throw new JSONException("termId is null");
		}
		authCode = (String)jsonResult.get("authCode");
		if(TextUtils.isEmpty(authCode)) {
			throw new JSONException("authCode is null");
		}
		// has is also true for an explicit JSON null, whose value is JSONObject.NULL, so the
		// String cast would throw. The Facebook id is read from the key "facebook_id".
		if(jsonResult.has("googleId")) {
			googleId = (String)jsonResult.get("googleId");
		}
		if(jsonResult.has("invitationCode")) {
			invitationCode = (String)jsonResult.get("invitationCode");
		}
		if(jsonResult.has("facebook_id")) {
			facebookId = (String)jsonResult.get("facebook_id");
		}
		if(jsonResult.has("userType")){
			userType = Integer.parseInt((String)jsonResult.get("userType"));
		}
		if(jsonResult.has("status")){
			status =  Integer.parseInt((String)jsonResult.get("status"));
		}
	}
	
	public int getStatus() {
		return status;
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

	public String getTermId() {
		return termId;
	}
	public String getInvitationCode() {
		return invitationCode;
	}

	@Override
	@SuppressLint("DefaultLocale")
	public String toString() {
		// Prints changed through isChanged and labels invitationCode as invitationId; status is
		// not printed.
		StringBuilder sb = new StringBuilder();
		sb.append("termId :" + termId);
		sb.append(", authCode :" + authCode);
		sb.append(", googleId :" + googleId);
		sb.append(", facebookId : " + facebookId);
		sb.append(", invitationId : " + invitationCode);
		sb.append(", mUserType :" + userType);
		sb.append(", isChange :" + isChanged());
		sb.append(",isContinue :" + isContinue);
		return String.format(Locale.US, "%s", sb.toString());
	}
}
