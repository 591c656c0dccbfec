package app.popup

import java.util.Calendar
import java.util.concurrent.TimeUnit

object DateUtils {

    fun refresh(cal: Calendar) {
        // Reading timeInMillis makes the Calendar recompute its fields after the preceding sets.
        cal.timeInMillis
    }

    fun daysBetween(startDate: Calendar, endDate: Calendar): Long {
        // Fresh calendars leave the callers' arguments untruncated.
        val start = calendarOf(startDate.timeInMillis)
        val end = calendarOf(endDate.timeInMillis)
        truncateToDay(start)
        truncateToDay(end)
        val diff = end.timeInMillis - start.timeInMillis
        // Counts whole days between the two midnights, e.g. Mon 23:00 to Tue 01:00 gives 1;
        // negative if end is earlier. Rounded, as a day across a daylight-saving change is 23 or 25 hours.
        return Math.round(diff.toDouble() / TimeUnit.DAYS.toMillis(1))
    }


    fun calendarOf(time: Long): Calendar {
        val cal = Calendar.getInstance()
        cal.timeInMillis = time
        return cal
    }

    fun truncateToDay(cal: Calendar) {
        cal[Calendar.HOUR_OF_DAY] = cal.getMinimum(Calendar.HOUR_OF_DAY)
        cal[Calendar.MINUTE] = cal.getMinimum(Calendar.MINUTE)
        cal[Calendar.SECOND] = cal.getMinimum(Calendar.SECOND)
        cal[Calendar.MILLISECOND] = cal.getMinimum(Calendar.MILLISECOND)
        refresh(cal)
    }
}
