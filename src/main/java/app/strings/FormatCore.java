package app.strings;

/**
 * The formatting behind {@link StringFormatter#format}: the value is formatted with the format string (as
 * String.format; the plain value when the format is empty), preceded by the prefix text and padded on the left with
 * the pad character to the given size.
 */
final class FormatCore {

    private FormatCore() {
    }

    static String format(String prefix, char padChar, String format, int size, Object value) {
        String text = (format == null || format.length() == 0) ? String.valueOf(value) : String.format(format, value);
        if (prefix != null)
            text = prefix + text;
        StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < size; i++)
            sb.append(padChar);
        return sb.append(text).toString();
    }
}
