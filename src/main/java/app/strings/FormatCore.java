package app.strings;

/**
 * The formatting behind {@link StringFormatter#format}: the value is formatted with the format string (as
 * String.format; the plain value when the format is empty), preceded by the taglets text and padded on the left with
 * the places character to the given size.
 */
final class FormatCore {

    private FormatCore() {
    }

    static String format(String taglets, char places, String format, int size, Object value) {
        String text = (format == null || format.length() == 0) ? String.valueOf(value) : String.format(format, value);
        if (taglets != null)
            text = taglets + text;
        StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < size; i++)
            sb.append(places);
        return sb.append(text).toString();
    }
}
