/*
 * Spells numbers in Russian for two kinds of call, chosen by the mode value. MASCULINE or FEMININE
 * spell the plain number. Any other mode treats the value as kopecks: it spells the roubles in
 * words, writes the kopecks as two digits and applies a letter case. number splits the value into
 * groups of three digits, group spells each one, and plural picks the one, few or many form of the
 * rouble, kopeck and scale nouns.
 */
package app.banks;

/**
 * Russian numbers in words, used by the form scripts' f (JsFormatter):
 * <ul>
 * <li>{@code toWords(number, MASCULINE|FEMININE)}: the number with the gender agreement of "один/одна", "два/две"
 * (f.numberinwords_ru);</li>
 * <li>{@code toWords(kopecks, LOWER_CASE|CAPITALIZE_FIRST|UPPER_CASE|CAPITALIZE_WORDS)}: a sum in roubles and kopecks
 * ("сто двадцать три рубля 45 копеек") with that letter case (f.sumprop / f.amountinwords_ru).</li>
 * </ul>
 * The two sets of constants have different values, so the second argument says which of the two is meant.
 */
public class RussianNumberWords {

    public static final int LOWER_CASE = 0;
    public static final int CAPITALIZE_FIRST = 1;
    public static final int UPPER_CASE = 2;
    public static final int CAPITALIZE_WORDS = 3;
    public static final int MASCULINE = 10;
    public static final int FEMININE = 11;

    private static final String[] UNITS_M = {"", "один", "два", "три", "четыре", "пять", "шесть", "семь", "восемь",
            "девять", "десять", "одиннадцать", "двенадцать", "тринадцать", "четырнадцать", "пятнадцать",
            "шестнадцать", "семнадцать", "восемнадцать", "девятнадцать"};
    private static final String[] TENS = {"", "", "двадцать", "тридцать", "сорок", "пятьдесят", "шестьдесят",
            "семьдесят", "восемьдесят", "девяносто"};
    private static final String[] HUNDREDS = {"", "сто", "двести", "триста", "четыреста", "пятьсот", "шестьсот",
            "семьсот", "восемьсот", "девятьсот"};
    private static final String[][] SCALES = {
            {"тысяча", "тысячи", "тысяч"},
            {"миллион", "миллиона", "миллионов"},
            {"миллиард", "миллиарда", "миллиардов"},
            {"триллион", "триллиона", "триллионов"},
            {"квадриллион", "квадриллиона", "квадриллионов"},
            {"квинтиллион", "квинтиллиона", "квинтиллионов"}};
    private static final String[] ROUBLES = {"рубль", "рубля", "рублей"};
    private static final String[] KOPECKS = {"копейка", "копейки", "копеек"};

    /**
     * Any mode other than the two genders, unknown ones included, takes the money route, and
     * applyCase returns the text unchanged for modes it does not list.
     */
    public static String toWords(long value, int mode) {
        if (mode == MASCULINE || mode == FEMININE)
            return number(value, mode == FEMININE);

        boolean negative = value < 0;
        long abs = Math.abs(value);
        // The value is in kopecks: 12345 gives 123 roubles and 45 kopecks, and the sign comes from
        // the original value.
        long roubles = abs / 100;
        int kopecks = (int) (abs % 100);
        // For 12345 this gives "сто двадцать три рубля 45 копеек". Kopecks stay as digits, padded
        // so that 5 shows as "05", and roubles are spelt masculine ("один рубль").
        String text = (negative ? "минус " : "") + number(roubles, false) + " " + plural(roubles, ROUBLES) + " "
                + (kopecks < 10 ? "0" : "") + kopecks + " " + plural(kopecks, KOPECKS);
        return applyCase(text, mode);
    }

    private static String number(long value, boolean feminine) {
        if (value == 0)
            return "ноль";
        if (value < 0)
            return "минус " + number(-value, feminine);

        StringBuilder sb = new StringBuilder();
        int scale = 0;
        while (value > 0) {
            int group = (int) (value % 1000);
            if (group > 0) {
                // thousands are feminine ("одна тысяча", "две тысячи"), the larger scales masculine
                String words = group(group, scale == 0 ? feminine : scale == 1);
                if (scale > 0)
                    words = words + " " + plural(group, SCALES[scale - 1]);
                sb.insert(0, sb.length() > 0 ? words + " " : words);
            }
            value /= 1000;
            scale++;
        }
        return sb.toString();
    }

    private static String group(int n, boolean feminine) {
        // HUNDREDS[0] is empty and append drops empty words, so 12 gives "двенадцать" with no
        // leading space, and 512 gives "пятьсот двенадцать".
        StringBuilder sb = new StringBuilder(HUNDREDS[n / 100]);
        n %= 100;
        if (n >= 20) {
            append(sb, TENS[n / 10]);
            n %= 10;
        }
        if (n > 0) {
            String unit = UNITS_M[n];
            if (feminine && n == 1)
                unit = "одна";
            else if (feminine && n == 2)
                unit = "две";
            append(sb, unit);
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String word) {
        if (word.length() == 0)
            return;
        if (sb.length() > 0)
            sb.append(' ');
        sb.append(word);
    }

    /** forms: one (1, 21), few (2-4, 22-24), many (0, 5-20, 25...). */
    private static String plural(long n, String[] forms) {
        long n100 = n % 100;
        long n10 = n % 10;
        // 11..14 take the many form before the last digit is checked, so 111 is "рублей" even
        // though it ends in 1, while 121 is "рубль".
        if (n100 >= 11 && n100 <= 14)
            return forms[2];
        if (n10 == 1)
            return forms[0];
        if (n10 >= 2 && n10 <= 4)
            return forms[1];
        return forms[2];
    }

    private static String applyCase(String text, int mode) {
        switch (mode) {
            case CAPITALIZE_FIRST:
                return text.substring(0, 1).toUpperCase() + text.substring(1);
            case UPPER_CASE:
                return text.toUpperCase();
            case CAPITALIZE_WORDS:
                StringBuilder sb = new StringBuilder();
                // Each space-separated word gets its first letter upper-cased, and the words are
                // rejoined with single spaces.
                for (String w : text.split(" ")) {
                    if (sb.length() > 0)
                        sb.append(' ');
                    sb.append(w.substring(0, 1).toUpperCase()).append(w.substring(1));
                }
                return sb.toString();
            default:
                return text;
        }
    }
}
