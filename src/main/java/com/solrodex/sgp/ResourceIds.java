package com.solrodex.sgp;

/**
 * Exposes the options menu resource id as a constant; the menu file lies under res/layout.
 */
public final class ResourceIds {
	public static final int optionsMenuResId = R.layout.com_solrodex_sgp_loading;
}
