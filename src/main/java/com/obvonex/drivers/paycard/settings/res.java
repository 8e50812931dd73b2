package com.obvonex.drivers.paycard.settings;

import android.content.Context;

/**
 * Resource lookup of the settings kit: the kit has no R of its own, so its layouts, ids and
 * animations are found by name in the app's resource table.
 */
public class res {

	/** Resource id of name of type defType ("layout", "id", "anim"), or 0 when there is none. */
	public static int get(Context ctx, String name, String defType) {
		return ctx.getResources().getIdentifier(name, defType, ctx.getPackageName());
	}
}
