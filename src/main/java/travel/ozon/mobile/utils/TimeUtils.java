/*
 * Converts between date strings, Calendar objects and millisecond counts, builds display text for
 * dates and durations, and compares calendars by calendar day alone. Parsing and formatting go
 * through formatter objects held in static fields. The synchronized methods set a formatter's time
 * zone just before they use it, and that zone stays on the shared object for whoever uses it next.
 * init() must run before any HUMAN_* field or DATE_PART_FORMAT is read, because those stay null
 * until then. init() also turns off lenient parsing on nine of the fixed-pattern formats. Month
 * and weekday names come from the app's string-array resources, and ISO-8601 style duration
 * strings are reduced to a minute count before being rendered as text.
 */
package travel.ozon.mobile.utils;

import android.content.res.Resources;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;

/**
 * Holds only static members and is used without an instance.
 */
public final class TimeUtils {
    /**
     * The logger tag
     */
    private static final String TAG = "TimeUtils";

    /**
     * Russian locale
     */
    private static final Locale RU_LOCALE = new Locale("ru", "RU");

    /**
     * Each of these stays null until init() assigns it, so reading one earlier throws
     * NullPointerException at the call site. The DateFormat styles follow the default locale at
     * the moment init runs.
     */
    public static DateFormat HUMAN_TIME_FORMAT_SHORT;
    public static DateFormat HUMAN_DATE_FORMAT_MEDIUM;
    public static SimpleDateFormat HUMAN_WEEKDAY_SHORT;
    public static SimpleDateFormat HUMAN_DATE_FORMAT_MONTH_LONG;
    public static DateFormat HUMAN_DATE_TIME_FORMAT;
    public static DateFormat HUMAN_DATE_FORMAT_LONG;
    public static SimpleDateFormat HUMAN_DATE_FORMAT_DATE_LONG_YEAR;
    public static SimpleDateFormat HUMAN_DATE_FORMAT_DATE_MEDIUM_WEEKDAY;
    public static SimpleDateFormat HUMAN_DATE_FORMAT_DATE_LONG_YEAR_SHORT_MONTH;
    public static SimpleDateFormat HUMAN_DATE_FORMAT_DATE_LONG_WEEKDAY;
    public static SimpleDateFormat HUMAN_DATE_FORMAT_DATE_MEDIUM_WEEKDAY_TIME;
    public static SimpleDateFormat HUMAN_DATE_FORMAT;
    public static SimpleDateFormat HUMAN_DATE_FORMAT_DATE_LONG;
    public static DecimalFormat DATE_PART_FORMAT;
    public static SimpleDateFormat HUMAN_DATE_FORMAT_MONTH;
    /**
     * These three are built when the class loads, with the default locale of that moment, and
     * init() does not replace them.
     */
    public static SimpleDateFormat HUMAN_DATE_FORMAT_DATE_SHORT_TIME = new SimpleDateFormat("d.MM.yy, HH:mm");
    public static SimpleDateFormat HUMAN_TIME_FORMAT = new SimpleDateFormat("HH:mm");
    public static SimpleDateFormat HUMAN_TIME_FORMAT_WITH_SECONDS = new SimpleDateFormat("HH:mm:ss");

    /**
     * The references are final but the objects are not: calendarToString and stringToCalendar call
     * setTimeZone on whichever formatter they receive, and that zone remains for later callers
     * such as stringToMillis.
     */
    public static final SimpleDateFormat DATE_FORMAT_DDMMYYYY = new SimpleDateFormat("dd-MM-yyyy");
    public static final SimpleDateFormat DATE_FORMAT_DDMMM_SPACE_SEPARATOR =
            new SimpleDateFormat("dd MMM",Locale.getDefault());

