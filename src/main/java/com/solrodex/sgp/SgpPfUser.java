/*
 * Holds one user's authentication data (term id, auth code, optional Google, Facebook and
 * invitation values) plus two flags, and carries it between Android components as a Parcelable.
 * Instances come from the field constructors, from a JSON object that must hold a non-empty termId
 * and authCode, or from a Parcel through CREATOR. writeToParcel and the Parcel constructor must
 * handle the same seven values in the same order, because Parcel data carries no field names.
 */
package com.solrodex.sgp;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 認証に必要な ユーザーデータ 一式を保持する。
 */
public class SgpPfUser implements Parcelable {
	private static final String TAG = SgpPfUser.class.getSimpleName();
	private String termId = null;
	private String authCode = null;
	private String googleId = null;
	private String facebookId = null;
	// 紹介コード
	private String invitationCode = null;
	/**
	 * No public setter exists. Every constructor leaves this false except the Parcel one, which
	 * restores whatever value was written.
	 */
	private boolean change = false;
	public boolean isContinue = false;

	private void setChange(final boolean b) {
		this.change = b;
	}

	private boolean isChange() {
		return this.change;
	}

	/**
	 * parcelable
	 */
	public static final Parcelable.Creator<SgpPfUser> CREATOR = new Parcelable.Creator<SgpPfUser>() {
		@Override
		public SgpPfUser[] newArray(final int size) {
			return createArray(size);
		}

		@Override
		public SgpPfUser createFromParcel(final Parcel p) {
			return parseParcel(p);
		}

		public SgpPfUser parseParcel(final Parcel p) {
			return new SgpPfUser(p);
		}

		public SgpPfUser[] createArray(final int size) {
			return new SgpPfUser[size];
		}
	};

	/**
	 * Reads five strings, then two ints, in exactly the order writeToParcel wrote them. Any int
	 * other than 1 becomes false, and reordering either side shifts every later field.
	 */
	private SgpPfUser(final Parcel p) {
		this.termId = p.readString();
		this.authCode = p.readString();
		this.googleId = p.readString();
		this.facebookId = p.readString();
		this.invitationCode = p.readString();
		this.setChange(p.readInt() == 1);
		this.isContinue = p.readInt() == 1;
	}

	public SgpPfUser(final String termId, final String authCode, final String googleId, final String facebookId) {
		this.resetFields();
		this.termId = termId;
		this.authCode = authCode;
		this.googleId = googleId;
		this.facebookId = facebookId;
		this.invitationCode = null;
		this.setChange(false);
		this.isContinue = false;
	}

	public SgpPfUser(final String termId, final String authCode, final String googleId, final String facebookId, final boolean pIsContinue) {
		this.resetFields();
		this.termId = termId;
		this.authCode = authCode;
		this.googleId = googleId;
		this.facebookId = facebookId;
		this.invitationCode = null;
		this.setChange(false);
		this.isContinue = pIsContinue;
	}

	/**
	 * json.get throws JSONException when termId or authCode is absent, and an empty value is
	 * rejected below. The optional keys are read only when present, so a missing one stays null
	 * from resetFields.
	 */
	public SgpPfUser(final JSONObject json) throws JSONException {
		this.resetFields();
		this.termId = (String) json.get("termId");
		if (TextUtils.isEmpty(this.termId)) {
			throw new JSONException("termId is null");
		}
		this.authCode = (String) json.get("authCode");
		if (TextUtils.isEmpty(this.authCode)) {
			throw new JSONException("authCode is null");
		}
		if (json.has("googleId")) {
			this.googleId = (String) json.get("googleId");
		}
		if (json.has("invitationCode")) {
			this.invitationCode = (String) json.get("invitationCode");
		}
		// The Facebook id is read from the key "facebook_id", not from a camel-case key like the
		// others.
		if (json.has("facebook_id")) {
			this.facebookId = (String) json.get("facebook_id");
		}
	}

	/**
	 * Every constructor calls this first, so any field it does not set starts as null or false.
	 */
	private void resetFields() {
		this.termId = null;
		this.authCode = null;
		this.googleId = null;
		this.facebookId = null;
		this.invitationCode = null;
		this.setChange(false);
		this.isContinue = false;
	}

	public String getTermId() {
		return this.termId;
	}

	public String getAuthCode() {
		return this.authCode;
	}

	public String getGoogleId() {
		return this.googleId;
	}

	public String getFacebookId() {
		return this.facebookId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getInvitationCode() {
		return this.invitationCode;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		// The "%s" format only passes through the concatenated text built below.
		return String.format(
									Locale.US,
									"%s",
									"termId :" + this.termId
											+ ", authCode :" + this.authCode
											+ ", googleId :" + this.googleId
											+ ", facebookId : " + this.facebookId
											+ ", invitationId : " + this.invitationCode
											+ ", isChange :" + this.isChange()
											+ ",isContinue :" + this.isContinue
									);
	}

	/**
	 * Booleans are stored as 1 or 0 ints, in the order the private Parcel constructor reads them
	 * back.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(this.termId);
		dest.writeString(this.authCode);
		dest.writeString(this.googleId);
		dest.writeString(this.facebookId);
		dest.writeString(this.invitationCode);
		dest.writeInt((this.isChange()) ? 1 : 0);
		dest.writeInt((this.isContinue) ? 1 : 0);
	}
}
