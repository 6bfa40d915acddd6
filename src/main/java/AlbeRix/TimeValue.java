/*
 * Immutable time of day made through the factory and printed as HH:MM:SS, with a three-digit
 * millisecond part only when that part is non-zero.
 */
package AlbeRix;

/** A time of day: hours, minutes, seconds and milliseconds. */
public class TimeValue
{
    private final int hour;
    private final int minute;
    private final int second;
    private final int millisecond;

    private TimeValue(int hour, int minute, int second, int millisecond)
    {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.millisecond = millisecond;
    }

    public static TimeValue of(int hour, int minute, int second, int millisecond)
    {
        return new TimeValue(hour, minute, second, millisecond);
    }

    @Override
    public String toString()
    {
        String text = String.format("%02d:%02d:%02d", this.hour, this.minute, this.second);
        // For example 9, 5, 3, 0 gives 09:05:03 and 9, 5, 3, 7 gives 09:05:03.007.
        return (this.millisecond != 0) ? text + String.format(".%03d", this.millisecond) : text;
    }
}
