/*
 * Spells a long in French words. Billions (10^12), milliards and millions are peeled off by
 * division, and each count is spelt recursively, with a plural s above one. The thousands and the
 * last group below 1000 are spelt through below1000 and below100, and append joins the parts with
 * single spaces. Only the final group is spelt with last set, so the plural endings of cents and
 * quatre-vingts appear only at the very end of the number.
 */
package app.banks;

/**
 * French cardinal numbers in words ("quatre-vingt-dix-sept", "deux cents", "vingt et un mille"), used by the form
 * scripts' f.numberinwords_fr and f.amountinwords_fr.
 */
public class FrenchNumberWords {

    private static final String[] UNITS = {"zéro", "un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit",
            "neuf", "dix", "onze", "douze", "treize", "quatorze", "quinze", "seize", "dix-sept", "dix-huit",
            "dix-neuf"};
    private static final String[] TENS = {"", "", "vingt", "trente", "quarante", "cinquante", "soixante",
            "soixante", "quatre-vingt", "quatre-vingt"};

    public static String toWords(long value) {
        if (value == 0)
            return UNITS[0];
        if (value < 0)
            return "moins " + toWords(-value);

        StringBuilder sb = new StringBuilder();
        long[] scales = {1000000000000L, 1000000000L, 1000000L};
        String[] names = {"billion", "milliard", "million"};
        for (int i = 0; i < scales.length; i++) {
            long count = value / scales[i];
            if (count > 0) {
                append(sb, toWords(count) + " " + names[i] + (count > 1 ? "s" : ""));
                value %= scales[i];
            }
        }
        int thousands = (int) (value / 1000);
        if (thousands > 0) {
            // Exactly one thousand is "mille" with no "un". 200000 gives "deux cent mille" because
            // last is false here, and mille itself never takes an s.
            append(sb, thousands == 1 ? "mille" : below1000(thousands, false) + " mille");
            value %= 1000;
        }
        if (value > 0)
            append(sb, below1000((int) value, true));
        return sb.toString();
    }

    private static void append(StringBuilder sb, String words) {
        if (sb.length() > 0)
            sb.append(' ');
        sb.append(words);
    }

    /** 1..999; "cents" and "quatre-vingts" take the plural s only at the end of the number. */
    private static String below1000(int n, boolean last) {
        StringBuilder sb = new StringBuilder();
        int hundreds = n / 100;
        int rest = n % 100;
        if (hundreds > 0) {
            if (hundreds > 1)
                sb.append(UNITS[hundreds]).append(' ');
            sb.append("cent");
            // 200 on its own gives "deux cents", but 201, or a hundreds count inside a thousands
            // group, gives "deux cent".
            if (hundreds > 1 && rest == 0 && last)
                sb.append('s');
        }
        if (rest > 0) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(below100(rest, last));
        }
        return sb.toString();
    }

    private static String below100(int n, boolean last) {
        if (n < 20)
            return UNITS[n];
        int tens = n / 10;
        int unit = n % 10;
        String base = TENS[tens];
        // The seventies and nineties reuse soixante and quatre-vingt with 10..19 added: 77 gives
        // "soixante-dix-sept", 91 gives "quatre-vingt-onze", and 71 is the special "soixante et
        // onze".
        if (tens == 7 || tens == 9) {
            unit += 10;
            if (tens == 7 && unit == 11)
                return base + " et onze";
            return base + "-" + UNITS[unit];
        }
        if (unit == 0)
            return tens == 8 && last ? base + "s" : base;
        // 21 gives "vingt et un", but 81 gives "quatre-vingt-un".
        if (unit == 1 && tens != 8)
            return base + " et un";
        return base + "-" + UNITS[unit];
    }
}
