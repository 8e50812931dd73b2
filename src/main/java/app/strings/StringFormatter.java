package app.strings;

/**
 * Entry point for string formatting; the work is done by {@link FormatCore}.
 */
public final class StringFormatter extends BaseStringFormatter {

    /**
     * Passes every argument through unchanged; FormatCore does all the formatting.
     */
    public static String format(String prefix, char padChar, String format, int size, Object value) {
        return FormatCore.format(prefix, padChar, format, size, value);
    }
}
