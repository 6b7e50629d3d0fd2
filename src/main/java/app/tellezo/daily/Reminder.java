/*
 * Schedules and delivers a daily check-in notification plus optional morning, motivation and pause
 * reminders. Settings live in the "preferences" store under "minute", "fa" and a JSON plan under
 * CONFIG, and current() rebuilds a ReminderPlan from them. schedule() cancels the pending alarm
 * and sets one alarm for the plan's next slot, carrying "slot" and "due" extras. onReceive checks
 * those extras with ReminderPlan.deliver, posts if they are accepted, and then reschedules, so
 * each alarm chains to the next.
 */
package app.tellezo.daily;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.time.ZonedDateTime;

import org.json.JSONException;
import org.json.JSONObject;

public final class Reminder extends BroadcastReceiver {

    static final String ACTION  = "app.tellezo.daily.REMIND";
    static final String CHANNEL = "daily";
    private static final int    REQUEST = 9;
    private static final String CONFIG  = "localScheduleV1";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * True only when app notifications are on, the channel is not blocked, and POST_NOTIFICATIONS
     * is granted on API 33 and above. A channel that does not exist yet counts as allowed, since
     * post() creates it.
     */
    static boolean allowed(Context c) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        NotificationChannel ch = m.getNotificationChannel(CHANNEL);
        return m.areNotificationsEnabled()
                && (ch == null || ch.getImportance() != NotificationManager.IMPORTANCE_NONE)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Accepts only JSON integers from -1 to 1439, where -1 means off. Strings, decimals such as
     * 30.5, and 1440 all throw.
     */
    private static int field(JSONObject o, String k) throws JSONException {
        Object v = o.get(k);
        if (!(v instanceof Integer || v instanceof Long)) throw new JSONException("Invalid time");
        long n = ((Number) v).longValue();
        if (n < -1 || n >= 1440) throw new JSONException("Invalid time");
        return (int) n;
    }

