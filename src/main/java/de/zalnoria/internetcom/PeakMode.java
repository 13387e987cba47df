/*
 * Schedules a recurring peak window through AlarmManager broadcasts of "startPM" and "stopPM" to
 * ScreenReceiver, following the same pattern as NightMode but reading the "pm" preference keys.
 * Start and stop times come as hour and minute strings from "InternetTimer", with one weekday set
 * and one weekend set of enabled days. startPeakMode needs ReceiverService to be running. It
 * computes the current or next start in calcStartTime and stores it in
 * current_or_next_PM_calender. StopPeakMode adds DurationPM to that stored start, so it should
 * follow a start call on the same instance. StartPMin works out a start from today's clock alone,
 * and the formatting helpers turn intervals into the strings used for logging and toasts.
 */
package de.zalnoria.internetcom;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.widget.Toast;

import de.zalnoria.utils.MyLogger;

import java.util.ArrayList;
import java.util.Calendar;

public class PeakMode {
    Context context = null;
    SharedPreferences mPrefs;
    SharedPreferences.Editor editor;
    /**
     * Becomes true only inside Time2String, when the interval to format is zero or negative.
     */
    boolean isRunning = false;
    /**
     * Written by startPeakMode and read by StopPMin; before any start call it holds the
     * construction time.
     */
    Calendar current_or_next_PM_calender = Calendar.getInstance(); // current
                                                                   // or next
    AlarmManager alarmManager;
    /**
     * One static reference shared by every instance, holding whichever start or stop PendingIntent
     * was built last.
     */
    static PendingIntent pendingIntentPM;

    String pm_start_time;
    String pm_stop_time;
    /**
     * Cleared by whichever start or stop call shows the toast, so each request yields at most one
     * toast.
     */
    public static boolean showToast = false;

    @SuppressLint("InlinedApi")
    public PeakMode(Context c) {
        context = c;
        mPrefs = context.getSharedPreferences("InternetTimer",
                Context.MODE_MULTI_PROCESS);
        editor = mPrefs.edit();
        alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Only the first construction enables the weekday keys and stores the flag, so later day
        // choices are kept.
        if (mPrefs.getBoolean("pmDaysFirstTime", true)) {
            setAllDaysOn();
            editor.putBoolean("pmDaysFirstTime", false);
            editor.commit();
        }
    }

