/*
 * Writes a trip's CalendarData into the device calendar as an event with one or two alert
 * reminders, and deletes such events by id. setCalendarEvent drives the flow: it may pick a device
 * account name, then inserts the event through addEvent, which stores the new row id in mEventId.
 * addReminder attaches reminders to that stored id, so it must run only after a successful insert.
 * Each step checks its runtime permission first; when the permission is missing, Android M and
 * later only request it, and the step is skipped for the current call.
 */
package travel.ozon.mobile.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import travel.ozon.mobile.R;

/**
 * Класс внесения/удаления события в календарь устройства
 */

public class CalendarHelper {
    private final String TAG = "CalendarHelper";
    private static final Uri EVENT_URI = CalendarContract.Events.CONTENT_URI;
    private static final Uri REMINDER_URI = CalendarContract.Reminders.CONTENT_URI;
    private ContentResolver cr;
    private String accountName;
    private Activity activity;
    private CalendarData data;
    /**
     * Row id of the calendar that every event is inserted into.
     */
    private long cal_id = 1;
    /**
     * Id of the last event this helper inserted; setCalendarEvent returns it whether or not an
     * insert happened in that call.
     */
    private long mEventId = 121214;

    public CalendarHelper(Activity activity) {
        this.activity = activity;
        this.cr = activity.getContentResolver();
        accountName = activity.getResources().getString(R.string.notify_default_user_name);
    }