    public static final SimpleDateFormat DATE_FORMAT_DDMMYYYY_DOT_SEPARATED = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat DATE_FORMAT_MMYY_SLASH_SEPARATED = new SimpleDateFormat("MM/yy");
    /**
     * Unlike its neighbours, this format pins its locale to ru-RU instead of following the
     * default.
     */
    public static final SimpleDateFormat DATE_FORMAT_YYYYMMDD = new SimpleDateFormat("yyyy-MM-dd", RU_LOCALE);
    public static final SimpleDateFormat DATE_FORMAT_YYYYMMDDTHHMMSS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static final SimpleDateFormat DATE_FORMAT_YYYYMMDDTHHMMSSZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    public static final SimpleDateFormat DATE_FORMAT_YYYYMMDDTHHMMSSZZZZZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    public static final SimpleDateFormat DATE_FORMAT_MMDDYYYYHHMMSS = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    public static final SimpleDateFormat DATE_FORMAT_DDMMHHMMYYYY = new SimpleDateFormat("ddMMHHmmyyyy");
    public static final SimpleDateFormat DATE_FORMAT_DDMMMMYYYY = new SimpleDateFormat("dd MMMM yyyy");
    public static final SimpleDateFormat DATE_FORMAT_DDMMYY = new SimpleDateFormat("dd.MM.yy");

    /**
     * DAY_IN_MILLIS is 86,400,000 and fits in an int, but multiplying it by 25 or more in int
     * arithmetic passes Integer.MAX_VALUE.
     */
    public static final int MINUTE_IN_MILLIS = 60 * 1000;
    public static final int HOUR_IN_MILLIS = 60 * MINUTE_IN_MILLIS;
    public static final int DAY_IN_MILLIS = 24 * HOUR_IN_MILLIS;
    public static final int MONTHS_IN_YEAR = 12;
    public static final int NUM_DAYS_IN_WEEK = 7;
    /**
     * Used as the zone whenever a caller asks for no time-zone adjustment, so parsed and formatted
     * values carry a zero offset.
     */
    public static final TimeZone ZERO_TIMEZONE = TimeZone.getTimeZone("GMT+0");

    public static final int DAY_IN_MINUTES = 24 * 60;

    public static final int MILLISECOND_IN_NANOS = 1000000;

    // Constants used to represent days of the week.
    public static final int[] WEEK_DAYS = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    /**
     * The comparator keeps no state, so one shared instance serves every caller.
     */
    private static final CalendarComparatorIgnoreTime sCalendarComparator = new CalendarComparatorIgnoreTime();

    /**
     * Can be called again to rebuild the HUMAN_* formats after the default locale changes, because
     * each call creates new instances.
     */
    public static synchronized void init() {
        HUMAN_DATE_TIME_FORMAT = DateFormat.getDateTimeInstance(
                DateFormat.LONG,
                DateFormat.SHORT);
        HUMAN_TIME_FORMAT_SHORT = DateFormat.getTimeInstance(DateFormat.SHORT);
        HUMAN_DATE_FORMAT_MEDIUM = DateFormat.getDateInstance(DateFormat.MEDIUM);
        HUMAN_DATE_FORMAT_LONG = DateFormat.getDateInstance(DateFormat.LONG);
        HUMAN_DATE_FORMAT_DATE_MEDIUM_WEEKDAY = new SimpleDateFormat("d MMM, EEE");
        HUMAN_DATE_FORMAT_DATE_MEDIUM_WEEKDAY_TIME = new SimpleDateFormat("d MMM, EEE, HH:mm");
        HUMAN_DATE_FORMAT_DATE_LONG = new SimpleDateFormat("d MMMM");
        HUMAN_DATE_FORMAT_DATE_LONG_YEAR = new SimpleDateFormat("d MMMM yyyy");
        HUMAN_DATE_FORMAT_DATE_LONG_YEAR_SHORT_MONTH = new SimpleDateFormat("d MMM yyyy");
        HUMAN_DATE_FORMAT_DATE_LONG_WEEKDAY = new SimpleDateFormat("d MMMM, EEE");
        HUMAN_DATE_FORMAT = new SimpleDateFormat("d MMM");
        HUMAN_WEEKDAY_SHORT = new SimpleDateFormat("EE");
        HUMAN_DATE_FORMAT_MONTH = new SimpleDateFormat("MMM");
        HUMAN_DATE_FORMAT_MONTH_LONG = new SimpleDateFormat("MMMM");
        DATE_PART_FORMAT = new DecimalFormat("00");

        // With leniency off, parsing "31-02-2020" throws ParseException instead of rolling over
        // into March.
        DATE_FORMAT_DDMMYYYY.setLenient(false);
        DATE_FORMAT_DDMMYYYY_DOT_SEPARATED.setLenient(false);
        DATE_FORMAT_MMYY_SLASH_SEPARATED.setLenient(false);
        DATE_FORMAT_YYYYMMDD.setLenient(false);
        DATE_FORMAT_YYYYMMDDTHHMMSS.setLenient(false);
        DATE_FORMAT_YYYYMMDDTHHMMSSZ.setLenient(false);
        DATE_FORMAT_MMDDYYYYHHMMSS.setLenient(false);
        DATE_FORMAT_DDMMHHMMYYYY.setLenient(false);
        DATE_FORMAT_DDMMYY.setLenient(false);
    }

