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
   * @param a the a
   * @param b the b
   * @param c the c
   * @return true, if checks if is in range
   */
  private boolean isInRange(int a, int b, int c) {
      // The bounds may be given in either order: (10, 1, 5) is true.
      return b > a ? c >= a && c <= b : c >= b && c <= a;
  }

  /**
   * Проверяем, что дописанные цифры могут привести число в интервал: с min 10 "1" ведёт к 10..19.
   *
   * @param c the c
   * @return true, if c is the start of a number in range
   */
  private boolean isStartOfRange(int c) {
      for (long lo = c, hi = c; c > 0 && lo <= Math.max(min, max); lo *= 10, hi = hi * 10 + 9)
          if (hi >= Math.min(min, max))
              return true;
      return false;
  }
}
