/*
 * Tests the daily reminder at two levels. Reminder stores settings, schedules alarms through
 * AlarmManager and posts a notification when its broadcast arrives. ReminderPlan decides when a
 * slot is next due, whether a minute is quiet and whether a late alarm is still delivered. Times
 * are minutes of the day, so 480 is 08:00, 1320 is 22:00 and 1440 is out of range; -1 leaves a
 * slot or bound unset. The plan tests use fixed dates and zones, so day changes and a
 * daylight-saving gap come out the same on any machine.
 */
package app.tellezo.daily;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private Context context;

    /**
     * Notification permission is granted before each test, so the receiver test can post its
     * notification.
     */
    @Before public void allow() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * A reminder set for the current minute is not scheduled for today: the alarm is due at the
     * same minute tomorrow. At 14:05, for example, minute is 845, and the trigger is 14:05 on the
     * next day.
     */
    @Test public void alarmAtItsSlotPostsAndSetsTheNext() {
        var now = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        int minute = now.getHour() * 60 + now.getMinute();
        Reminder.set(context, minute, false);
        var alarms = shadowOf(context.getSystemService(AlarmManager.class));
        var scheduled = alarms.getNextScheduledAlarm();
        assertEquals(now.plusDays(1).toInstant().toEpochMilli(), scheduled.getTriggerAtMs());
        // The scheduled alarm is cancelled so that the later check only sees an alarm that
        // onReceive itself schedules.
        context.getSystemService(AlarmManager.class).cancel(scheduled.operation);
        assertNull(alarms.getNextScheduledAlarm());

        // The broadcast carries the slot index and its due time in epoch milliseconds. Delivered
        // on time, it posts exactly one notification with the English text and schedules the next
        // alarm.
        new Reminder().onReceive(context, new Intent(context, Reminder.class).setAction(Reminder.ACTION)
                .putExtra("slot", 0).putExtra("due", now.toInstant().toEpochMilli()));
        var posted = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Time for your daily check-in", posted.get(0).extras.getString("android.text"));
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    /**
     * The plan's own JSON form: version 1, the main minute, the other slots and the quiet window
     * from 22:00 to 06:00, with motivation left at -1.
     */
    private static final String PLAN = "{\"v\":1,\"minute\":480,\"morning\":420,\"motivation\":-1,"
            + "\"pause\":900,\"quietFrom\":1320,\"quietTo\":360}";

    /**
     * setAdvanced stores a plan only in exactly this form, and settings returns the stored JSON
     * unchanged.
     */
    @Test public void planDecodingAcceptsOnlyItsOwnForm() {
        assertTrue(Reminder.setAdvanced(context, 480, true, PLAN));
        assertEquals(PLAN, Reminder.settings(context));
        // Each case is refused on its own: another version, a main minute of 490 that disagrees
        // with the plan's 480, a fraction, the out-of-range 1440, and a number written as a
        // string.
        assertFalse(Reminder.setAdvanced(context, 480, true, PLAN.replace("\"v\":1", "\"v\":2")));
        assertFalse(Reminder.setAdvanced(context, 490, true, PLAN));
        assertFalse(Reminder.setAdvanced(context, 480, true, PLAN.replace("900", "900.5")));
        assertFalse(Reminder.setAdvanced(context, 480, true, PLAN.replace("900", "1440")));
        assertFalse(Reminder.setAdvanced(context, 480, true, PLAN.replace("900", "\"900\"")));
        // Refusals leave the stored plan as it was.
        assertEquals(PLAN, Reminder.settings(context));
    }

    private static final ZoneId TEHRAN = ZoneId.of("Asia/Tehran"), NEW_YORK = ZoneId.of("America/New_York");

    /**
     * The last two arguments are the quiet window's start and end. The start is included and the
     * end excluded. When the start is later than the end, the window wraps past midnight, so 22:00
     * to 07:00 covers 1400 and 0 but not 420 or 600.
     */
    @Test public void quietWindowsAndValidity() {
        var wrapping = new ReminderPlan(480, -1, -1, -1, 1320, 420);
        assertTrue(wrapping.quiet(1400));
        assertTrue(wrapping.quiet(0));
        assertFalse(wrapping.quiet(420));
        assertFalse(wrapping.quiet(600));
        var day = new ReminderPlan(480, -1, -1, -1, 600, 700);
        assertTrue(day.quiet(600));
        assertFalse(day.quiet(700));
        // valid() refuses each of these plans: no main minute, a second slot equal to the main
        // one, a window with one bound, an empty window, a slot at 1380 inside the 22:00 to 07:00
        // window, and a minute of 1440.
        assertTrue(wrapping.valid());
        assertFalse(new ReminderPlan(-1, 420, -1, -1, -1, -1).valid());
        assertFalse(new ReminderPlan(480, 480, -1, -1, -1, -1).valid());
        assertFalse(new ReminderPlan(480, -1, -1, -1, 600, -1).valid());
        assertFalse(new ReminderPlan(480, -1, -1, -1, 600, 600).valid());
        assertFalse(new ReminderPlan(480, -1, -1, 1380, 1320, 420).valid());
        assertFalse(new ReminderPlan(480, -1, -1, 1440, -1, -1).valid());
    }

    /**
     * next picks the earliest slot after the given time. From 06:00, slot 1 at 07:00 (420) comes
     * before 08:00 and 20:00. From 21:00 all three have passed, so it is 07:00 on the next day,
     * still slot 1.
     */
    @Test public void nextFindsTheEarliestSlotAcrossDaysAndGaps() {
        var plan = new ReminderPlan(480, 420, -1, 1200, -1, -1);
        var morning = ZonedDateTime.of(2026, 3, 1, 6, 0, 0, 0, TEHRAN);
        var next = plan.next(morning);
        assertEquals(1, next.slot);
        assertEquals(morning.withHour(7).toInstant().toEpochMilli(), next.due);
        next = plan.next(morning.withHour(21));
        assertEquals(1, next.slot);
        assertEquals(morning.plusDays(1).withHour(7).toInstant().toEpochMilli(), next.due);
        // 02:30 does not exist in New York on 8 March 2026; the next day's 02:30 is taken.
        var gap = new ReminderPlan(150, -1, -1, -1, -1, -1);
        next = gap.next(ZonedDateTime.of(2026, 3, 8, 1, 0, 0, 0, NEW_YORK));
        assertEquals(ZonedDateTime.of(2026, 3, 9, 2, 30, 0, 0, NEW_YORK).toInstant().toEpochMilli(), next.due);
    }

    /**
     * With slot 0 at 08:00 and slot 1 at 08:10, the 08:00 alarm is delivered at 08:05 but refused
     * at 08:15. Slot 1 given slot 0's due time is refused too.
     */
    @Test public void deliverRefusesStaleLateAndQuietAlarms() {
        var plan = new ReminderPlan(480, 490, -1, -1, 1320, 420);
        var due = ZonedDateTime.of(2026, 3, 1, 8, 0, 0, 0, TEHRAN);
        long at = due.toInstant().toEpochMilli();
        assertTrue(plan.deliver(0, at, due.plusMinutes(5)));
        assertFalse(plan.deliver(0, at, due.plusMinutes(15)));
        assertFalse(plan.deliver(1, at, due.plusMinutes(5)));
        // With no second slot, the same alarm is still delivered 119 minutes late and refused at
        // 120.
        var late = new ReminderPlan(480, -1, -1, -1, 1320, 420);
        assertTrue(late.deliver(0, at, due.plusMinutes(119)));
        assertFalse(late.deliver(0, at, due.plusMinutes(120)));
        var evening = due.withHour(21).withMinute(30);
        // A 21:30 alarm is refused at 22:15, inside the 22:00 quiet window, but delivered at
        // 21:40.
        var quiet = new ReminderPlan(1290, -1, -1, -1, 1320, 420);
        assertFalse(quiet.deliver(0, evening.toInstant().toEpochMilli(), evening.plusMinutes(45)));
        assertTrue(quiet.deliver(0, evening.toInstant().toEpochMilli(), evening.plusMinutes(10)));
    }
}