    void startPeakMode() {
        // Without a running ReceiverService, no alarm is set and no state changes.
        if (isServiceRunning()) {
            if (pendingIntentPM != null)
                alarmManager.cancel(pendingIntentPM); // stop pending PM events
            Intent intent = new Intent(context, ScreenReceiver.class);
            intent.setAction("startPM");
            pendingIntentPM = PendingIntent.getBroadcast(context, 1456123789,
                    intent, 0);
            // A past start here means the window is already in progress; the alarm then fires
            // right away and the text becomes "is running".
            current_or_next_PM_calender = calcStartTime();
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    current_or_next_PM_calender.getTimeInMillis(),
                    pendingIntentPM);
            ScreenReceiver.peakModeAlreadyManaged = true;
            pm_start_time = Time2String(current_or_next_PM_calender
                    .getTimeInMillis() - System.currentTimeMillis());
            MyLogger.Log((short) 19, pm_start_time);
            // The toast is skipped while a window is already running, and showToast then stays
            // set.
            if (showToast && !pm_start_time.equals("is running")) {
                toastStartPMtime();
                showToast = false;
            }
        }
    }

    // Check if Service already running
    private boolean isServiceRunning() {
        boolean isServiceFound = false;

        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Returns true at the first running service with the matching class name; otherwise the
        // false initial value is returned.
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if ("de.zalnoria.internetcom.ReceiverService".equals(service.service
                    .getClassName())) {
                return true;
            }
        }
        return isServiceFound;
    }

    Calendar calcStartTime() {
        // Each enabled day contributes its start in the current calendar week and the same instant
        // one week later and earlier, so windows that began last week and starts after this week's
        // have passed are covered. Example: on Sunday 12:00 with only Monday 08:00 enabled, the +1
        // week Monday is the next start whenever this week's Monday already lies behind.
        ArrayList<Long> listLong = new ArrayList<Long>();
        long currentTime = System.currentTimeMillis();
        // One duration, chosen by whether today is an enabled weekend day, is applied to the
        // candidates of both sets.
        long duration = DurationPM();
        int startMin = Integer.parseInt(mPrefs.getString("pmMinsStart", "00"));
        int startHour = Integer.parseInt(mPrefs.getString("pmHoursStart", "08"));
        for (Integer day : getEnabledDays("")) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, startMin);
            c.set(Calendar.HOUR_OF_DAY, startHour);
            // Setting the day last keeps the hour and minute and moves the date within the current
            // week of the default locale.
            c.set(Calendar.DAY_OF_WEEK, day);
            long x = c.getTimeInMillis();
            listLong.add(x);
            listLong.add(x + DateUtils.WEEK_IN_MILLIS);
            listLong.add(x - DateUtils.WEEK_IN_MILLIS);
        }
        // Weekend days start at their own time, default 10:00, from the "pmwe" keys.
        startMin = Integer.parseInt(mPrefs.getString("pmweMinsStart", "00"));
        startHour = Integer.parseInt(mPrefs.getString("pmweHoursStart", "10"));
        for (Integer day : getEnabledDays("we")) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, startMin);
            c.set(Calendar.HOUR_OF_DAY, startHour);
            c.set(Calendar.DAY_OF_WEEK, day);
            long x = c.getTimeInMillis();
            listLong.add(x);
            listLong.add(x + DateUtils.WEEK_IN_MILLIS);
            listLong.add(x - DateUtils.WEEK_IN_MILLIS);
        }

        // A peak mode already in progress wins, otherwise the earliest
        // future start
        long ms = Long.MAX_VALUE;
        // In list order, the first candidate whose window still covers now is taken at once;
        // failing that, the earliest future candidate is kept.
        for (Long l : listLong) {
            if (l < currentTime && l + duration > currentTime) {
                ms = l;
                break;
            } else {
                if (l > currentTime) {
                    ms = Math.min(ms, l);
                }
            }
        }
        // If no day is enabled in either set, ms remains Long.MAX_VALUE and is used as the
        // instant.
        Calendar calNow = Calendar.getInstance();
        calNow.setTimeInMillis(ms);
        return calNow;
    }

    /**
     * Returns the start of the peak window that is running or next, computed only from the weekday
     * start time, today's hour and minute, and DurationPM for today; the result therefore keeps
     * the current seconds. The offset is the start minus the present time of day. Example with
     * 08:00 and 9 h: at 10:30 it returns 08:00 today, and at 18:00 it returns 08:00 tomorrow.
     */
    long StartPMin() {
        int hstart = Integer.parseInt(mPrefs.getString("pmHoursStart", "08"));
        int mstart = Integer.parseInt(mPrefs.getString("pmMinsStart", "00"));
        Calendar c = Calendar.getInstance();
        int hstop_act = c.get(Calendar.HOUR_OF_DAY);
        int mstop_act = c.get(Calendar.MINUTE);
        long time2stop_PM_next_time = getTime2Millisec(hstart, mstart,
                hstop_act, mstop_act);
        long pm_end = time2stop_PM_next_time + DurationPM();
        if (time2stop_PM_next_time > 0) {
            // Offset plus duration beyond one day means the window begun at yesterday's start is
            // still running, so yesterday's start is returned.
            if (pm_end > DateUtils.DAY_IN_MILLIS) {
                return System.currentTimeMillis() + time2stop_PM_next_time
                        - DateUtils.DAY_IN_MILLIS;
            } else {
                return System.currentTimeMillis() + time2stop_PM_next_time;
            }
        } else {
            // This comparison holds exactly when pm_end is positive, that is, when the window that
            // started earlier today has not yet ended; otherwise tomorrow's start is returned.
            if (System.currentTimeMillis() < System.currentTimeMillis()
                    + pm_end) {
                return System.currentTimeMillis() + time2stop_PM_next_time;
            } else {
                return System.currentTimeMillis() + time2stop_PM_next_time
                        + DateUtils.DAY_IN_MILLIS;
            }
        }
    }

    /**
     * Places the "stopPM" alarm at StopPMin, the start kept by the last startPeakMode plus
     * DurationPM.
     */
    void StopPeakMode() {
        Intent intent = new Intent(context, ScreenReceiver.class);
        intent.setAction("stopPM");
        pendingIntentPM = PendingIntent.getBroadcast(context, 456123789,
                intent, 0);
        // The remaining-time text is built before the alarm is set; both steps call StopPMin.
        pm_stop_time = Time2String(StopPMin() - System.currentTimeMillis());
        alarmManager.set(AlarmManager.RTC_WAKEUP, StopPMin(), pendingIntentPM);
        ScreenReceiver.peakModeAlreadyManaged = true;
        MyLogger.Log((short) 20, pm_stop_time);
        if (showToast) {
            toastStopPMtime();
            showToast = false;
        }
    }

    long StopPMin() {
        // DurationPM is evaluated for today each time, so the weekday or weekend length follows
        // the current day.
        return current_or_next_PM_calender.getTimeInMillis() + DurationPM();
    }

    /**
     * Returns hour1:min1 minus hour2:min2 in milliseconds; for example (17, 0, 8, 0) gives
     * 32,400,000, which is 9 h. The int products fit for hours 0 to 23.
     */
    long getTime2Millisec(int hour1, int min1, int hour2, int min2) {
        long timeInMillisec_hour1 = hour1 * 60 * 60 * 1000;
        long timeInMillisec_hour2 = hour2 * 60 * 60 * 1000;
        long timeInMillisec_minute1 = min1 * 60 * 1000;
        long timeInMillisec_minute2 = min2 * 60 * 1000;
        long out1 = timeInMillisec_hour1 + timeInMillisec_minute1;
        long out2 = timeInMillisec_hour2 + timeInMillisec_minute2;
        return out1 - out2;
    }

    /**
     * Window length in milliseconds, from the weekend times on an enabled weekend day and the
     * weekday times otherwise. A stop not after the start wraps past midnight by adding one day.
     * With the defaults, 08:00 to 17:00 gives 9 h and 10:00 to 18:00 gives 8 h. Equal start and
     * stop give 24 h.
     */
    long DurationPM() {
        int hstart = Integer.parseInt(mPrefs.getString("pmHoursStart", "08"));
        int mstart = Integer.parseInt(mPrefs.getString("pmMinsStart", "00"));
        int hstop = Integer.parseInt(mPrefs.getString("pmHoursStop", "17"));
        int mstop = Integer.parseInt(mPrefs.getString("pmMinsStop", "00"));
        long time_week = getTime2Millisec(hstop, mstop, hstart, mstart);

        // Duration of weekend Peak Mode
        hstart = Integer.parseInt(mPrefs.getString("pmweHoursStart", "10"));
        mstart = Integer.parseInt(mPrefs.getString("pmweMinsStart", "00"));
        hstop = Integer.parseInt(mPrefs.getString("pmweHoursStop", "18"));
        mstop = Integer.parseInt(mPrefs.getString("pmweMinsStop", "00"));
        long time_weekend = getTime2Millisec(hstop, mstop, hstart, mstart);
        if (isWeekendDay()) {
            if (time_weekend <= 0) {
                return time_weekend + DateUtils.DAY_IN_MILLIS;
            } else {
                return time_weekend;
            }
        } else {
            if (time_week > 0) {
                return time_week;
            } else {
                return time_week + DateUtils.DAY_IN_MILLIS;
            }
        }
    } // TODO find better implementation

    void stopPMIntents() {
        // Cancels only the alarm held in the shared static field, whether it was a start or a
        // stop.
        if (pendingIntentPM != null)
            alarmManager.cancel(pendingIntentPM);
    }

    /**
     * The sign is dropped first; under 24 hours this gives "Hh Mm", for example 9,000,000 ms gives
     * "2h 30m". Longer spans go to Millis2DH, and zero becomes "0h 0m" through the 1 ms call.
     */
    String Millis2HM(long ms) {
        ms = Math.abs(ms);
        String out = "";
        if (ms > 0) {
            int mins = (int) (ms / DateUtils.MINUTE_IN_MILLIS % 60);
            int hours = (int) (ms / DateUtils.HOUR_IN_MILLIS);
            if (hours < 24) {
                out = hours + "h " + mins + "m";
            } else {
                out = Millis2DH(ms);
            }
        } else {
            out = Millis2HM(1);
        }
        return out;

    }

    /**
     * Days, then the hours left after them, for example 30 h gives "1d 6h"; a non-positive input
     * is replaced by 1 ms and gives "0d 0h".
     */
    String Millis2DH(long ms) {
        String out = "";
        if (ms > 0) {
            int hours = (int) (ms / DateUtils.HOUR_IN_MILLIS);
            int days = (int) (ms / DateUtils.DAY_IN_MILLIS);
            hours = hours - days * 24;
            out = days + "d " + hours + "h";
        } else {
            out = Millis2DH(1);
        }
        return out;

    }

    /**
     * A positive interval under one hour shows as "Mm Ss", for example 61,000 ms gives "1m 1s";
     * longer intervals use Millis2HM. Zero or negative sets isRunning and returns "is running",
     * which startPeakMode tests for.
     */
    String Time2String(long ms) {
        String out = "";
        if (ms > 0) {
            if (ms < DateUtils.HOUR_IN_MILLIS) {
                int sec = (int) ((ms / 1000) % 60);
                int min = (int) ((ms / 1000) / 60);
                out = min + "m " + sec + "s";
            } else {
                out = Millis2HM(ms);
            }
        } else /* when the Alarm already started */{
            isRunning = true;
            out = "is running";
        }
        return out;
    }

    /** day : 1=Sunday,2=Monday,...,7=Saturday --> 0=Monday,...,6=Sunday */
    int mapDay(int day) {
        return (day == 1) ? 6 : day - 2;
    }

    /** Wraps a day index into 0..6 */
    static int transform(int day) {
        // Repeated subtraction of 7 brings values above 6 into 0 to 6, for example 9 gives 2;
        // negatives are returned as they are.
        return (day > 6) ? transform(day - 7) : day;
    }

    /**
     * day : 0=Monday,...,6=Sunday --> 2=Monday,...,7=Saturday,1=Sunday
     */
    int mapDayToJavaOrder(int day) {
        return (day == 6) ? 1 : day + 2;
    }

    /**
     * Writes only "pmday0" to "pmday6"; the weekend keys are not touched.
     */
    void setAllDaysOn() {
        for (int i = 0; i < 7; i++) {
            editor.putBoolean("pmday" + i, true);
        }
        editor.commit();
    }

    /**
     * In weekday [Monday-Sunday] <=> [0-6], read from "pm"+prefix+"day"+i; unset weekday keys
     * count as enabled, unset weekend keys as off, as in isWeekendDay.
     * 
     * @return enabled days as Calendar.DAY_OF_WEEK values
     */
    ArrayList<Integer> getEnabledDays(String we) {
        ArrayList<Integer> daysEnabled = new ArrayList<Integer>();
        for (int i = 0; i <= 6; i++) {
            // For example we = "" and i = 0 read "pmday0", Monday, which defaults to enabled and
            // is added as Calendar.MONDAY (2).
            if (mPrefs.getBoolean("pm" + we + "day" + i, we.equals(""))) {
                daysEnabled.add(mapDayToJavaOrder(i));
            }
        }
        return daysEnabled;
    }

    /**
     * Only Friday, Saturday and Sunday can count, each through its own weekend key at index 4, 5
     * or 6; the result selects the duration used by DurationPM.
     */
    boolean isWeekendDay() {
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.FRIDAY) {
            return mPrefs.getBoolean("pmweday4", false);
        } else if (day == Calendar.SATURDAY) {
            return mPrefs.getBoolean("pmweday5", false);
        } else if (day == Calendar.SUNDAY) {
            return mPrefs.getBoolean("pmweday6", false);
        }
        return false;
    }

    private void toastStartPMtime() {
        Toast.makeText(context,
                String.format("Peak Mode will start in: %s", pm_start_time),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Reads pm_stop_time, so it belongs after StopPeakMode has filled that string.
     */
    private void toastStopPMtime() {
        Toast.makeText(context,
                String.format("Peak Mode will stop in: %s", pm_stop_time),
                Toast.LENGTH_LONG).show();
    }
}
