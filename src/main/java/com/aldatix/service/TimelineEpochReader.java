package com.aldatix.service;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Reads an epoch value at whatever precision its magnitude indicates, and
 * reports - rather than silently fabricating - any value that cannot
 * honestly be treated as an instant.
 *
 * <h3>Unit magnitude comes first, then a plausibility guard</h3>
 * The unit is derived from the value's magnitude:
 *
 * <ul>
 *   <li>from 10^17 -> nanoseconds: floored to milliseconds, reported as
 *       {@code NANOSECONDS};
 *   <li>from 10^14 -> microseconds: floored to milliseconds, reported as
 *       {@code MICROSECONDS};
 *   <li>from 10^11 -> milliseconds: reported as {@code MILLIS};
 *   <li>from 10^9 -> seconds: reported as {@code SECONDS};
 *   <li>otherwise -> undated, reported as {@code NONE}, never thrown.
 * </ul>
 *
 * A value is returned undated when it cannot be treated as an epoch at all,
 * or when the resulting instant falls outside the range
 * {@value #MIN_YEAR}-{@value #MAX_YEAR} (UTC).
 */
public final class TimelineEpochReader {

    /** Smallest value read as seconds; anything below is undated. */
    private static final long SECONDS_FLOOR = 1_000_000_000L;

    /** Smallest value read as milliseconds. */
    private static final long MILLIS_FLOOR = 100_000_000_000L;

    /** Smallest value read as microseconds. */
    private static final long MICROS_FLOOR = 100_000_000_000_000L;

    /** Smallest value read as nanoseconds. */
    private static final long NANOS_FLOOR = 100_000_000_000_000_000L;

    /** Inclusive lower bound of the plausibility band, in UTC. */
    private static final int MIN_YEAR = 1990;

    /** Inclusive upper bound of the plausibility band, in UTC. */
    private static final int MAX_YEAR = 2100;

    private TimelineEpochReader() {
    }

    /**
     * The outcome of reading one value.
     *
     * @param instant the UTC instant, or {@code null} when the value
     *                could not honestly be read as an epoch
     * @param unit    the unit the value was read at; {@code "NONE"} when undated
     * @param rawValue the original value exactly as it arrived.
     *                 {@code null} only when the field was absent.
     * @param reason   why there is no instant; {@code null} when
     *                 {@link #isDated()} holds
     */
    public record Read(Instant instant, String unit, String rawValue, String reason) {

        /** Whether this read carries an instant. */
        public boolean isDated() {
            return instant != null;
        }

        /** A value that yielded no instant. */
        static Read undated(String rawValue, String reason) {
            return new Read(null, "NONE", rawValue, reason);
        }
    }

    /**
     * Reads a raw epoch value.
     *
     * <p>Never throws for bad input: the value comes back verbatim as
     * {@code rawValue}, and anything that cannot honestly be treated as an
     * instant comes back undated with an explanation instead of a fabricated
     * time.
     *
     * @param raw the value exactly as the source held it
     */
    public static Read read(String raw) {
        // Only a null argument yields a null rawValue. Blank or "NULL" text is also reported as
        // absent, but it keeps its original text.
        if (raw == null) {
            return Read.undated(null, "field absent");
        }
        // Only the trimmed text is parsed; rawValue keeps the untrimmed original, so " 1700000000
        // " reads as SECONDS and is echoed back with its spaces.
        String value = raw.trim();
        if (value.isEmpty() || "NULL".equalsIgnoreCase(value)) {
            return Read.undated(raw, "field absent");
        }

        final long number;
        try {
            // parseLong accepts a leading sign but no decimals or exponents, so "1.7e9" and any
            // value past Long.MAX_VALUE land in the catch below.
            number = Long.parseLong(value);
        } catch (NumberFormatException notANumber) {
            // Text that is not a number is not an error, just not an epoch.
            return Read.undated(raw, "not a numeric epoch");
        }

        if (number <= 0) {
            // Zero or negative is a placeholder for absence, not a timestamp.
            return Read.undated(raw, "non-positive placeholder");
        }

        return readEpoch(number, raw);
    }

    /**
     * Reads an already-numeric epoch at whatever precision its magnitude
     * carries.
     *
     * @param number the epoch, positive, at any precision
     * @param raw the original text, kept verbatim for the record
     */
    public static Read readEpoch(long number, String raw) {
        final String unit;
        final long millis;
        // Floors are checked from largest down, so each branch only sees values below the previous
        // floor. Example: 1_700_000_000_000_000 falls in the micros branch and floors to
        // 1_700_000_000_000 ms.
        if (number >= NANOS_FLOOR) {
            // The raw value keeps the exact nanoseconds; the instant is floored.
            unit = "NANOSECONDS";
            millis = Math.floorDiv(number, 1_000_000L);
        } else if (number >= MICROS_FLOOR) {
            unit = "MICROSECONDS";
            millis = Math.floorDiv(number, 1_000L);
        } else if (number >= MILLIS_FLOOR) {
            unit = "MILLIS";
            millis = number;
        } else if (number >= SECONDS_FLOOR) {
            // Seconds values here stay below 10^11, so the product stays below 10^14 and cannot
            // overflow. Seconds values from the 1990s lie below 10^9 and come back undated before
            // the year check.
            unit = "SECONDS";
            millis = number * 1_000L;
        } else {
            // Below every epoch scale this reader understands.
            return Read.undated(raw, "below any plausible epoch");
        }

        final Instant instant;
        try {
            instant = Instant.ofEpochMilli(millis);
        } catch (RuntimeException outOfRange) {
            return Read.undated(raw, "outside representable range");
        }

        // The year is taken in UTC so the band does not shift with the host zone. Each floor
        // resolves to about 1973 in its own unit, so small millisecond, microsecond and nanosecond
        // values are rejected by the band, not by a floor.
        int year = LocalDateTime.ofInstant(instant, ZoneOffset.UTC).getYear();
        if (year < MIN_YEAR || year > MAX_YEAR) {
            // Reported as undated rather than guessed or thrown.
            return Read.undated(raw,
                    "resolves to " + year + ", outside " + MIN_YEAR + "-" + MAX_YEAR);
        }
        return new Read(instant, unit, raw, null);
    }
}