    public static CalendarComparatorIgnoreTime getCalendarComparatorIgnoreTime() {
        return sCalendarComparator;
    }

    /**
     * The only one of the three day checks that returns false on a null argument; the other two
     * pass nulls on to the comparator.
     */
    public static boolean isDatesEqualsIgnoreTime(Calendar lhs, Calendar rhs) {
        return lhs != null && rhs != null && sCalendarComparator.compare(lhs, rhs) == 0;
    }

    public static boolean isDateAfterIgnoreTime(Calendar lhs, Calendar rhs) {
        // Relies on the comparator returning exactly 1, -1 or 0 rather than an arbitrary sign.
        return sCalendarComparator.compare(lhs, rhs) == 1;
    }

    public static boolean isDateBeforeIgnoreTime(Calendar lhs, Calendar rhs) {
        return sCalendarComparator.compare(lhs, rhs) ==-1 ;
    }

    /**
     * @param dateString {@link String} represent date
     * @param dateFormat {@link DateFormat} string date format
     * @param isTimeZoneSet if set use default {@link TimeZone}
     *                      else use {@link #ZERO_TIMEZONE}
     * @return {@link Calendar} object
     */
    public synchronized static Calendar stringToCalendar(String dateString, DateFormat dateFormat, boolean isTimeZoneSet) {
        Calendar result = null;
        if (dateString != null) {
            try {
                // The zone is set on the formatter before parsing so the text is read as local
                // time in that zone, and the Calendar is then built in the same zone so its fields
                // show the same wall-clock values.
                TimeZone tz = isTimeZoneSet ? TimeZone.getDefault() : ZERO_TIMEZONE;
                dateFormat.setTimeZone(tz);
                Date d = dateFormat.parse(dateString);
                result = Calendar.getInstance(tz);
                result.setTime(d);
            } catch (java.text.ParseException e) {
                CommonUtils.logE(TAG, e.getMessage());
            }
        }

        // Null when dateString is null or fails to parse; a parse failure is only logged.
        return result;
    }

    public synchronized static Calendar stringDDHHMMToCalendar(String dateString) {
        Calendar result = null;
        if (dateString != null) {
            try {
                TimeZone tz = TimeZone.getDefault();
                // "DD" is day of year in SimpleDateFormat, and fields missing from the pattern
                // keep their defaults, so "32.10:30" gives 1 February 10:30 in the epoch year
                // 1970.
                SimpleDateFormat dateFormat = new SimpleDateFormat("DD.HH:mm");
                dateFormat.setTimeZone(tz);
                Date d = dateFormat.parse(dateString);
                result = Calendar.getInstance(tz);
                result.setTime(d);
            } catch (java.text.ParseException e) {
                CommonUtils.logE(TAG, e.getMessage());
            }
        }

        return result;
    }

    /**
     * @param dateString {@link String} represent date
     * @param dateFormat {@link DateFormat} string date format
     * @return time in milliseconds, or -1 if it can't be parsed
     */
    public synchronized static long stringToMillis(String dateString, DateFormat dateFormat) {
        if (dateString != null) {
            try {
                // No time zone is set here, so the result depends on whatever zone an earlier call
                // left on this formatter.
                Date d = dateFormat.parse(dateString);
                return d.getTime();
            } catch (java.text.ParseException e) {
                CommonUtils.logE(TAG, e.getMessage());
            }
        }
        return -1;
    }

