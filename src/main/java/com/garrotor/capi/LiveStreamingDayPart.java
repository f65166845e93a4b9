package com.garrotor.capi;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Models a day part item containing day of the week and time functionality.
 */
public class LiveStreamingDayPart implements Parcelable
{
    /**
     * Element name that parse() requires the parser to be positioned on when it starts.
     */
    private static final String LIVE_STREAMING_DAYPART = "live_streaming_daypart";

    /**
     * These attribute names serve both as XML attribute names in parse() and as keys in load() and
     * save().
     */
    private static final String DAY = "day";
    private static final String FROM_TIME = "fromTime";
    private static final String TO_TIME = "toTime";

    private String day;
    private String fromTimeStr;
    private String toTimeStr;

    private int dayOfWeek;
    private int fromHours;
    private int fromMinutes;
    private int toHours;
    private int toMinutes;
    /**
     * Set from whichever time string first yields an offset; later setters keep it once it is
     * non-empty.
     */
    private String gmtStr;
    private String fromTimeClean;
    private String toTimeClean;

    /**
     * Day of the week enum DayOfWeek
     */
    enum DayOfWeek
    {
        /**
         * Values are Calendar.SUNDAY through Calendar.SATURDAY, so getValue() can be passed to
         * Calendar.DAY_OF_WEEK.
         */
        SUNDAY(Calendar.SUNDAY),
        MONDAY(Calendar.MONDAY),
        TUESDAY(Calendar.TUESDAY),
        WEDNESDAY(Calendar.WEDNESDAY),
        THURSDAY(Calendar.THURSDAY),
        FRIDAY(Calendar.FRIDAY),
        SATURDAY(Calendar.SATURDAY);

        private final int day;

        DayOfWeek(int day)
        {
            this.day = day;
        }

        public int getValue()
        {
            return day;
        }

        /**
         * Matches the enum name case-insensitively, e.g. "monday" gives 2; a null or unknown name
         * is logged and gives 0 instead of throwing.
         */
        public static int getIntValue(String dayStr)
        {
            int value = 0;
            try
            {
                value = valueOf(dayStr.toUpperCase()).getValue();
            }
            catch (Exception ex)
            {
                Logger.logWarning("getIntValue: " + ex.getMessage());
            }

            return value;
        }
    }

