package AlbeRix;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

/**
 * A date-time value with a kind: 0 unspecified, 1 UTC, 2 local time. The default value is
 * 0001-01-01 00:00:00.
 */
public class DateParser
{
    private static final DateTimeFormatter US_FORMAT = DateTimeFormatter.ofPattern("M/d/yyyy[ H:mm[:ss]]");

    private LocalDateTime value;
    private int kind;

    public DateParser()
    {
        this(1, 1, 1);
    }

    public DateParser(int year, int month, int day)
    {
        this(year, month, day, 0, 0, 0, 0);
    }

    public DateParser(int year, int month, int day, int hour, int minute, int second, int millisecond)
    {
        // Milliseconds become nanoseconds: 123 ms is 123000000 ns.
        this(LocalDateTime.of(year, month, day, hour, minute, second, millisecond * 1000000), 0);
    }

    private DateParser(LocalDateTime value, int kind)
    {
        this.value = value;
        this.kind = kind;
    }

    /** The current local date and time. */
    public static DateParser now()
    {
        // The current time has kind 2, local.
        return new DateParser(LocalDateTime.now(), 2);
    }

    public static DateParser getInstance()
    {
        return now();
    }

    /**
     * Parses ISO dates ("2024-01-02", "2024-01-02 10:20[:30[.123]]", with 'T' and an optional
     * offset, which gives a UTC value) and US dates ("1/2/2024[ 10:20[:30]]").
     * Throws DateTimeParseException when the text is none of these.
     */
    public static DateParser fromString(String text)
    {
        String s = text.trim();
        try
        {
            // Text with an offset becomes the same instant in UTC: "2024-01-02T10:00+02:00" gives
            // 08:00 with kind 1.
            return new DateParser(OffsetDateTime.parse(s).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime(), 1);
        }
        catch (DateTimeParseException e)
        {
            // no offset
        }
        try
        {
            // Spaces are turned into 'T', so "2024-01-02 10:20" parses as an ISO date and time.
            return new DateParser(LocalDateTime.parse(s.replace(' ', 'T')), 0);
        }
        catch (DateTimeParseException e)
        {
            // not a date and time
        }
        try
        {
            return new DateParser(LocalDate.parse(s).atStartOfDay(), 0);
        }
        catch (DateTimeParseException e)
        {
            // not an ISO date
        }
        try
        {
            // The US form with a time; a date-only US text fails here and is tried below.
            return new DateParser(LocalDateTime.parse(s, US_FORMAT), 0);
        }
        catch (DateTimeParseException e)
        {
            // A date-only US text; when this parse fails too, its exception reaches the caller.
            return new DateParser(LocalDate.parse(s, US_FORMAT).atStartOfDay(), 0);
        }
    }

    /** Parses a date text and gives it back in the normal form (see toString); null stays null. */
    public static String parse(String text)
    {
        return (text == null) ? null : fromString(text).toString();
    }

    /** Parses a date text; with utc the value is turned to UTC. The first flag is not used. */
    public static DateParser parse(String text, boolean local, boolean utc)
    {
        DateParser d = fromString(text);
        return utc ? d.toUtc() : d;
    }

    /** Parses a text written in the given pattern (a date-only pattern gives midnight); with utc the value is turned to UTC. */
    public static DateParser parse(String text, String pattern, boolean utc)
    {
        DateTimeFormatter f = DateTimeFormatter.ofPattern(pattern);
        LocalDateTime v;
        try
        {
            // A pattern without time fields fails as a date-time and is parsed as a date at
            // midnight; a second failure reaches the caller.
            v = LocalDateTime.parse(text.trim(), f);
        }
        catch (DateTimeParseException e)
        {
            v = LocalDate.parse(text.trim(), f).atStartOfDay();
        }
        DateParser d = new DateParser(v, 0);
        return utc ? d.toUtc() : d;
    }

    /** Milliseconds since 1970-01-01T00:00Z. */
    public long getTicks()
    {
        // UTC values count from UTC; unspecified and local values use the system zone, so the
        // result depends on the machine's zone.
        ZoneId zone = (this.kind == 1) ? ZoneOffset.UTC : ZoneId.systemDefault();
        return this.value.atZone(zone).toInstant().toEpochMilli();
    }

    public DateParser copy()
    {
        return new DateParser(this.value, this.kind);
    }

    public int getKind()
    {
        return this.kind;
    }

    public void setKind(int kind)
    {
        this.kind = kind;
    }

    public int getYear()
    {
        return this.value.getYear();
    }

    public int getMonth()
    {
        return this.value.getMonthValue();
    }

    public int getDay()
    {
        return this.value.getDayOfMonth();
    }

    public int getHour()
    {
        return this.value.getHour();
    }

    public int getMinute()
    {
        return this.value.getMinute();
    }

    public int getSecond()
    {
        return this.value.getSecond();
    }

    public int getMillisecond()
    {
        return this.value.getNano() / 1000000;
    }

    public int getDayOfYear()
    {
        return this.value.getDayOfYear();
    }

    /** 0 for Sunday up to 6 for Saturday. */
    public int getDayOfWeek()
    {
        // java.time numbers Monday 1 to Sunday 7; modulo 7 turns Sunday into 0.
        return this.value.getDayOfWeek().getValue() % 7;
    }

    public void addDays(int days)
    {
        // Whole calendar days; the time of day is kept.
        this.value = this.value.plusDays(days);
    }

    /**
     * Days from other to this value. Mode 0 counts calendar days between the dates; any other
     * mode counts whole 24-hour periods.
     */
    public long diffDays(DateParser other, int mode)
    {
        // Mode 0 turns 2024-01-01 23:00 to 2024-01-02 01:00 into 1 day; whole 24-hour periods give
        // 0.
        if (mode == 0)
            return ChronoUnit.DAYS.between(other.value.toLocalDate(), this.value.toLocalDate());
        return ChronoUnit.DAYS.between(other.value, this.value);
    }

    /** This value in UTC; unspecified and local values are taken as the system's local time. */
    public DateParser toUtc()
    {
        // An already UTC value comes back as a copy, so the caller does not share it.
        if (this.kind == 1)
            return copy();
        // Unspecified and local values are shifted by the system zone's offset at that date.
        LocalDateTime utc = this.value.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
        return new DateParser(utc, 1);
    }

    /** The value in a java.time pattern; offsets are UTC for UTC values, else the system zone's. */
    public String format(String pattern)
    {
        ZoneId zone = (this.kind == 1) ? ZoneOffset.UTC : ZoneId.systemDefault();
        // A zone is attached so patterns with offset or zone letters can be printed.
        return this.value.atZone(zone).format(DateTimeFormatter.ofPattern(pattern));
    }

    /** yyyy-MM-dd HH:mm:ss, with .SSS when there are milliseconds. */
    @Override
    public String toString()
    {
        String text = String.format("%04d-%02d-%02d %02d:%02d:%02d", getYear(), getMonth(), getDay(), getHour(), getMinute(), getSecond());
        // Milliseconds appear only when not zero: 10:20:30 but 10:20:30.005.
        return (getMillisecond() != 0) ? text + String.format(".%03d", getMillisecond()) : text;
    }
}