    /**
     * @param calendar {@link Calendar} object
     * @param dateFormat {@link DateFormat} string date format
     * @param useDefaultTimeZone if <code>true</code> use default {@link TimeZone}
     *                           else use {@link #ZERO_TIMEZONE}
     * @return {@link String} represent date
     */
    public synchronized static String calendarToString(Calendar calendar, DateFormat dateFormat, boolean useDefaultTimeZone) {
        String result = null;
        if (calendar != null) {
            try {
                // Formats the calendar's instant as seen from the chosen zone, not from the
                // calendar's own zone.
                dateFormat.setTimeZone(useDefaultTimeZone ? TimeZone.getDefault() : ZERO_TIMEZONE);
                result = dateFormat.format(calendar.getTime()).trim();
            } catch (IllegalArgumentException ex) {
                CommonUtils.logE(TAG, ex.getMessage());
            } catch (NullPointerException ex) {
                CommonUtils.logE(TAG, ex.getMessage());
            }
        }
        // Null when calendar is null or formatting throws one of the two caught exceptions.
        return result;
    }

    public static String formatDateToDDMMMYYYY(String date) {
        String ddMMMYYYY;
        // date must match yyyy-MM-dd'T'HH:mm:ss and is read in GMT+0; getDay reads the resulting
        // calendar without a null check. For "2020-03-05T10:00:00" the result is "5", the short
        // March name, a dot, and "2020".
        Calendar c = stringToCalendarWithoutTimeZone(date);
        String day = TimeUtils.getDay(c);
        String month = TimeUtils.getMonth(c, true);
        String year = TimeUtils.getYear(c);
        ddMMMYYYY = day + " " + month + ". " + year;
        return ddMMMYYYY;
    }

    public synchronized static String calendarToStringWithoutTimeZone(Calendar calendar, DateFormat dateFormat) {
        String result = null;
        if (calendar != null) {
            try {
                // Using the calendar's own zone makes the text show the same hour and day fields
                // the calendar holds, whatever its instant.
                dateFormat.setTimeZone(calendar.getTimeZone());
                result = dateFormat.format(calendar.getTime()).trim();
            } catch (IllegalArgumentException ex) {
                CommonUtils.logE(TAG, ex.getMessage());
            } catch (NullPointerException ex) {
                CommonUtils.logE(TAG, ex.getMessage());
            }
        }
        return result;
    }

    public synchronized static String calendarToStringWithoutTimeZone(Calendar calendar) {
        return calendarToStringWithoutTimeZone(calendar, DATE_FORMAT_YYYYMMDDTHHMMSS);
    }

    public synchronized static Calendar stringToCalendarWithoutTimeZone(String dateString, DateFormat dateFormat) {
        // Here "without time zone" means parsed as GMT+0, unlike calendarToStringWithoutTimeZone,
        // which formats in the calendar's own zone.
        return stringToCalendar(dateString, dateFormat, false);
    }

    public synchronized static Calendar stringToCalendarWithoutTimeZone(String dateString) {
        return stringToCalendar(dateString, DATE_FORMAT_YYYYMMDDTHHMMSS, false);
    }

    public synchronized static String calendarToString(Calendar calendar) {
        // Formats in GMT+0 with milliseconds and a numeric offset, so the offset part always comes
        // out as "+0000".
        return calendarToString(calendar, DATE_FORMAT_YYYYMMDDTHHMMSSZ, false);
    }

    /**
     * Counts calendar days by year and day-of-year fields rather than by elapsed milliseconds, so
     * the time of day has no effect.
     */
    public static int daysBetweenDates(Calendar startCal, Calendar endCal) {
        final int startYear = startCal.get(Calendar.YEAR);
        final int endYear = endCal.get(Calendar.YEAR);

        int diffDays = 0;
        if (startYear == endYear) {
            final int startDayOfYear = startCal.get(Calendar.DAY_OF_YEAR);
            final int endDayOfYear = endCal.get(Calendar.DAY_OF_YEAR);
            // In the same year the result is negative when endCal falls earlier.
            diffDays = endDayOfYear - startDayOfYear;
        } else {
            // Counts forward: days left in the start year, plus the full length of each year in
            // between, plus endCal's day of year. From 30 Dec 2019 (day 364 of 365) to 2 Jan 2020
            // this gives 1 + 2 = 3. It assumes endCal is in a later year.
            int startDayOfYear = startCal.getActualMaximum(Calendar.DAY_OF_YEAR);
            startDayOfYear -= startCal.get(Calendar.DAY_OF_YEAR);

            // Each intermediate year's length is read from this calendar, which uses the default
            // zone and locale.
            Calendar maxDaysCal = Calendar.getInstance();
            maxDaysCal.set(0, 0, 0);
            for (int year = startYear + 1; year < endYear; ++year) {
                maxDaysCal.set(Calendar.YEAR, year);
                startDayOfYear += maxDaysCal.getActualMaximum(Calendar.DAY_OF_YEAR);
            }

            startDayOfYear += endCal.get(Calendar.DAY_OF_YEAR);
            diffDays = startDayOfYear;
        }

        return diffDays;
    }