    /***
     * Принимает данные отдельной поездки/полета
     * @param data данные поездки/полета
     * @return ID события
     * */
    public long setCalendarEvent(CalendarData data) {
        this.data = data;

        Calendar cal = Calendar.getInstance();
        // Whole days until departure, truncated: 13 days 23 hours gives 13, and a start already in
        // the past gives zero or a negative count.
        long days = TimeUnit.MILLISECONDS.toDays(data.getStartTimeMills() - cal.getTimeInMillis());

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) {
            // Runs before addEvent because buildEventUri reads accountName.
            findAndSetAccountName();
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // The request is asynchronous, so this call continues with the current account name.
            activity.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},
                    CommonConstants.MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {
            if (addEvent(data, cal_id)) {
                // Under 14 days there is one reminder five hours ahead; at 14 days or more a
                // second, earlier reminder is added.
                if (days < 14) {
                    addReminder(data, 1);
                } else {
                    addReminder(data, 2);
                }
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Without write permission no event or reminder is inserted now; the user's answer
            // comes back later under this request code.
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR},
                    CommonConstants.MY_PERMISSIONS_REQUEST_WRITE_CALENDAR);
        }
        // Returns the stored id even when nothing was inserted in this call, so the caller gets
        // the previous id or the initial value.
        return mEventId;
    }

    private void findAndSetAccountName() {
        // Replaces only the default name, so once a real account has been chosen, later calls keep
        // it.
        if (accountName.equals(activity.getResources().getString(R.string.notify_default_user_name))) {
            AccountManager am = AccountManager.get(activity);
            Account[] accounts = am.getAccountsByType(activity.getResources().getString(R.string.notify_default_email_client));
            // When several accounts match, the last one in the array wins.
            for (Account account: accounts) {
                if (account.type.equalsIgnoreCase(activity.getResources().getString(R.string.notify_default_email_client))) {
                    accountName = account.name;
                }
            }
        }
    }

    /**
     * Удаление события из календаря
     *
     * @param eventId ID события
     */
    public void deleteCalendarEvent(long eventId) {
        // The id goes in as a bound argument, and the selection matches rows whose _ID equals it.
        final String selection = "(" + CalendarContract.Events._ID + " = ?)";
        final String[] selectionArgs = new String[]{String.valueOf(eventId)};
        try {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED) {
                cr.delete(CalendarContract.Events.CONTENT_URI, selection, selectionArgs);
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR},
                        CommonConstants.MY_PERMISSIONS_REQUEST_WRITE_CALENDAR);
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the provider is logged and not rethrown.
            CommonUtils.logE(TAG, e.getMessage());
        }
    }


    /**
     * Добавление события в календарь устройства. Требуется разрешение Манифеста на запись
     *
     * @param data данные события
     * @param calID номер календаря
     * @return false when the calendar took no event
     */
    private boolean addEvent(CalendarData data, long calID) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calID);

        // start and end milliseconds
        values.put(CalendarContract.Events.DTSTART, data.getStartTimeMills());
        values.put(CalendarContract.Events.DTEND, data.getEndTimeMills());

        values.put(CalendarContract.Events.TITLE, data.getTitle());
        // A null or empty description leaves the column unset rather than storing an empty string.
        if (data.getDescription() != null && data.getDescription().length() > 0) {
            values.put(CalendarContract.Events.DESCRIPTION, data.getDescription());
        }
        values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
        // Records the device's current zone as the event's zone.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.GUESTS_CAN_MODIFY, 1);
        values.put(CalendarContract.Events.HAS_ALARM, true);
        values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

        Uri uri = buildEventUri();
        // Goes through buildEventUri, so the insert carries the sync-adapter flag and the account
        // name and type.
        Uri retUri = cr.insert(uri, values);
        if (retUri == null) {
            CommonUtils.logE(TAG, "Error inserting Event");
            return false;
        }

        // The returned URI ends in the new row id; for example, a last segment of 57 gives 57,
        // which addReminder then uses.
        mEventId = Long.parseLong(retUri.getLastPathSegment());
        return true;
    }

    /**
     * Добавление напоминания о событии. Требуется разрешение Манифеста на запись
     *
     * @param data  данные события
     * @param remindersNum число отправляемых напоминаний
     */
    private void addReminder(CalendarData data, int remindersNum) {
        try {
            ContentValues values = new ContentValues();
            ContentValues values2 = new ContentValues();

            values.put(CalendarContract.Reminders.EVENT_ID, mEventId);
            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT); // Устанавливаем метод напоминания — оповещение
            // This reminder is inserted on every call, whatever remindersNum is.
            values.put(CalendarContract.Reminders.MINUTES, 300); // Устанавливаем за 5 часов до начала события

            if (remindersNum == 2) {
                values2.put(CalendarContract.Reminders.EVENT_ID, mEventId);
                values2.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT); // Устанавливаем метод напоминания — оповещение

                // Проверяем дату события
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(data.getStartTimeMills());
                // The hour is read in the device's default zone from the shifted start time. Only
                // hours 9 to 20 count as daytime, so an 08:30 start gets 2160 minutes and a 09:00
                // start gets 2880.
                if (cal.get(Calendar.HOUR_OF_DAY) > 8 && cal.get(Calendar.HOUR_OF_DAY) < 21) {
                    // Утром/днём
                    values2.put(CalendarContract.Reminders.MINUTES, 2880); // Устанавливаем за два дня до начала события
                } else {
                    // Вечером/ночью
                    values2.put(CalendarContract.Reminders.MINUTES, 2160); // Устанавливаем за полтора дня до начала события
                }
            }
            cr.insert(REMINDER_URI, values);
            // values2 is filled only when remindersNum is 2, so the size check keeps an empty row
            // from being inserted.
            if (remindersNum == 2 && values2.size() > 0) {
                cr.insert(REMINDER_URI, values2);
            }
        } catch (SQLiteException exception) {
            CommonUtils.logE(TAG, "SQLiteException Error inserting Reminder" + exception.getMessage());
            exception.printStackTrace();
        } catch (Exception exception) {
            CommonUtils.logE(TAG, "Another Exception while inserting Reminder" + exception.getMessage());
            exception.printStackTrace();
        }
    }

    private Uri buildEventUri() {
        // CalendarContract requires ACCOUNT_NAME and ACCOUNT_TYPE whenever CALLER_IS_SYNCADAPTER
        // is true. The type is the local account type, and the name comes from
        // findAndSetAccountName or the default resource.
        return EVENT_URI
                .buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName) // Имя Аккаунта
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
    }


}
