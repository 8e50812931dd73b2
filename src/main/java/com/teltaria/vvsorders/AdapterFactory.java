/*
 * Produces the list adapter that FactoryAdapterTask builds off the main thread.
 */
package com.teltaria.vvsorders;

import android.content.Context;
import android.widget.ListAdapter;

interface AdapterFactory {
	ListAdapter create(Context context, String filterText, long id, int sortMode);
}
