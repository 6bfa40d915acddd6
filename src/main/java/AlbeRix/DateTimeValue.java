package AlbeRix;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * A date, time or date-time value with the zone offset it was given with, if any. A time alone
 * is dated 1970-01-01.
 */
public class DateTimeValue
{
  /** Output options of format(). */
  public static class Builder
  {
    public String pattern;
  }

  private final LocalDateTime value;
  private final ZoneOffset offset;

  private DateTimeValue(LocalDateTime value, ZoneOffset offset)
  {
    this.value = value;
    this.offset = offset;
  }

  public static Builder newBuilder()
  {
    return new Builder();
  }

  /** Reads ISO times, dates and date-times, with or without an offset ("Z", "+02:00"). */
  public static DateTimeValue parse(String text) throws AuthException
  {
    // A null text is read as empty, which fails LocalTime.parse and so gives the AuthException
    // below.
    String s = (text == null) ? "" : text.trim();
    // Only a yyyy-MM-dd prefix counts as a date, checked by the dashes at index 4 and 7.
    boolean hasDate = (s.length() >= 10) && (s.charAt(4) == '-') && (s.charAt(7) == '-');
    try {
      if ((hasDate) && (s.length() > 10)) {
        // Whatever separates date and time at index 10 (a space or 'T') becomes 'T', so
        // "yyyy-MM-dd hh:mm:ss" parses as ISO.
        String iso = s.substring(0, 10) + "T" + s.substring(11);
        // Only the time part is searched for an offset, because the dashes of the date would count
        // as one.
        if (hasOffset(iso.substring(11))) {
          OffsetDateTime dt = OffsetDateTime.parse(iso);
          return new DateTimeValue(dt.toLocalDateTime(), dt.getOffset());
        }
        return new DateTimeValue(LocalDateTime.parse(iso), null);
      }
      if (hasDate) {
        return new DateTimeValue(LocalDate.parse(s).atStartOfDay(), null);
      }
      if (hasOffset(s)) {
        OffsetTime t = OffsetTime.parse(s);
        return new DateTimeValue(t.toLocalTime().atDate(LocalDate.of(1970, 1, 1)), t.getOffset());
      }
      return new DateTimeValue(LocalTime.parse(s).atDate(LocalDate.of(1970, 1, 1)), null);
    } catch (DateTimeParseException ex) {
      // Every parse failure becomes error code "500" and quotes the text as given.
      throw new AuthException("500", "Invalid date/time value '" + text + "'.", ex);
    }
  }

  private static boolean hasOffset(String timePart)
  {
    // A '-' at index 0 is not taken as an offset; any later '-' is, as in "10:00-05:00".
    return timePart.endsWith("Z") || timePart.indexOf('+') >= 0 || timePart.lastIndexOf('-') > 0;
  }

  /** The value in the builder's pattern (java.time pattern letters). */
  public String format(Builder builder)
  {
    // Only the local value is formatted; the offset is never part of the output.
    return DateTimeFormatter.ofPattern(builder.pattern).format(this.value);
  }

  /** True when the value was given with a zero offset. */
  public boolean isUtc()
  {
    // A value given without an offset is never UTC here, even though its offset is unknown.
    return (this.offset != null) && (this.offset.getTotalSeconds() == 0);
  }
}