    /**
     * Returns null for any bad input. Without raw JSON the plan is just the main minute, with the
     * other slots and quiet hours off. Raw JSON must have "v" 1 and the same "minute" as the
     * stored int, so a plan saved for another minute is dropped.
     */
    private static ReminderPlan decode(int minute, String raw) {
        if (minute < 0 || minute >= 1440) return null;
        if (raw == null) return new ReminderPlan(minute, -1, -1, -1, -1, -1);
        if (raw.length() > 512) return null;
        try {
            JSONObject o = new JSONObject(raw);
            if (field(o, "v") != 1 || field(o, "minute") != minute) return null;
            ReminderPlan p = new ReminderPlan(minute, field(o, "morning"), field(o, "motivation"),
                    field(o, "pause"), field(o, "quietFrom"), field(o, "quietTo"));
            return p.valid() ? p : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static ReminderPlan current(Context c) {
        SharedPreferences s = prefs(c);
        return decode(s.getInt("minute", -1), s.getString(CONFIG, null));
    }

    static String settings(Context c) {
        ReminderPlan p = current(c);
        return p == null ? "{}" : p.json();
    }

    /**
     * Clears any advanced plan. An out-of-range minute is stored as -1, which makes current()
     * return null, so schedule() cancels reminders. For example, set(c, -5, true) turns them off.
     */
    static void set(Context c, int minute, boolean fa) {
        prefs(c).edit().putInt("minute", minute < 0 || minute >= 1440 ? -1 : minute)
                .putBoolean("fa", fa).remove(CONFIG).apply();
        schedule(c);
    }

    /**
     * Validates before writing anything and also refuses when notifications are not allowed; in
     * both cases the stored settings stay unchanged. It stores p.json() rather than raw, so the
     * saved text is always the normalized form.
     */
    static boolean setAdvanced(Context c, int minute, boolean fa, String raw) {
        ReminderPlan p = decode(minute, raw);
        if (p == null || !allowed(c)) return false;
        prefs(c).edit().putInt("minute", minute).putBoolean("fa", fa).putString(CONFIG, p.json()).apply();
        schedule(c);
        return true;
    }

    static void schedule(Context c) {
        AlarmManager a = c.getSystemService(AlarmManager.class);
        Intent i = new Intent(c, Reminder.class).setAction(ACTION);
        // FLAG_NO_CREATE only looks up an existing alarm. PendingIntent matching ignores extras,
        // so this finds the pending alarm whatever slot it carried.
        PendingIntent old = PendingIntent.getBroadcast(c, REQUEST, i,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (old != null) { a.cancel(old); old.cancel(); }
        ReminderPlan p = current(c);
        if (p == null || !allowed(c)) {
            // Also removes a reminder already on screen when reminders are off or not allowed.
            c.getSystemService(NotificationManager.class).cancel(REQUEST);
            return;
        }
        ReminderPlan.Next n = p.next(ZonedDateTime.now());
        // A null result means no slot can be reached within three days, so no alarm is set.
        if (n == null) return;
        i.putExtra("slot", n.slot).putExtra("due", n.due);
        PendingIntent next = PendingIntent.getBroadcast(c, REQUEST, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // This alarm may fire late while the device is idle; deliver() tolerates up to two hours
        // of delay.
        a.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, n.due, next);
    }

    /**
     * Slot numbers follow ReminderPlan.slots order: 0 is the main check-in, 1 morning, 2
     * motivation and 3 pause. Slot 2 rotates through four lines by day, so day 45 gives 45 % 4 =
     * 1, the second line.
     */
    private static String message(int slot, boolean fa, int day) {
        if (slot == 1) return fa ? "برای امروز یک قدم کوچک انتخاب کن." : "Choose one small step for today.";
        if (slot == 2) {
            String[] farsi = {
                "قدم\u200cهای کوچک هم مهم\u200cاند.",
                "برای خودت کمی وقت بگذار.",
                "امروز فرصت تازه\u200cای است.",
                "به خودت بابت تلاشت اعتبار بده."
            };
            String[] english = {
                "Small steps count.",
                "Make a little time for yourself.",
                "Today is a fresh start.",
                "Give yourself credit for trying."
            };
            return (fa ? farsi : english)[day % 4];
        }
        if (slot == 3) return fa ? "وقت یک مکث کوتاه است." : "Time for a short pause.";
        return fa ? "وقت مرور امروز است" : "Time for your daily check-in";
    }

    /**
     * Every reminder uses notification id REQUEST, so a new one replaces the previous one.
     * VISIBILITY_SECRET keeps it off the lock screen.
     */
    private static void post(Context c, int slot, int day) {
        boolean fa = prefs(c).getBoolean("fa", true);
        NotificationManager m = c.getSystemService(NotificationManager.class);
        m.createNotificationChannel(new NotificationChannel(CHANNEL,
                fa ? "یادآور روزانه" : "Daily check-in", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(c, REQUEST,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        m.notify(REQUEST, new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.notice)
                .setContentTitle(fa ? "دود باما" : "DoodBama")
                .setContentText(message(slot, fa, day))
                .setAutoCancel(true)
                .setContentIntent(open)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .build());
    }

    /**
     * The finally block reschedules even after an early return or a SecurityException, so the
     * alarm chain never stops after a rejected or failed delivery.
     */
    @Override public void onReceive(Context c, Intent i) {
        try {
            if (i == null || !ACTION.equals(i.getAction()) || !allowed(c)) return;
            ReminderPlan p = current(c);
            ZonedDateTime now = ZonedDateTime.now();
            int slot = i.getIntExtra("slot", -1);
            if (p != null && p.deliver(slot, i.getLongExtra("due", -1), now)) {
                post(c, slot, now.getDayOfYear());
            }
        } catch (SecurityException ignored) {
        } finally {
            schedule(c);
        }
    }
}
