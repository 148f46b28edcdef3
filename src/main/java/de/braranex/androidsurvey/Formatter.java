/*
 * Static helpers turn nullable strings, epoch-millisecond timestamps, weights, odometer readings
 * and currency amounts into display text, and parse currency text back into a float. Overloads
 * that take a boxed value map null to zero and pass it to the primitive overload. Many date and
 * time paths end in formatTimeTextView(DateFormat, long, String), which treats Long.MIN_VALUE as
 * "no value" and otherwise formats through the given or locale-derived DateFormat. The overloads
 * differ in their sentinel: some return the default text only for Long.MIN_VALUE, others for any
 * value at or below zero.
 */
package de.braranex.androidsurvey;

import android.content.Context;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;

public class Formatter {

    /**
     * Null becomes the empty string; any other value, including "", is returned unchanged.
     */
    public static String formatString(String str) {
        if ( str == null ) return "";
        else return str;
    }

    /**
     * Null parts appear as empty text, so (null, "B") gives " / B".
     */
    public static String formatHeading(String component1, String component2) {
        return formatString( component1 ) + " / " + formatString( component2 );
    }
    public static String formatHeading(String component1, String component2, String component3) {
        return formatString( component1 ) + " / " + formatString( component2 ) + " / " + formatString( component3 );
    }



    /**
     * A null timestamp becomes 0, which is not the Long.MIN_VALUE sentinel, so it is formatted as
     * the epoch instant rather than shown as "-".
     */
    public static String formatTimeTextView(DateFormat format, Long milliseconds) {
        long actMilliseconds;
        if ( milliseconds == null )  actMilliseconds = 0;
        else actMilliseconds = milliseconds;
        return formatTimeTextView( format, actMilliseconds );
    }
    /**
     * Only Long.MIN_VALUE selects defaultString; zero and negative times are formatted as real
     * instants.
     */
    public static String formatTimeTextView(DateFormat format, long milliseconds, String defaultString ) {
        if ( milliseconds == Long.MIN_VALUE ){
            return defaultString;
        }
        else {
            Date date = new Date(milliseconds);
            return format.format(date);
        }
    }

    /**
     * Fixes the default text to "-".
     */
    @Deprecated
    public static String formatTimeTextView(DateFormat format, long milliseconds) {

        return formatTimeTextView(format, milliseconds, "-");
    }

    /**
     * Null becomes 0 and goes through the two-argument overload, which delegates to
     * formatTimeTextView, so 0 is formatted rather than replaced by "-".
     */
    public static String formatDateTextView(DateFormat format, Long milliseconds) {
        long actMilliseconds;
        if ( milliseconds == null )  actMilliseconds = 0;
        else actMilliseconds = milliseconds;
        return formatDateTextView( format, actMilliseconds );
    }

    /**
     * Any value at or below zero, including 0 and Long.MIN_VALUE, selects defaultString, unlike
     * the time overload.
     */
    public static String formatDateTextView(DateFormat format, long milliseconds, String defaultString) {
        if (milliseconds <= 0) {
            return defaultString;
        } else {
            Date date = new Date(milliseconds);
            return format.format(date);
        }
    }

    /**
     * Delegates to the time overload, not the three-argument date overload, so only Long.MIN_VALUE
     * yields "-" and 0 is formatted.
     */
    public static String formatDateTextView(DateFormat format, long milliseconds){

        return formatTimeTextView(format, milliseconds, "-");
    }

    @Deprecated
    public static String formatDateTextView(Context context, long milliseconds) {
        return formatTimeTextView(android.text.format.DateFormat.getDateFormat(context), milliseconds, "-");
    }

    /**
     * Uses the date format from the context's locale settings; a null format falls back to
     * noTimeString, and Long.MIN_VALUE does too through the delegate.
     */
    public static String formatDateTextView(Context context, long milliseconds, String noTimeString) {
        DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        if ( format == null ) return noTimeString;
        else return formatTimeTextView(format, milliseconds, noTimeString);
    }


    @Deprecated
    public static String formatTimeTextView(Context context, long milliseconds) {
        return formatTimeTextView(android.text.format.DateFormat.getTimeFormat(context), milliseconds, "-");
    }

    /**
     * Unlike the date variant, the format is passed on without a null check.
     */
    public static String formatTimeTextView(Context context, long milliseconds, String noTimeString) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        return formatTimeTextView(format, milliseconds, noTimeString);
    }

    /**
     * No sentinel check; every value, including Long.MIN_VALUE, is formatted as date, a space,
     * then time.
     */
    public static String formatDateTimeTextView(Context context, long milliseconds) {
        Date date = new Date(milliseconds);
        DateFormat dateformat = android.text.format.DateFormat.getDateFormat(context);
        DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(context);
        return dateformat.format(date) + " " + timeformat.format(date);
    }

    /**
     * Same layout as the two-argument overload, but Long.MIN_VALUE returns defaultString.
     */
    public static String formatDateTimeTextView(Context context, long milliseconds, String defaultString) {
        if ( milliseconds == Long.MIN_VALUE ) return defaultString;
        else {
            Date date = new Date(milliseconds);
            DateFormat dateformat = android.text.format.DateFormat.getDateFormat(context);
            DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(context);
            return dateformat.format(date) + " " + timeformat.format(date);
        }
    }

    /**
     * Any value at or below zero yields "-".
     */
    public static String formatDateTimeTextView(DateFormat dateFormat, DateFormat timeFormat, long milliseconds) {
        if ( milliseconds <= 0 ) return "-";
        else {
            Date date = new Date(milliseconds);
            return dateFormat.format(date) + " " + timeFormat.format(date);
        }
    }




    /**
     * Null becomes 0, so it shows "0" rather than the empty text used for negatives.
     */
    public static String formatWeight(Float weight) {
        float actWeight;
        if ( weight == null )  actWeight = 0;
        else actWeight = weight;
        return formatWeight( actWeight );
    }
    /**
     * Negative weights mean "no value" and give "". NumberFormat.getInstance uses the default
     * locale, so 1234.5 shows as "1,234.5" in an English locale and "1.234,5" in a German one.
     */
    public static String formatWeight(float weight) {
        if ( weight < 0 ) return "";
        NumberFormat df = NumberFormat.getInstance();
        return df.format(weight);
    }


    /**
     * Null becomes 0 and shows "0".
     */
    public static String formatOdometerValue( Integer value) {
        int actValue;
        if ( value == null )  actValue = 0;
        else actValue = value;
        return formatOdometerValue( actValue);
    }

    public static String formatOdometerValue(int value) {
        // Negatives give ""; other values print as plain digits without grouping, so 12345 gives
        // "12345".
        if ( value < 0 ) return "";
        else return "" + value;

    }

    /**
     * Always exactly two fraction digits in the default locale, so in an English locale 3.1 gives
     * "3.10" and 2.456 gives "2.46".
     */
    public static String formatCurrency(float value) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        return nf.format(value);
    }
    /**
     * Parses the leading number of str with the default locale's separators and throws
     * ParseException when none is found; the fraction digit settings mirror formatCurrency.
     */
    public static float parseCurrency( String str ) throws ParseException {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        return nf.parse( str ).floatValue();
    }

    /**
     * Null and "" both become "".
     */
    public static String formatText(String text) {
        return formatText( text, "" );
    }
    /**
     * Null or empty text returns defaultText; whitespace-only text is kept as it is.
     */
    public static String formatText(String text, String defaultText ) {
        if (text == null || text.length() == 0) return defaultText;
        else return text;
    }

}
