/*
 * Collects the layout ids for the top, movie, my-page, splash and web-view screens, the version
 * dialog and the push view in one class, each read straight from R.layout.
 */
package com.solrodex.sgp;

/**
 * Exposes the screen layout resource ids as constants.
 */
public final class LayoutIds {
	public static final int TOP_LAYOUT = R.layout.activity_top;
	public static final int activityMovie = R.layout.activity_movie;
	public static final int activityMypage = R.layout.activity_mypage;
	public static final int activitySplash = R.layout.activity_splash;
	public static final int versionDialog = R.layout.dialog_version;
	public static final int webviewActivity = R.layout.activity_webview;
	public static final int sgpLandPushReceive = R.layout.sgp_land_push_receive;
}
