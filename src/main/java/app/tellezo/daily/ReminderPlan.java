/*
 * Holds up to four daily reminder times in minutes past midnight, where slot 0 is required and -1
 * switches the others off. It also holds an optional quiet window from "from" up to, but not
 * including, "to", which may wrap past midnight. valid() enforces ranges and distinct times,
 * next() finds the earliest future slot, and deliver() decides whether a fired alarm is still
 * current.
 */
package app.tellezo.daily;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;

final class ReminderPlan {
    static final class Next {
        final long due;
        final int slot;
        Next(long due, int slot) { this.due = due; this.slot = slot; }
    }

    final int[] slots;
    final int from;
    final int to;

    ReminderPlan(int minute, int morning, int motivation, int pause, int from, int to) {
        slots = new int[]{ minute, morning, motivation, pause };
        this.from = from; this.to = to;
    }

    /**
     * When from is after to, the window wraps midnight. With from 1320 and to 420, minute 1400 is
     * quiet and minute 600 is not.
     */
    boolean quiet(int minute) {
        if (from < 0) return false;
        return from < to ? minute >= from && minute < to : minute >= from || minute < to;
    }

    /**
     * Quiet bounds must both be -1 or both be set and unequal. Every active slot must be in range,
     * unique and outside the quiet window.
     */
    boolean valid() {
        if (slots[0] < 0 || from < -1 || from >= 1440 || to < -1 || to >= 1440
                || (from == -1) != (to == -1) || (from >= 0 && from == to)) return false;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == -1) continue;
            if (slots[i] < 0 || slots[i] >= 1440 || quiet(slots[i])) return false;
            for (int j = 0; j < i; j++) if (slots[j] == slots[i]) return false;
        }
        return true;
    }

    String json() {
        return "{\"v\":1,\"minute\":" + slots[0] + ",\"morning\":" + slots[1]
                + ",\"motivation\":" + slots[2] + ",\"pause\":" + slots[3]
                + ",\"quietFrom\":" + from + ",\"quietTo\":" + to + "}";
    }

    /**
     * Tries today, tomorrow and the day after, and returns the earliest slot on the first day that
     * has one. Times that fall in a clock-change gap do not round-trip, so they are skipped, as
     * are times not after now.
     */
    Next next(ZonedDateTime now) {
        if (!valid()) return null;
        for (int d = 0; d < 3; d++) {
            Next best = null;
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] < 0) continue;
                LocalDateTime local = now.toLocalDate().plusDays(d)
                        .atTime(slots[i] / 60, slots[i] % 60);
                ZonedDateTime ts = local.atZone(now.getZone());
                if (!local.equals(ts.toLocalDateTime()) || !ts.isAfter(now)) continue;
                long due = ts.toInstant().toEpochMilli();
                if (best == null || due < best.due) best = new Next(due, i);
            }
            if (best != null) return best;
        }
        return null;
    }

    /**
     * Rejects delivery during quiet hours, after a delay of 7,200,000 ms (two hours) or more, or
     * when due's local minute no longer matches the slot.
     */
    boolean deliver(int slot, long due, ZonedDateTime now) {
        if (!valid() || slot < 0 || slot >= slots.length || slots[slot] < 0 || due < 0
                || quiet(now.getHour() * 60 + now.getMinute())) return false;
        long delay = now.toInstant().toEpochMilli() - due;
        if (delay < 0 || delay >= 7_200_000L) return false;
        ZonedDateTime fired = Instant.ofEpochMilli(due).atZone(now.getZone());
        if (fired.getHour() * 60 + fired.getMinute() != slots[slot]) return false;
        Next next = next(fired);
        // Skips a stale alarm when a later slot is already due. With slots 480 and 490, an alarm
        // for 480 handled at 8:15 finds 8:10 has passed, so it returns false.
        return next == null || next.due > now.toInstant().toEpochMilli();
    }
}
