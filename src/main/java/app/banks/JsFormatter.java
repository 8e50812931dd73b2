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
        long vWhole = Math.round(value * 100.0d);
        long vMain = vWhole / 100;
        long vTuyn = (int) (vWhole % 100);
        String vs1 = FrenchNumberWords.toWords(vMain);

        if (!currency.contains("$"))
        {
            vs1 = vs1+ " ";

        } else {
            vs1 = currency + vs1;
            currency = "";
        }

        return vs1 + currency + " et " +  FrenchNumberWords.toWords(vTuyn) + " " + tiyn;
    }



    @JavascriptInterface
    public String amountinwords_en(double value, String currency, String tiyn)
    {
        long vWhole = Math.round(value * 100.0d);
        long vMain = vWhole / 100;
        long vTuyn = (int) (vWhole % 100);
        String vs1 = EnglishNumberWords.toWords(vMain);

        if (!currency.contains("$"))
        {
            vs1 = vs1+ " ";

        } else {
            vs1 = currency + vs1;
            currency = "";
        }

        return vs1 + currency + " and " +  EnglishNumberWords.toWords(vTuyn) + " " + tiyn;
    }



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
    public String dateinwords_ru(String s1)
    {
        SimpleDateFormat fsql = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date d = fsql.parse(s1);
            String[] smon = new String[] {"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря"};
            int mm = d.getMonth();
            int dm = d.getDate();
            int dy = d.getYear();

            Calendar cal = Calendar.getInstance();
            cal.setTime(d);

            dm = cal.get(Calendar.DAY_OF_MONTH);
            mm   = cal.get(Calendar.MONTH);
            dy   = cal.get(Calendar.YEAR);

            mm = (mm>11) ? 11 : mm;

            return String.valueOf(dm) + " " + smon[mm] + " " + String.valueOf(dy) + " г.";
        } catch (ParseException e)
        {
            e.printStackTrace();;
        }

        return s1;
    }

    @JavascriptInterface
    public String dateinwords(String s1)
    {
        return DateAndRoundingUtils.formatDateLocal(s1);
    }

    @JavascriptInterface
    public String dateDMY(String s1)
    {
        return DateAndRoundingUtils.formatDateDotted(s1);
    }

    @JavascriptInterface
    public String replace(String s, String s1, String s2)
    {
        return s.replace(s1, s2);
    }


    @JavascriptInterface
    public String datetemplate(String s, String fmt)
    {
        return DateAndRoundingUtils.formatDateWithPattern(s, fmt);
    }

    @JavascriptInterface
    public double timeparse(String s1)
    {
        return DateAndRoundingUtils.parseDateTimeMillis(s1);
    }


    @JavascriptInterface
    public String now()
    {
        SimpleDateFormat fs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar val = Calendar.getInstance();

        Date d = val.getTime();

        if (d == null)
            return "";

        return fs.format(d);
    }

    @JavascriptInterface
    public String time()
    {
        SimpleDateFormat fs = new SimpleDateFormat("HH:mm:ss");
        Calendar val = Calendar.getInstance();

        Date d = val.getTime();

        if (d == null)
            return "";

        return fs.format(d);
    }


    @JavascriptInterface
    public String escapexml(String s1)
    {
        return TextUtils.htmlEncode(s1);
    }

    @JavascriptInterface
    public double dateparse(String s1)
    {
        return DateAndRoundingUtils.parseDateMillis(s1);
    }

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
    public String datestr(String s1)
    {
        return DateAndRoundingUtils.formatDateDefault(s1);
    }


    @JavascriptInterface
    public String sum(double value)
    {
        return String.format(Locale.getDefault(),"%,4.2f", value);
    }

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
        long l = Math.round(value*100.0d);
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

        return RussianNumberWords.toWords(l, format);
    }

    @JavascriptInterface
    public double round(double value, int scale)
    {
        return DateAndRoundingUtils.roundHalfUp(value, scale);
    }

    @JavascriptInterface
    public String today(int Delta)
    {
        return DateAndRoundingUtils.getDateAfterDays(Delta);
    }


    @JavascriptInterface
    public double str2num(String s)
    {
        double result = 0;

        try {
            if (s.equals("")) return 0;
            result = Double.valueOf(s);
        } catch (NumberFormatException e) {
            System.out.println(e.getMessage());
            result = 0;
        }
        return result;
    }
}