    /**
     * Количество полных лет между двумя датами
     * @param date1
     * @param date2
     * @return - 1 если дата1 младше даты2
     */
    public static int getYearsBetweenDates(Calendar date1, Calendar date2){
        // Gives -1 when date2's day comes before date1's. Otherwise it counts full years,
        // subtracting one when date2 has not yet reached date1's month and day of month.
        if(isDateBeforeIgnoreTime(date2, date1)) return -1;
        // Example: date1 on 10 May 2000 and date2 on 9 May 2020 give 20, then the same month with
        // day 10 after day 9 drops it to 19.
        int years = date2.get(Calendar.YEAR) - date1.get(Calendar.YEAR);
        if(date1.get(Calendar.MONTH) > date2.get(Calendar.MONTH)
                || (date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH)
                && date1.get(Calendar.DAY_OF_MONTH) > date2.get(Calendar.DAY_OF_MONTH))){
            years--;
        }
        return years;
    }

    /**
     * Normalises an ISO-like timestamp to seconds precision plus a four-digit offset.
     * "2020-01-01T10:00:00.000+03:00" becomes "2020-01-01T10:00:00+0300", and a string without an
     * offset gets "+0000".
     */
    public static String fixFormat(String time){
        // Both positions are taken before any ":00" is appended. The sign must lie at index 19 or
        // beyond so the hyphens of the date part (indices 4 and 7) are not mistaken for an offset.
        int plus = time.lastIndexOf("+");
        int minus = time.lastIndexOf("-");
        // Any length below 19 other than 16 is returned untouched. A 16-character
        // "yyyy-MM-ddTHH:mm" gets zero seconds added.
        if(time.length() < 19 && time.length() != 16) return time;
        if(time.length() == 16){
            time += ":00";
        }
        // Cutting at 19 drops fractional seconds and any suffix, such as a trailing "Z", which
        // then falls back to "+0000".
        String date = time.substring(0, 19);

        String zone = plus >= 19 ? time.substring(plus) : (minus >= 19 ? time.substring(minus) : "+0000");
        // fix zone format
        int colon = zone.lastIndexOf(':');
        // Only a colon exactly two characters from the end is removed, turning "+03:00" into
        // "+0300"; "+0300" passes unchanged.
        if(colon == zone.length() - 3){
            zone = zone.substring(0,colon) + zone.substring(colon+1);
        }
        return date + zone;
    }

    /**
     * @return localized month name for use in a date
     * @param month - num from Calendar
     */
    public static String getMonthNameForDate(int month) {
        String[] sMonthNames;

        sMonthNames = getMonthNamesDate();

        // month is the zero-based Calendar value; an index outside the resource array throws
        // ArrayIndexOutOfBoundsException.
        return sMonthNames[month];
    }

    public static int getMonthIndexByName(String month){
        String[] list = getMonthNamesDate();
        // Needs an exact match with a resource entry and returns -1 when none matches; a match is
        // the zero-based Calendar month.
        return Arrays.asList(list).indexOf(month);
    }

    private static String[] getMonthNamesDate() {
        // Read from resources on each call, so the names follow the app's current configuration.
        return App.getInstance().getResources().getStringArray(R.array.months_for_date);
    }

    /**
     * @return localized month name
     * @param shorten if <code>true</code> shorten month name
     * @param month - num from Calendar
     */
    public static String getMonthName(int month, boolean shorten) {
        String[] sMonthNames;
        String[] sMonthNamesShort;

        // Both arrays are loaded on every call, and the full-name array is used when shorten is
        // false.
        sMonthNames = App.getInstance().getResources().getStringArray(R.array.months);
        sMonthNamesShort = App.getInstance().getResources().getStringArray(R.array.months_short);

        if (!shorten) {
            sMonthNamesShort = sMonthNames;
        }

        return sMonthNamesShort[month];
    }

    /**
     * @return localized month name
     * @param shorten if <code>true</code> shorten month name
     */
    public static String getMonthName(Calendar calendar, boolean shorten) {
        return getMonthName(calendar.get(Calendar.MONTH), shorten);
    }

    /**
     * @return localized short weekday name
     * @param pos get weekday in array
     */
    public static String getWeekDayShort(int pos) {
        String[] sWeekDaysShort;
        sWeekDaysShort = App.getInstance().getResources().getStringArray(R.array.weekdays_short);

        // pos is in the Monday-first order produced by getWeekDayPos, where 0 is Monday.
        return sWeekDaysShort[pos];
    }

    public static int getWeekDayPos(Calendar calendar){
        int result = 0;
        // Maps Calendar's Sunday-first constants (Sunday 1 through Saturday 7) to a Monday-first
        // index 0 to 6. This is the same order as WEEK_DAYS.
        switch (calendar.get(Calendar.DAY_OF_WEEK)){
            case Calendar.MONDAY:
                result = 0;
                break;
            case Calendar.TUESDAY:
                result = 1;
                break;
            case Calendar.WEDNESDAY:
                result = 2;
                break;
            case Calendar.THURSDAY:
                result = 3;
                break;
            case Calendar.FRIDAY:
                result = 4;
                break;
            case Calendar.SATURDAY:
                result = 5;
                break;
            case Calendar.SUNDAY:
                result = 6;
                break;
        }

        return result;
    }

    public static String getDay(Calendar calendar) {
        return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static String getMonth(Calendar calendar, boolean shorten) {
        return getMonthName(calendar.get(Calendar.MONTH), shorten);
    }

    public static String getWeekDayShort(Calendar calendar){
        return getWeekDayShort(getWeekDayPos(calendar));
    }

    public static String getYear(Calendar calendar) {
        return Integer.toString(calendar.get(Calendar.YEAR));
    }

    public static String calendarToStringHumanDateFormatLongYearShortMonth(Calendar calendar) {
        final String day = getDay(calendar);
        final String month = getMonth(calendar, true);
        final String year = Integer.toString(calendar.get(Calendar.YEAR));
        return day + " " + month + " " + year;
    }

    public static String calendarToStringDDMMMYYYY(Calendar calendar) {
        // Unlike calendarToStringHumanDateFormatLongYearShortMonth, pads the day to two digits, so
        // the 5th becomes "05".
        final DecimalFormat mFormat = new DecimalFormat("00");
        final String day = mFormat.format(calendar.get(Calendar.DAY_OF_MONTH));
        final String month = getMonth(calendar, true);
        final String year = Integer.toString(calendar.get(Calendar.YEAR));
        return day + " " + month + " " + year;
    }

    public static Calendar cloneCalendar(Calendar source) {
        // Copies the instant and the zone only; other settings come from a fresh default-locale
        // instance.
        Calendar clone = Calendar.getInstance(source.getTimeZone());
        clone.setTime(source.getTime());
        return clone;
    }

    public static Calendar createCalendarTimezoneGMT0(int year, int month, int date) {
        Calendar calendar = Calendar.getInstance(ZERO_TIMEZONE);
        // month is zero-based. set() does not touch MILLISECOND, so the result keeps the
        // millisecond of the current time.
        calendar.set(year, month, date, 0, 0, 0);
        return calendar;
    }

    public static Calendar createCalendarTimezoneDefault(int year, int month, int date) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, date, 0, 0, 0);
        return calendar;
    }

    public static Calendar createCalendar(int year, int month, int date, TimeZone tz) {
        Calendar calendar = Calendar.getInstance(tz);
        calendar.set(year, month, date, 0, 0, 0);
        return calendar;
    }

    public static Calendar createCalendar(int year, int month, int date, int hours, int min, int sec,
                                          TimeZone tz) {
        Calendar calendar = Calendar.getInstance(tz);
        calendar.set(year, month, date, hours, min, sec);
        return calendar;
    }

    /**
     * Sums the day, hour and minute parts of an ISO-8601 duration into minutes. "P1DT2H30M" gives
     * 1440 + 120 + 30 = 1590, and null gives 0.
     */
    public static int getMinutesCount(String time_str) {
        int result = 0;
        {
            String temp_str = "";

            if (time_str != null) {
                for (int i = 0; i < time_str.length(); i++) {
                    char ch = time_str.charAt(i);

                    // P and T are skipped before the digit check, so they never clear the buffered
                    // digits. D, H and M consume the digits buffered so far, and any other letter,
                    // such as S, only clears them.
                    switch (ch) {
                        case 'P':
                            continue;
                        case 'T':
                            continue;
                        case 'D':
                            // A unit letter with no digits before it calls parseInt on an empty
                            // string, which throws NumberFormatException.
                            result += Integer.parseInt(temp_str) * 1440;
                            break;
                        case 'H':
                            result += Integer.parseInt(temp_str) * 60;
                            break;
                        case 'M':
                            result += Integer.parseInt(temp_str);
                            break;
                    }

                    if(Character.isDigit(ch))
                        temp_str += ch; else
                        temp_str = "";
                }
            }
        }

        return result;
    }

    public static String minutesToString(int minutes_count) {
        // 1590 minutes gives 1 day, 26 - 24 = 2 hours and 30 minutes. Units equal to zero are left
        // out, so 0 yields an empty string, and text ending in a day or hour part keeps a trailing
        // space.
        int days  = minutes_count / 1440;
        int hours = minutes_count / 60 - (days * 24);
        int minutes = minutes_count % 60;

        Resources resources = App.getInstance().getResources();

        return (days > 0 ? days + " " + resources.getString(R.string.common_time_days) +" " : "") +
                (hours > 0 ? hours + " " + resources.getString(R.string.common_time_hours) + " " : "") +
                (minutes > 0 ? minutes + " " + resources.getString(R.string.common_time_minutes): "");
    }

    public static String minutesToString(int minutesCount, boolean isPackageListShort) {
        String time;
        // The short branch repeats the same arithmetic but uses the common_time_min string for the
        // minutes label.
        if (isPackageListShort) {
            int days  = minutesCount / 1440;
            int hours = minutesCount / 60 - (days * 24);
            int minutes = minutesCount % 60;

            Resources resources = App.getInstance().getResources();

            time = (days > 0 ? days + " " + resources.getString(R.string.common_time_days) + " " : "") +
                    (hours > 0 ? hours + " " + resources.getString(R.string.common_time_hours) + " " : "") +
                    (minutes > 0 ? minutes + " " + resources.getString(R.string.common_time_min) : "");
        } else {
            time = minutesToString(minutesCount);
        }
        return time;
    }

    public static String minutesToDDHHMMString(int minutesCount) {
        String time;

        // 1590 minutes gives days 1, hours 26 - 24 = 2 and min 1590 - 1560 = 30, formatted as
        // "01:02:30". Under a day, 90 minutes gives "01:30".
        long days = TimeUnit.MINUTES.toDays(minutesCount);
        long hours = TimeUnit.MINUTES.toHours(minutesCount) - TimeUnit.DAYS.toHours(days);
        long min = minutesCount - TimeUnit.HOURS.toMinutes(TimeUnit.MINUTES.toHours(minutesCount));

        if (days > 0 ) {
            time = String.format("%02d:%02d:%02d", days, hours, min);
        } else {
            time = String.format("%02d:%02d", hours, min);
        }

        return time;
    }

    /**
     * Orders calendars by year, then by day of year, each read in that calendar's own zone. The
     * same instant can therefore fall on different days for calendars in different zones.
     */
    public static class CalendarComparatorIgnoreTime implements Comparator<Calendar> {
        @Override
        public int compare(Calendar lhsCal, Calendar rhsCal) {
            final int lhsDay = lhsCal.get(Calendar.DAY_OF_YEAR);
            final int rhsDay = rhsCal.get(Calendar.DAY_OF_YEAR);
            final int lhsYear = lhsCal.get(Calendar.YEAR);
            final int rhsYear = rhsCal.get(Calendar.YEAR);
            // Year is checked first because day-of-year numbers restart every year. It returns
            // exactly 1, -1 or 0, which isDateAfterIgnoreTime and isDateBeforeIgnoreTime compare
            // against.
            if (lhsYear > rhsYear) {
                return 1;
            } else if (lhsYear < rhsYear) {
                return -1;
            } else if (lhsDay > rhsDay) {
                return 1;
            } else if (lhsDay < rhsDay) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
