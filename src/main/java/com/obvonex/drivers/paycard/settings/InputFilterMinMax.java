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
          // The existing text and the new characters are joined and parsed as one number, e.g.
          // "25" plus "6" gives 256.
          int input = Integer.parseInt(dest.toString() + source.toString());
          // Returning null keeps the typed text; returning "" drops it.
          if (isInRange(min, max, input))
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
}
