package ice.net;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    /**
     * These formats are built on first use and shared, so parseDate is synchronized.
     */
    static SimpleDateFormat rfc850Format = null;
    static SimpleDateFormat rfc1123Format = null;
    static SimpleDateFormat rfc1123AltFormat = null;
    static SimpleDateFormat asctimeFormat = null;
    static SimpleDateFormat rfc850ZoneFormat = null;
    static SimpleDateFormat asctimeZoneFormat = null;

    /**
     * Parses a string containing an HTTP-formatted date into a java.util.Date
     * using SimpleDateFormat.
     *
     * Tries a number of HTTP-valid date formats to convert the string
     * into a java.util.Date object.
     *
     * As of right now this handles HTTP 1.1 dates (e.g. "Wed, 08 Jul
     *  1998 05:39:26 CST") and HTTP 1.0 dates (e.g. "Wednesday, 08-Jul-98
     * 05:39:26 CST").  Returns null if no format matches.
     *
     */    

    public static synchronized Date parseDate(String sDate) {
        Date retDate = null;
        if (sDate == null)
            return null;
        if (retDate == null) {
            if (rfc850ZoneFormat == null)
                rfc850ZoneFormat = new SimpleDateFormat
                        ("EEEE, dd-MMM-yy HH:mm:ss zzzz", Locale.US);
            // Formats are tried in order and the first that parses wins, so the order decides
            // which pattern reads an ambiguous string.
            try { retDate = rfc850ZoneFormat.parse(sDate); }
            catch (Exception e) {}
        }
        if (retDate == null) {     
            if (rfc1123Format == null)
                rfc1123Format = new SimpleDateFormat
                    ("EEE, dd-MMM-yyyy HH:mm:ss", Locale.US);
            try { retDate = rfc1123Format.parse(sDate); }
            catch (Exception e) {}
        }
        if (retDate == null) {
            if (rfc850Format == null)
                rfc850Format = new SimpleDateFormat
                    ("EEEE, dd-MMM-yy HH:mm:ss", Locale.US);
            try { retDate = rfc850Format.parse(sDate); }
            catch (Exception e) {}
        }
        if (retDate == null) {
            if (rfc1123AltFormat == null)
                rfc1123AltFormat = new SimpleDateFormat
                    ("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            try { retDate = rfc1123AltFormat.parse(sDate); }
            catch (Exception e) {}
        }
        if (retDate == null) { 
            if (asctimeFormat == null)
                asctimeFormat = new SimpleDateFormat
                    ("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
            try { retDate = asctimeFormat.parse(sDate); }
            catch (Exception e) {}
        }
        if (retDate == null) {
            if (asctimeZoneFormat == null)
                asctimeZoneFormat = new SimpleDateFormat
                    ("dd MMM yyyy HH:mm:ss z", Locale.US);
            // The first five characters, such as a day name and comma, are dropped before parsing.
            // A string shorter than five characters throws, which is caught and gives null.
            try { retDate = asctimeZoneFormat.parse(sDate.substring(5,sDate.length())); }
            catch (Exception e) {}
        }
        return retDate;
    }
}