    public LiveStreamingDayPart()
    {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the two must change together.
     */
    private LiveStreamingDayPart(Parcel source)
    {
        day = source.readString();
        dayOfWeek = source.readInt();
        fromHours = source.readInt();
        fromMinutes = source.readInt();
        fromTimeStr = source.readString();
        toHours = source.readInt();
        toMinutes = source.readInt();
        toTimeStr = source.readString();
        gmtStr = source.readString();
        fromTimeClean = source.readString();
        toTimeClean = source.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order must mirror the Parcel constructor field for field.
        dest.writeString(day);
        dest.writeInt(dayOfWeek);
        dest.writeInt(fromHours);
        dest.writeInt(fromMinutes);
        dest.writeString(fromTimeStr);
        dest.writeInt(toHours);
        dest.writeInt(toMinutes);
        dest.writeString(toTimeStr);
        dest.writeString(gmtStr);
        dest.writeString(fromTimeClean);
        dest.writeString(toTimeClean);
    }

    /**
     * Access to the live streaming daypart day
     *
     * @return String value
     */
    public String getDay()
    {
        return day;
    }

    /**
     * Keeps dayOfWeek in step with day; this is the only place dayOfWeek is derived.
     */
    void setDay(String day)
    {
        this.day = day;
        this.dayOfWeek = DayOfWeek.getIntValue(day);
    }

    /**
     * Access to the live streaming daypart day of the week
     *
     * @return int value
     */
    public int getDayOfWeek()
    {
        return dayOfWeek;
    }

    /**
     * Access to the live streaming daypart "from time" hours
     *
     * @return int value
     */
    public int getFromHours()
    {
        return fromHours;
    }

    /**
     * Access to the live streaming daypart "from time" minutes
     *
     * @return int value
     */
    public int getFromMinutes()
    {
        return fromMinutes;
    }

    /**
     * Access to the live streaming daypart "to time" hours
     *
     * @return int value
     */
    public int getToHours()
    {
        return toHours;
    }

    /**
     * Access to the live streaming daypart "to time" minutes
     *
     * @return int value
     */
    public int getToMinutes()
    {
        return toMinutes;
    }

    /**
     * Access to the live streaming from time string
     *
     * @return String value
     */
    public String getFromTimeStr()
    {
        return fromTimeStr;
    }

    /**
     * Derives the clean form, hours, minutes and possibly the offset; an empty string leaves
     * hours, minutes and offset unchanged.
     */
    void setFromTimeStr(String fromTimeStr)
    {
        this.fromTimeStr = fromTimeStr;
        fromTimeClean = cleanupTime(fromTimeStr);
        if (!TextUtils.isEmpty(fromTimeStr))
        {
            fromHours = parseUnit(fromTimeStr, false);
            fromMinutes = parseUnit(fromTimeStr, true);
            // Only the first offset found is kept, so with load() the from time wins over the to
            // time.
            if (TextUtils.isEmpty(gmtStr))
            {
                gmtStr = parseGmtStr(fromTimeStr);
            }
        }
    }

    /**
     * Access to the live streaming to time
     *
     * @return String value
     */
    public String getToTimeStr()
    {
        return toTimeStr;
    }

    /**
     * Access to the gmt information
     *
     * @return String value
     */
    public String getGmString()
    {
        return gmtStr;
    }

    /**
     * Access to the live streaming clean (HH:MM) from time
     *
     * @return String value
     */
    public String getCleanFromTime()
    {
        return fromTimeClean;
    }

    /**
     * Access to the live streaming clean (HH:MM) to time
     *
     * @return String value
     */
    public String getCleanToTime()
    {
        return toTimeClean;
    }

    void setToTimeStr(String toTimeStr)
    {
        this.toTimeStr = toTimeStr;
        toTimeClean = cleanupTime(toTimeStr);
        if (!TextUtils.isEmpty(toTimeStr))
        {
            toHours = parseUnit(toTimeStr, false);
            toMinutes = parseUnit(toTimeStr, true);
            if (TextUtils.isEmpty(gmtStr))
            {
                gmtStr = parseGmtStr(toTimeStr);
            }
        }
    }

    /**
     * Parse the specified time string unit (hours/minutes)
     *
     * @param value    The string value to be parsed
     * @param parseMin Flag to indicate if the minutes should be parsed or not
     * @return int The integer value stored in the string
     */
    private int parseUnit(String value, boolean parseMin)
    {
        // Index 0 is hours and 1 is minutes, e.g. "14:30" gives 14 and 30; a missing or
        // non-numeric field gives 0.
        int units;
        int location = parseMin ? 1 : 0;

        units = 0;
        String[] times = value.split(":");
        try
        {
            if (times.length > location)
            {
                units = Integer.valueOf(times[location]);
            }
        }
        catch (NumberFormatException nfe)
        {
            Logger.logWarning("parseUnit: " + nfe.getMessage());
        }

        return units;
    }

    /**
     * Parse the time for GMT information
     *
     * @param value    The string value to be parsed
     * @return String The gmt string information
     */
    private String parseGmtStr(String value)
    {
        String strRet = null;

        // The third colon field is read only to decide whether a "+" sign is prepended; it stays 0
        // when missing or not numeric.
        int gmtHour = 0;
        int index;
        String[] times = value.split(":");
        try
        {
            if (times.length > 2)
            {
                gmtHour = Integer.valueOf(times[2]);
            }
        }
        catch (NumberFormatException nfe)
        {
            Logger.logWarning("parseGmtStr: " + nfe.getMessage());
        }

        try
        {
            if (times.length > 3)
            {
                index = value.indexOf(":");
                int secondIndex = value.indexOf(":", index + 1);
                strRet = value.substring(secondIndex + 1);
            }
            else if (times.length > 2)
            {
                index = value.indexOf(":", value.indexOf(":") + 1);
                strRet = value.substring(index + 1);
            }

            // A zero or negative offset, or one already carrying "+", follows the "GMT" prefix
            // unchanged.
            if (strRet != null)
            {
                strRet = String.format("GMT%s%s", ((gmtHour > 0) && (!strRet.contains("+"))) ? "+" : "", strRet);
            }
        }
        catch (IndexOutOfBoundsException iobe)
        {
            Logger.logWarning("parseGmtStr: " + iobe.getMessage());
        }

        return strRet;
    }

    /**
     * Clean up the provided time string
     *
     * @param value    The string value to be parsed
     * @return String The cleaned up time string (in HH:MM format)
     */
    private String cleanupTime(String value)
    {
        // Keeps only the first two colon fields, e.g. "9:05:-4" gives "9:05"; a value without a
        // colon gets ":00", e.g. "9" gives "9:00". Hours are not zero-padded.
        String time = "";
        String[] times = value == null ? new String[0] : value.split(":");

        try
        {
            if (times.length > 1)
            {
                time = String.format("%s:%s", times[0], times[1]);
            }
            else if (times.length > 0)
            {
                time = String.format("%s:00", times[0]);
            }
        }
        catch (IndexOutOfBoundsException iobe)
        {
            Logger.logWarning("cleanupTime: " + iobe.getMessage());
        }
        return time;
    }

    /**
     * Report if the live stream can be presented on the screen
     *
     * @return boolean value indicating whether the live stream can be shown or not
     */
    public boolean isLiveStreamAvailable()
    {
        // The window is [from, to) on dayOfWeek in the current Sunday-to-Saturday week, in the
        // daypart's own time zone.
        boolean available = true;

        // Stores "0" back into gmtStr; TimeZone.getTimeZone falls back to GMT for any ID it cannot
        // parse.
        if (TextUtils.isEmpty(gmtStr))
        {
            gmtStr = "0";
        }

        //immitate real sunday
        GregorianCalendar startCalendar = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getTimeZone(gmtStr));
        // With Sunday as first day, setting DAY_OF_WEEK resolves within the week that contains
        // today.
        startCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
        startCalendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        startCalendar.set(Calendar.HOUR_OF_DAY, fromHours);
        startCalendar.set(Calendar.MINUTE, fromMinutes);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);

