/*
 * Tests LiveStreamingDayPart, a day plus a from time and a to time, where the text after the
 * second colon is a GMT offset. It covers whether the part is available now, how the offset and
 * times are parsed, and that the fields survive loading from preferences, saving to ContentValues
 * and a Parcel round trip. Each part is built by parsing one self-closing live_streaming_daypart
 * element. The availability test picks an offset where the current hour leaves room for a two-hour
 * window.
 */
package com.garrotor.capi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Parcel;
import android.util.Xml;

import java.io.StringReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

import testsupport.RoboBase;

public class LiveStreamingDayPartTest extends RoboBase {

    private static LiveStreamingDayPart parse(String day, String from, String to) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // Fills day, fromTime and toTime into a single element; nextTag moves onto its start tag,
        // which is where parse reads from.
        parser.setInput(new StringReader(String.format(
                "<live_streaming_daypart day=\"%s\" fromTime=\"%s\" toTime=\"%s\"/>", day, from, to)));
        parser.nextTag();
        LiveStreamingDayPart part = new LiveStreamingDayPart();
        part.parse(parser);
        return part;
    }

    /** An offset from GMT in whole hours at which it is now between 02:00 and 21:00. */
    private static int offsetWithRoomAroundNow() {
        // Consecutive offsets give consecutive local hours, and only 22, 23, 0 and 1 are rejected.
        // At most four steps fail, so the result lies between -11 and -7, and hour-1 and hour+1
        // stay on the same day.
        for (int offset = -11; ; offset++) {
            int hour = Calendar.getInstance(TimeZone.getTimeZone(gmt(offset))).get(Calendar.HOUR_OF_DAY);
            if (hour >= 2 && hour <= 21) {
                return offset;
            }
        }
    }

    private static String gmt(int offset) {
        // The sign is always written, so 4 gives "GMT+4" and -4 gives "GMT-4".
        return String.format(Locale.US, "GMT%+d", offset);
    }

    private static Calendar nowAt(int offset) {
        return Calendar.getInstance(TimeZone.getTimeZone(gmt(offset)));
    }

    private static String dayName(Calendar calendar) {
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
    }

    @Test
    public void availableOnlyWithinItsWindowOnItsDayInItsOwnOffset() throws Exception {
        int offset = offsetWithRoomAroundNow();
        Calendar now = nowAt(offset);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // For example, hour 14 at offset -9 gives a window from "13:00:-9" to "15:00:-9", around
        // the current time in that offset.
        String from = (hour - 1) + ":00:" + offset;
        String to = (hour + 1) + ":00:" + offset;

        LiveStreamingDayPart part = parse(dayName(now), from, to);
        assertEquals(gmt(offset), part.getGmString());
        assertTrue(part.isLiveStreamAvailable());

        // Moves the calendar itself forward, so dayName(now) gives tomorrow's name from here on.
        now.add(Calendar.DAY_OF_WEEK, 1);
        assertFalse("another day", parse(dayName(now), from, to).isLiveStreamAvailable());
        // At offset+3 it is now hour+3 there, which lies outside the window from hour-1 to hour+1.
        int elsewhere = offset + 3;
        assertFalse("another offset", parse(dayName(nowAt(offset)), (hour - 1) + ":00:" + elsewhere,
                (hour + 1) + ":00:" + elsewhere).isLiveStreamAvailable());
        // Swapping the times gives a window that ends before it starts, and the assertion expects
        // that to be unavailable.
        assertFalse("end before start", parse(dayName(nowAt(offset)), to, from).isLiveStreamAvailable());
    }

    @Test
    public void offsetIsTheTextAfterTheSecondColon() throws Exception {
        assertEquals("GMT-4", parse("monday", "9:05:-4", "10:00").getGmString());
        assertEquals("GMT+4", parse("monday", "9:05:4", "10:00").getGmString());
        // Everything after the second colon is kept, so "-5:00" yields "GMT-5:00".
        assertEquals("GMT-5:00", parse("monday", "9:30:-5:00", "10:00").getGmString());
        LiveStreamingDayPart part = parse("monday", "9:30:-5:00", "17:45:-5:00");
        // getCleanFromTime drops the offset part, and the to time splits into hours 17 and minutes
        // 45.
        assertEquals("9:30", part.getCleanFromTime());
        assertEquals(17, part.getToHours());
        assertEquals(45, part.getToMinutes());
    }

    @Test
    public void loadSaveAndParcelKeepTheFields() throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        values.put("day", "Friday");
        values.put("fromTime", "18:30:-6");
        values.put("toTime", "20:00:-6");
        LiveStreamingDayPart loaded = new LiveStreamingDayPart();
        loaded.load(new UserPreferences(values));
        LiveStreamingDayPart parsed = parse("Friday", "18:30:-6", "20:00:-6");
        for (LiveStreamingDayPart part : new LiveStreamingDayPart[] {loaded, parsed}) {
            // The day name maps to the matching Calendar constant.
            assertEquals(Calendar.FRIDAY, part.getDayOfWeek());
            assertEquals(18, part.getFromHours());
            assertEquals(30, part.getFromMinutes());
            assertEquals("GMT-6", part.getGmString());
        }

        ContentValues saved = new ContentValues();
        // save writes back the same day and time strings that were loaded.
        loaded.save(saved);
        assertEquals("Friday", saved.getAsString("day"));
        assertEquals("18:30:-6", saved.getAsString("fromTime"));
        assertEquals("20:00:-6", saved.getAsString("toTime"));

        Parcel parcel = Parcel.obtain();
        loaded.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is reset to 0 before reading.
        parcel.setDataPosition(0);
        LiveStreamingDayPart copy = LiveStreamingDayPart.CREATOR.createFromParcel(parcel);
        assertEquals(loaded.getDay(), copy.getDay());
        assertEquals(loaded.getDayOfWeek(), copy.getDayOfWeek());
        assertEquals(loaded.getFromTimeStr(), copy.getFromTimeStr());
        assertEquals(loaded.getToTimeStr(), copy.getToTimeStr());
        assertEquals(loaded.getToHours(), copy.getToHours());
        assertEquals(loaded.getToMinutes(), copy.getToMinutes());
        assertEquals(loaded.getGmString(), copy.getGmString());
        assertEquals(loaded.getCleanFromTime(), copy.getCleanFromTime());
        assertEquals(loaded.getCleanToTime(), copy.getCleanToTime());
    }

    @Test
    public void loadWithoutAToTimeKeepsTheRest() {
        Map<String, String> values = new HashMap<String, String>();
        values.put("day", "Friday");
        values.put("fromTime", "18:30:-6");
        LiveStreamingDayPart part = new LiveStreamingDayPart();
        // A missing toTime does not stop the day, from time and offset from loading.
        part.load(new UserPreferences(values));
        assertEquals(18, part.getFromHours());
        assertEquals("GMT-6", part.getGmString());
    }

    @Test
    public void unknownDayGivesZero() throws Exception {
        // 0 matches no Calendar weekday constant, since those start at SUNDAY = 1.
        assertEquals(0, parse("someday", "9:00", "10:00").getDayOfWeek());
    }
}
