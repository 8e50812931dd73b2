package com.obvonex.drivers.fptr.settings;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only if the field's current text followed by the typed text parses as an int
 * within min..max, inclusive.
 */
public class InputFilterMinMax implements InputFilter {

	private int min, max;

	public InputFilterMinMax(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public InputFilterMinMax(String min, String max) {
		this.min = Integer.parseInt(min);
		this.max = Integer.parseInt(max);
	}

	private boolean isInRange(int a, int b, int c) {
		// Bounds may be given in either order: a=10, b=1 accepts 1..10 just like a=1, b=10.
		return b > a ? c >= a && c <= b : c >= b && c <= a;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		try {
			// Example: min 1, max 100, field "10", typed "5" gives 105, which is rejected.
			int input = Integer.parseInt(dest.toString() + source.toString());
			if (isInRange(min, max, input))
				return null;
		} catch (NumberFormatException nfe) {
		}
		// Returning "" drops the typed text; null above keeps it as typed.
		return "";
	}

}
