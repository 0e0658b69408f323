/*
 * Gathers the string resource ids the app shows or uses as keys. These cover error messages for
 * server statuses and billing setup, and dialog texts for reload, delete, exit, version and
 * waiting. They also include the notification channel's id and name. Each constant reads its value
 * straight from R.string, so renaming a resource fails compilation here.
 */
package com.solrodex.sgp;

/**
 * Exposes the message resource ids as constants.
 */
public final class StringIds {
	public static final int BILLING_SETUP_ERROR = R.string.BILLING_SETUP_ERROR;
	public static final int CHANGE_MESSAGE = R.string.CHANGE_MESSAGE;
	public static final int CHANGE_TITLE = R.string.CHANGE_TITLE;
	public static final int ERROR_404 = R.string.ERROR_404;
	public static final int ERROR_432 = R.string.ERROR_432;
	public static final int ERROR_433 = R.string.ERROR_433;
	public static final int ERROR_434 = R.string.ERROR_434;
	public static final int ERROR_UNKNOWN = R.string.ERROR_UNKNOWN;
	public static final int GENERAL_ERROR = R.string.GENERAL_ERROR;
	public static final int NETWORK_ERROR = R.string.NETWORK_ERROR;
	/**
	 * This is the same resource as notificationChannelId further down, so both names give the one
	 * channel id.
	 */
	public static final int NOTIFICATION_CHANNEL_ID = R.string.notificationChannelId;
	public static final int NOT_SD_MESSAGE = R.string.NOT_SD_MESSAGE;
	public static final int PLAY_LIMIT_MESSAGE = R.string.PLAY_LIMIT_MESSAGE;
	public static final int PLAY_STOP_MESSAGE = R.string.PLAY_STOP_MESSAGE;
	/**
	 * This is the same resource as retry at the end of the class, so both names resolve to one
	 * string.
	 */
	public static final int RETRY = R.string.retry;
	public static final int confirmDelete = R.string.confirmDelete;
	public static final int confirmExit = R.string.confirmExit;
	public static final int connectionError = R.string.connectionError;
	public static final int continueWaiting = R.string.continueWaiting;
	public static final int copiedMessage = R.string.copiedMessage;
	public static final int deleteError = R.string.deleteError;
	public static final int deviceUserErrorMessage = R.string.deviceUserErrorMessage;
	public static final int heartbeatTimeout = R.string.heartbeatTimeout;
	public static final int initErrorMessage = R.string.initErrorMessage;
	public static final int menuDelete = R.string.menuDelete;
	public static final int newVersionMessage = R.string.newVersionMessage;
	public static final int notificationChannelId = R.string.notificationChannelId;
	public static final int notificationChannelName = R.string.notificationChannelName;
	public static final int reload = R.string.reload;
	public static final int reloadDialogMessage = R.string.reloadDialogMessage;
	/**
	 * This reuses the reload string rather than a string of its own, so this constant and reload
	 * yield the same text.
	 */
	public static final int reloadDialogPositive = R.string.reload;
	public static final int retry = R.string.retry;
}
