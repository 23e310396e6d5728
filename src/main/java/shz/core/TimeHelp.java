/*
 * Converts many time representations to java.time types and Date. toZdt is the hub: it normalizes
 * each input to ZonedDateTime, filling in the system default zone where one is missing and sending
 * text through parse. toInstant and toDate build on toZdt. toLdt parses text itself so that local
 * text keeps its wall-clock value, and toLt adds plain time-of-day text on top of toLdt.
 */
package shz.core;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Date;

/**
 * 时间类型转换
 * <p>
 * <p>支持 {@link Date}、{@link Instant}、{@link ZonedDateTime}、{@link OffsetDateTime}、{@link LocalDateTime}、
 * {@link LocalDate}（当天开始）、数字（毫秒时间戳）及文本：毫秒时间戳、"yyyy-MM-dd HH:mm:ss"、"yyyy-MM-ddTHH:mm:ss"、
 * "yyyy-MM-dd"、带时区偏移的ISO格式。需要时区时使用系统默认时区</p>
 *
 * @see #toInstant(Object)
 * @see #toLdt(Object)
 * @see #toZdt(Object)
 * @see #toDate(Object)
 * @see #toLt(Object)
 */
public final class TimeHelp {
    private TimeHelp() {
        throw new IllegalStateException();
    }

    /**
     * Reads a date, then an optional 'T' and time, then an optional offset nested inside the time
     * part, so an offset is read only after a time. parseBest tries OffsetDateTime first, then
     * LocalDateTime, then LocalDate.
     */
    private static final DateTimeFormatter FORMATTER = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .optionalStart().appendLiteral('T').append(DateTimeFormatter.ISO_LOCAL_TIME)
            .optionalStart().appendOffsetId()
            .toFormatter();

    /**
     * 解析文本为毫秒时间戳对应的 {@link Instant}，或 {@link OffsetDateTime}、{@link LocalDateTime}、{@link LocalDate}
     */
    private static Object parse(final String text) {
        final String s = text.trim();
        // All-digit text is taken as epoch millis, so "20240506" becomes 20240506 ms rather than a
        // date. Empty text skips this branch and reaches the formatter.
        if (!s.isEmpty() && s.chars().allMatch(Character::isDigit)) return Instant.ofEpochMilli(Long.parseLong(s));
        // Every space becomes 'T', so "2024-05-06 10:00:00" parses as "2024-05-06T10:00:00"; text
        // that matches none of the three queries throws DateTimeParseException.
        return FORMATTER.parseBest(s.replace(' ', 'T'), OffsetDateTime::from, LocalDateTime::from, LocalDate::from);
    }

    /**
     * 转换为 {@link ZonedDateTime}，null 时返回 null
     */
    public static ZonedDateTime toZdt(final Object obj) {
        if (obj == null) return null;
        if (obj instanceof ZonedDateTime) return (ZonedDateTime) obj;
        if (obj instanceof OffsetDateTime) return ((OffsetDateTime) obj).toZonedDateTime();
        if (obj instanceof LocalDateTime) return ((LocalDateTime) obj).atZone(ZoneId.systemDefault());
        if (obj instanceof LocalDate) return ((LocalDate) obj).atStartOfDay(ZoneId.systemDefault());
        if (obj instanceof Instant) return ((Instant) obj).atZone(ZoneId.systemDefault());
        if (obj instanceof Date) return toZdt(Instant.ofEpochMilli(((Date) obj).getTime()));
        if (obj instanceof Number) return toZdt(Instant.ofEpochMilli(((Number) obj).longValue()));
        // Any other object is parsed from its toString, and the parsed value re-enters toZdt.
        return toZdt(parse(obj.toString()));
    }

    /**
     * 转换为 {@link Instant}
     */
    public static Instant toInstant(final Object obj) {
        final ZonedDateTime zdt = toZdt(obj);
        return zdt == null ? null : zdt.toInstant();
    }

    /**
     * 转换为 {@link Date}
     */
    public static Date toDate(final Object obj) {
        final Instant instant = toInstant(obj);
        return instant == null ? null : Date.from(instant);
    }

    /**
     * 转换为 {@link LocalDateTime}，本地时间的文本不经时区换算
     */
    public static LocalDateTime toLdt(final Object obj) {
        // Text is parsed here, not through toInstant, so "2024-05-06 10:00" keeps 10:00 with no
        // zone round trip; other values pass through an Instant in the system zone.
        final Object t = obj instanceof CharSequence ? parse(obj.toString()) : obj;
        if (t instanceof LocalDateTime) return (LocalDateTime) t;
        if (t instanceof LocalDate) return ((LocalDate) t).atStartOfDay();
        final Instant instant = toInstant(t);
        return instant == null ? null : LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
    }

    /**
     * 转换为 {@link LocalTime}，另支持 {@link LocalTime} 及 "HH:mm:ss"、"HH:mm" 文本
     */
    public static LocalTime toLt(final Object obj) {
        if (obj instanceof LocalTime) return (LocalTime) obj;
        // The colon must be at index 2, as in "09:30" or "09:30:15"; "9:30" goes on to toLdt.
        if (obj instanceof CharSequence && obj.toString().trim().indexOf(':') == 2) return LocalTime.parse(obj.toString().trim());
        final LocalDateTime ldt = toLdt(obj);
        return ldt == null ? null : ldt.toLocalTime();
    }
}
