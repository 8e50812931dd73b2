/*
 * Gives WebView scripts stateless formatting helpers: numbers and money amounts in English, French
 * and Russian words, dates in words or patterns, current time stamps, and small number and text
 * conversions. Most methods wrap the NumberWords classes or DateAndRoundingUtils. Money amounts
 * are first rounded to whole hundredths, so binary fractions do not lose a cent before being
 * split.
 */
package app.banks;

import android.webkit.JavascriptInterface;

import android.text.TextUtils;

import com.teltaria.vvsorders.DateAndRoundingUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class JsFormatter {

    @JavascriptInterface
    public String numberinwords_en(long value)
    {
        return EnglishNumberWords.toWords(value);
    }

    @JavascriptInterface
    public String numberinwords_fr(long value)
    {
        return FrenchNumberWords.toWords(value);
    }



    @JavascriptInterface
    public String amountinwords_fr(double value, String currency, String tiyn)
    {
        // 0.29 * 100 is 28.999999999999996 as a double; rounding gives 29 where a cast would give
        // 28. Then 123450 for 1234.5 splits into whole 1234 and fraction 50; a negative amount
        // gives negative parts, -1.25 giving -1 and -25.
        long inHundredths = Math.round(value * 100.0d);
        long whole = inHundredths / 100;
        long fraction = inHundredths % 100;
        String words = FrenchNumberWords.toWords(whole);

        // A currency containing "$" goes before the words with no space and is then emptied; any
        // other currency follows the words after one space. So "$" yields "$" + words(whole) + "
        // et " + words(fraction) + " " + tiyn.
        if (!currency.contains("$"))
        {
            words = words+ " ";

        } else {
            words = currency + words;
            currency = "";
        }

        return words + currency + " et " +  FrenchNumberWords.toWords(fraction) + " " + tiyn;
    }



    /**
     * Same steps as amountinwords_fr, joined with "and" and spelled by EnglishNumberWords.
     */
    @JavascriptInterface
    public String amountinwords_en(double value, String currency, String tiyn)
    {
        long inHundredths = Math.round(value * 100.0d);
        long whole = inHundredths / 100;
        long fraction = inHundredths % 100;
        String words = EnglishNumberWords.toWords(whole);

        if (!currency.contains("$"))
        {
            words = words+ " ";

        } else {
            words = currency + words;
            currency = "";
        }

        return words + currency + " and " +  EnglishNumberWords.toWords(fraction) + " " + tiyn;
    }



    /**
     * fem selects the feminine rather than the masculine form.
     */
    @JavascriptInterface
    public String numberinwords_ru(long value, boolean fem)
    {
        return RussianNumberWords.toWords(value, fem ? RussianNumberWords.FEMININE : RussianNumberWords.MASCULINE);
    }


    @JavascriptInterface
    public String amountinwords_ru(double value, int numFormat)
    {
        return sumprop(value, numFormat);
    }

    @JavascriptInterface
    public String fmt(double value)
    {
        return DateAndRoundingUtils.formatNumber(value);
    }


    @SuppressWarnings("ConstantConditions")
    @JavascriptInterface
    public String dateinwords_ru(String date)
    {
        // Parses yyyy-MM-dd leniently in the default time zone, so a month of 13 rolls into
        // January of the next year instead of failing; text that cannot be parsed comes back
        // unchanged. The result is day, month name from the table, year and "г.".
        SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date d = sqlFormat.parse(date);
            String[] monthNames = new String[] {"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря"};
            int month = d.getMonth();
            int day = d.getDate();
            int year = d.getYear();

            Calendar cal = Calendar.getInstance();
            cal.setTime(d);

            day = cal.get(Calendar.DAY_OF_MONTH);
            month   = cal.get(Calendar.MONTH);
            year   = cal.get(Calendar.YEAR);

            month = (month>11) ? 11 : month;

            return String.valueOf(day) + " " + monthNames[month] + " " + String.valueOf(year) + " г.";
        } catch (ParseException e)
        {
            e.printStackTrace();;
        }

        return date;
    }

    @JavascriptInterface
    public String dateinwords(String date)
    {
        return DateAndRoundingUtils.formatDateLocal(date);
    }

    @JavascriptInterface
    public String dateDMY(String date)
    {
        return DateAndRoundingUtils.formatDateDotted(date);
    }

    /**
     * Replaces every literal occurrence; target is not a regular expression.
     */
    @JavascriptInterface
    public String replace(String text, String target, String replacement)
    {
        return text.replace(target, replacement);
    }


    @JavascriptInterface
    public String datetemplate(String date, String fmt)
    {
        return DateAndRoundingUtils.formatDateWithPattern(date, fmt);
    }

    @JavascriptInterface
    public double timeparse(String dateTime)
    {
        return DateAndRoundingUtils.parseDateTimeMillis(dateTime);
    }


    @JavascriptInterface
    public String now()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();

        Date d = calendar.getTime();

        if (d == null)
            return "";

        return dateFormat.format(d);
    }

    @JavascriptInterface
    public String time()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        Calendar calendar = Calendar.getInstance();

        Date d = calendar.getTime();

        if (d == null)
            return "";

        return dateFormat.format(d);
    }


    /**
     * TextUtils.htmlEncode escapes <, >, &, ' and ", which are also the XML special characters.
     */
    @JavascriptInterface
    public String escapexml(String text)
    {
        return TextUtils.htmlEncode(text);
    }

    @JavascriptInterface
    public double dateparse(String date)
    {
        return DateAndRoundingUtils.parseDateMillis(date);
    }

    /**
     * Rounds toward zero: 2.7 gives 2.0 and -2.7 gives -2.0.
     */
    @JavascriptInterface
    public double trunc(double in)
    {
        if (in >= 0) {
            return Math.floor(in);
        } else {
            return -Math.floor(-in);
        }
    }

    @JavascriptInterface
    public String datestr(String date)
    {
        return DateAndRoundingUtils.formatDateDefault(date);
    }


    /**
     * Two decimals with the default locale's grouping; in an English locale 1234.5 gives
     * "1,234.50".
     */
    @JavascriptInterface
    public String sum(double value)
    {
        return String.format(Locale.getDefault(),"%,4.2f", value);
    }

    /**
     * Zero gives an empty string and whole values drop the fraction (3.0 gives "3"); others and
     * values outside int range use Double's text, so 2.5 gives "2.5" and 1e10 gives "1.0E10".
     */
    @JavascriptInterface
    public String qty2str(double value)
    {
        if (value==0)
            return "";

        if ((int) value == value)
            return String.valueOf((int) value);
        else
            return String.valueOf(value);
    }

    @JavascriptInterface
    public String sumprop(double value, int numFormat)
    {
        // The amount goes to RussianNumberWords as whole kopecks (15.5 becomes 1550); numFormat 1,
        // 2 and 3 choose capitalize-first, upper-case and capitalize-words, any other value lower
        // case.
        long kopecks = Math.round(value*100.0d);
        int format = numFormat;
        switch (format) {
            case 1 :
                format = RussianNumberWords.CAPITALIZE_FIRST;
                break;
            case 2 :
                format = RussianNumberWords.UPPER_CASE;
                break;
            case 3 :
                format = RussianNumberWords.CAPITALIZE_WORDS;
                break;
            default:
                format = RussianNumberWords.LOWER_CASE;
        }

        return RussianNumberWords.toWords(kopecks, format);
    }

    @JavascriptInterface
    public double round(double value, int scale)
    {
        return DateAndRoundingUtils.roundHalfUp(value, scale);
    }

    @JavascriptInterface
    public String today(int days)
    {
        return DateAndRoundingUtils.getDateAfterDays(days);
    }


    /**
     * Empty or unparseable text gives 0; parseDouble trims spaces and accepts forms like "1e3",
     * but a comma decimal such as "1,5" gives 0.
     */
    @JavascriptInterface
    public double str2num(String s)
    {
        double result = 0;

        try {
            if (s.equals("")) return 0;
            result = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            System.out.println(e.getMessage());
            result = 0;
        }
        return result;
    }
}
