/*
 * Spells a long as English cardinal words by splitting it into groups of three digits from the low
 * end, spelling each group with groupWords and adding the scale name of its position; a negative
 * value gets a "minus" prefix and zero is spelt directly.
 */
package app.banks;

/**
 * English cardinal numbers in words ("one hundred twenty-three"), used by the form scripts' f.numberinwords_en and
 * f.amountinwords_en (for the whole part and for the cents).
 */
public class EnglishNumberWords {

    private static final String[] ONES = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight",
            "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen",
            "nineteen"};
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty",
            "ninety"};
    private static final String[] SCALES = {"", "thousand", "million", "billion", "trillion", "quadrillion",
            "quintillion"};

    public static String toWords(long value) {
        if (value == 0)
            return ONES[0];
        if (value < 0)
            return "minus " + toWords(-value);

        StringBuilder sb = new StringBuilder();
        int scale = 0;
        while (value > 0) {
            // Takes the lowest three digits, and scale counts the groups already done: 1,002,003
            // yields 3, then 2 with "thousand", then 1 with "million". Each group is inserted in
            // front, giving "one million two thousand three".
            int group = (int) (value % 1000);
            // Empty groups are skipped, so 1,000,000 has no "zero thousand" in it.
            if (group > 0) {
                String words = groupWords(group);
                if (scale > 0)
                    words = words + " " + SCALES[scale];
                sb.insert(0, sb.length() > 0 ? words + " " : words);
            }
            value /= 1000;
            scale++;
        }
        return sb.toString();
    }

    /**
     * Handles 0..999: 115 gives "one hundred fifteen" and 42 gives "forty-two", while 0 gives an
     * empty string, which toWords never passes in.
     */
    private static String groupWords(int n) {
        StringBuilder sb = new StringBuilder();
        if (n >= 100) {
            sb.append(ONES[n / 100]).append(" hundred");
            n %= 100;
            if (n > 0)
                sb.append(' ');
        }
        if (n >= 20) {
            sb.append(TENS[n / 10]);
            if (n % 10 > 0)
                sb.append('-').append(ONES[n % 10]);
        } else if (n > 0) {
            sb.append(ONES[n]);
        }
        return sb.toString();
    }
}
