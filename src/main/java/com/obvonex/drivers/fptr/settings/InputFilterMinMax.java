package com.obvonex.drivers.fptr.settings;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only if the field's text as the edit leaves it is empty, parses as an int within
 * min..max, inclusive, or is the start of such an int.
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

	private boolean isStartOfRange(int c) {
		// Digits still to come may bring c into the range: with min 10, "1" leads to 10..19.
		for (long lo = c, hi = c; c > 0 && lo <= Math.max(min, max); lo *= 10, hi = hi * 10 + 9)
			if (hi >= Math.min(min, max))
				return true;
		return false;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		try {
			// The typed text replaces dest's dstart..dend. Example: min 1, max 100, field "10",
			// "5" typed at the end gives 105, which is rejected.
			String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
					+ dest.subSequence(dend, dest.length());
			if (result.isEmpty())
				return null;
			int input = Integer.parseInt(result);
			if (isInRange(min, max, input) || isStartOfRange(input))
				return null;
		} catch (NumberFormatException nfe) {
		}
		// Returning "" drops the typed text; null above keeps it as typed.
		return "";
	}

}
