package com.solrodex.sgp;

/**
 * Exposes the loading layout resource id as a constant.
 */
public final class ResourceIds {
	public static final int layoutResId = R.layout.com_solrodex_sgp_loading;
}
