/*
 * Base for date wrappers that hold one Calendar and leave the text pattern to each subclass
 * through getFormat. Constructors parse strings through TimeUtils into that Calendar, and toString
 * formats it back with the same pattern. Java serialization stores the Calendar as a string
 * without a time zone, because the field is transient.
 */
package travel.ozon.mobile.model.common.dto;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;

import travel.ozon.mobile.utils.TimeUtils;

public abstract class BaseDate implements Serializable {

    /**
     * Transient, so default serialization skips it; writeObject and readObject carry it instead.
     */
    private transient Calendar mCalendar;

    public BaseDate(Calendar calendar) {
        mCalendar = calendar;
    }

    public BaseDate(String value, DateFormat format, boolean skipDefaultTimeZone) {
        mCalendar = TimeUtils.stringToCalendar(value, format, skipDefaultTimeZone);
    }

    /**
     * getFormat runs inside the base constructor, before subclass fields are set. Subclasses must
     * therefore return a static format, as the ones here do.
     */
    public BaseDate(String value, boolean skipDefaultTimeZone) {
        mCalendar = TimeUtils.stringToCalendar(value, getFormat(), skipDefaultTimeZone);
    }

    public BaseDate(String value) {
        mCalendar = TimeUtils.stringToCalendar(value, getFormat(), false);
    }

    public BaseDate(String value, DateFormat format) {
        mCalendar = TimeUtils.stringToCalendar(value, format, false);
    }

    protected abstract DateFormat getFormat();

    public Calendar getCalendar() {
        return mCalendar;
    }

    @Override
    public String toString() {
        return toString(false);
    }

    public String toString(boolean skipDefaultTimeZone) {
        return toString(getFormat(), skipDefaultTimeZone);
    }

    /**
     * Returns null when no calendar is held, rather than throwing.
     */
    public String toString(DateFormat format, boolean skipDefaultTimeZone) {
        return mCalendar == null ? null : TimeUtils.calendarToString(mCalendar, format, skipDefaultTimeZone);
    }

    /**
     * A presence flag goes first so readObject knows whether a string follows. Both methods must
     * read and write the flag and the string in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeBoolean(mCalendar != null);
        if (mCalendar != null) {
            out.writeUTF(TimeUtils.calendarToStringWithoutTimeZone(mCalendar));
        }
    }

    /**
     * A false flag leaves mCalendar null, matching the state that was written.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        boolean calendarIsPresent = in.readBoolean();
        if (calendarIsPresent) {
            mCalendar = TimeUtils.stringToCalendarWithoutTimeZone(in.readUTF());
        }
    }
}
