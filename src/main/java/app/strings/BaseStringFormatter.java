package app.strings;

/**
 * Parent of the string formatters of this package (StringFormatter); it holds no state.
 */
public abstract class BaseStringFormatter {
}
