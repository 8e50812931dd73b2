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

	private boolean isInRange(int from, int to, int value) {
		// Bounds may be given in either order: from=10, to=1 accepts 1..10 just like from=1, to=10.
		return to > from ? value >= from && value <= to : value >= to && value <= from;
	}

	private boolean isStartOfRange(int value) {
		// Digits still to come may bring value into the range: with min 10, "1" leads to 10..19.
		for (long lo = value, hi = value; value > 0 && lo <= Math.max(min, max); lo *= 10, hi = hi * 10 + 9)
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
