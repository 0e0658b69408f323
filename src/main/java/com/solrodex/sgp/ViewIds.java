/*
 * Gathers the view and menu-item ids that screens and tests look up, each read straight from R.id.
 * The ids cover the top-screen views and the campaign and invitation code area. They also cover
 * the options-menu item ids and the movie, my-page, splash, push and web-view views. Tests tap or
 * pick by these names, for example FACEBOOK_LOGIN_BTN, menuVersion, menuWebHost and versionText.
 */
package com.solrodex.sgp;

/**
 * Exposes the view and menu item resource ids as constants.
 */
public final class ViewIds {
	public static final int FACEBOOK_LAYOUT = R.id.FACEBOOK_LAYOUT;
	public static final int FACEBOOK_LOGIN_BTN = R.id.FACEBOOK_LOGIN_BTN;
	public static final int LOGO_VIEW = R.id.LOGO_VIEW;
	public static final int MOVIE_BTN = R.id.MOVIE_BTN;
	public static final int MYPAGE_BTN = R.id.MYPAGE_BTN;
	public static final int SPLASH_VIEW = R.id.SPLASH_VIEW;
	public static final int TOP_BASE = R.id.TOP_BASE;
	public static final int campaignCodeLabel = R.id.campaignCodeLabel;
	public static final int campaignCodeText = R.id.campaignCodeText;
	public static final int contentContainer = R.id.contentContainer;
	public static final int copyButton = R.id.copyButton;
	public static final int footerLayout = R.id.footerLayout;
	public static final int invitationCodeArea = R.id.invitationCodeArea;
	public static final int invitationCodeLabel = R.id.invitationCodeLabel;
	public static final int invitationCodeText = R.id.invitationCodeText;
	public static final int mainContainer = R.id.mainContainer;
	/**
	 * The menu item ids run from here to menuWebHost. OptionsMenuTest picks some of them through
	 * performIdentifierAction, which succeeds only if the inflated options menu holds an item with
	 * that exact id.
	 */
	public static final int menuAnalyze = R.id.menuAnalyze;
	public static final int menuClose = R.id.menuClose;
	public static final int menuCounter = R.id.menuCounter;
	public static final int menuExit = R.id.menuExit;
	public static final int menuInfo = R.id.menuInfo;
	public static final int menuNoCoins = R.id.menuNoCoins;
	public static final int menuOfferwall = R.id.menuOfferwall;
	public static final int menuProgress = R.id.menuProgress;
	public static final int menuPush = R.id.menuPush;
	public static final int menuSe = R.id.menuSe;
	public static final int menuTop = R.id.menuTop;
	public static final int menuVersion = R.id.menuVersion;
	public static final int menuWebHost = R.id.menuWebHost;
	public static final int movieLayout = R.id.movieLayout;
	public static final int movieVideoView = R.id.movieVideoView;
	public static final int mypageLayout = R.id.mypageLayout;
	public static final int rootLayout = R.id.rootLayout;
	public static final int sgpPushImg = R.id.sgpPushImg;
	public static final int sgpPushReceiveBase = R.id.sgpPushReceiveBase;
	public static final int splashLayout = R.id.splashLayout;
	/**
	 * This id is looked up in the version dialog's custom view. The options menu test expects it
	 * to hold the version and build line.
	 */
	public static final int versionText = R.id.versionText;
	public static final int webView = R.id.webView;
}