        //immitate real sunday
        GregorianCalendar endCalendar = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getTimeZone(gmtStr));
        endCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
        endCalendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        endCalendar.set(Calendar.HOUR_OF_DAY, toHours);
        endCalendar.set(Calendar.MINUTE, toMinutes);
        endCalendar.set(Calendar.SECOND, 0);
        endCalendar.set(Calendar.MILLISECOND, 0);

        long startTime = startCalendar.getTimeInMillis();
        // A to time at or before the from time gives endTime <= startTime, so such a window never
        // reports available; windows do not cross midnight.
        long endTime = endCalendar.getTimeInMillis();
        long myTime;

        //immitate real sunday
        GregorianCalendar myCalendar = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getDefault());
        myCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
        // Epoch milliseconds are zone-independent, so the device's default zone does not shift the
        // comparison.
        myTime = myCalendar.getTimeInMillis();

        // Start is inclusive and end exclusive.
        available = myTime >= startTime && myTime < endTime;

        return available;
    }

    /**
     * Load the daypart fields from the ValueSource provided
     *
     * @param values A ValueSource interface containing the daypart data.
     */
    void load(ValueSource values)
    {
        // setFromTimeStr runs before setToTimeStr so the from time supplies the offset when both
        // carry one.
        setDay(values.getValue(DAY, null));
        setFromTimeStr(values.getValue(FROM_TIME, null));
        setToTimeStr(values.getValue(TO_TIME, null));
    }

    /**
     * Save the daypart fields to the ContentValues provided
     *
     * @param values The ContentValues used to store the daypart data.
     */
    void save(ContentValues values)
    {
        values.put(DAY, day);
        values.put(FROM_TIME, fromTimeStr);
        values.put(TO_TIME, toTimeStr);
    }

    /**
     * Parse the daypart item using the provided parser
     *
     * @param parser The XmlPullParser used for parsing the daypart item
     */
    void parse(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // Throws unless the current event is the START_TAG of the daypart element.
        parser.require(XmlPullParser.START_TAG, null, LIVE_STREAMING_DAYPART);
        int eventType = parser.getEventType();

        // Reads attributes of start tags until the first END_TAG; for an empty daypart element
        // that is its own end tag. Unknown attributes are ignored.
        while (eventType != XmlPullParser.END_TAG)
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                for (int idx = 0; idx < parser.getAttributeCount(); ++idx)
                {
                    String attrName = parser.getAttributeName(idx);
                    String value = parser.getAttributeValue(idx);

                    if (attrName.equals(DAY))
                    {
                        setDay(value);
                    }
                    else if (FROM_TIME.equals(attrName))
                    {
                        setFromTimeStr(value);
                    }
                    else if (TO_TIME.equals(attrName))
                    {
                        setToTimeStr(value);
                    }
                }
            }
            eventType = parser.next();
        }

    }

    /**
     * Required by Parcelable; delegates to the private Parcel constructor.
     */
    public static final Creator<LiveStreamingDayPart> CREATOR = new Creator<LiveStreamingDayPart>()
    {
        @Override
        public LiveStreamingDayPart createFromParcel(Parcel source)
        {
            return new LiveStreamingDayPart(source);
        }

        @Override
        public LiveStreamingDayPart[] newArray(int size)
        {
            return new LiveStreamingDayPart[size];
        }
    };

}
