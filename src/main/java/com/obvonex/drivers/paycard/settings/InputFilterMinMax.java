package com.obvonex.drivers.paycard.settings;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * The Class InputFilterMinMax.
 */
public class InputFilterMinMax implements InputFilter {
  
  /** Минимальное значение. */
  private int min;
  
  /** Максимальное значение. */
  private int max;

  /**
   * конструктор.
   *
   * @param min the min
   * @param max the max
   */
  public InputFilterMinMax(int min, int max) {
      this.min = min;
      this.max = max;
  }

  /**
   * конструктор.
   *
   * @param min the min
   * @param max the max
   */
  public InputFilterMinMax(String min, String max) {
      this.min = Integer.parseInt(min);
      this.max = Integer.parseInt(max);
  }

  /* (non-Javadoc)
   * @see android.text.InputFilter#filter(java.lang.CharSequence, int, int, android.text.Spanned, int, int)
   */
  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      try {
          // The new characters replace dest's dstart..dend and the result is parsed as one number,
          // e.g. "25" with "6" typed at the end gives 256.
          String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                  + dest.subSequence(dend, dest.length());
          // Returning null keeps the typed text; returning "" drops it. An emptied field is kept.
          if (result.isEmpty())
              return null;
          int input = Integer.parseInt(result);
          if (isInRange(min, max, input) || isStartOfRange(input))
              return null;
      } catch (NumberFormatException nfe) { }
      return "";
  }

  /**
   * Проверяем число в интервале.
   *
   * @param from one bound
   * @param to the other bound
   * @param value the number checked
   * @return true, if checks if is in range
   */
  private boolean isInRange(int from, int to, int value) {
      // The bounds may be given in either order: (10, 1, 5) is true.
      return to > from ? value >= from && value <= to : value >= to && value <= from;
  }

  /**
   * Проверяем, что дописанные цифры могут привести число в интервал: с min 10 "1" ведёт к 10..19.
   *
   * @param value the number typed so far
   * @return true, if value is the start of a number in range
   */
  private boolean isStartOfRange(int value) {
      for (long lo = value, hi = value; value > 0 && lo <= Math.max(min, max); lo *= 10, hi = hi * 10 + 9)
          if (hi >= Math.min(min, max))
              return true;
      return false;
  }
}
