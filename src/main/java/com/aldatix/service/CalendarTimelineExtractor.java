package com.aldatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.aldatix.domain.ArtifactRecord;
import com.aldatix.dto.TimelineEventCandidate;

import java.time.Duration;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Calendar rows from provider dumps.
 *
 * <p>{@code dtstart} is the event start, {@code dtend} the end, and
 * {@code mutators} may carry a merged {@code allDay} flag that marks an
 * all-day event. {@code calendar_timezone} is the captured zone id.</p>
 *
 * <p><strong>Event time is {@code dtstart}.</strong> {@code dtend} appears
 * only in the summary (as a duration), never as a second timeline point.</p>
 *
 * <p>Summary: {@code [all-day] Title — 45 min} (or {@code 2 days} for an
 * all-day span); an untitled event reads {@code (untitled)}.</p>
 */
@Component
public class CalendarTimelineExtractor extends ProviderDumpTimelineExtractor {

    /** Accepts {@code UTC} or an Area/Location style zone id. */
    private static final Pattern ZONE_ID = Pattern.compile("^(UTC|[A-Za-z]+/[A-Za-z0-9_+-]+)$");

    @Override
    public String sourceId() {
        return "calendar";
    }

    @Override
    public String label() {
        return "Calendar events";
    }

    @Override
    protected TimelineEventCandidate candidate(ArtifactRecord record, JsonNode data) {
        boolean providerDump = isProviderDump(data);
        JsonNode columns = fields(data);
        // dtstart is parsed once and reused for both the timeline point and the duration.
        ProviderDumpSegments dtstart = ProviderDumpSegments.of(text(columns.path("dtstart")));

        TimelineEventCandidate.TimelineEventCandidateBuilder candidate = TimelineEventCandidate.builder()
                .record(record);
        stamp(candidate, ProviderDumpTimelineExtractor.EventTime.from(dtstart.value()),
                basis(providerDump, "dtstart"));

        // An implausible captured zone is dropped; the raw dump still holds it.
        String zone = ProviderDumpSegments.of(text(columns.path("calendar_timezone"))).value();
        // "UTC" and two-part ids such as "Europe/Berlin" pass. "GMT+2" and three-part ids such as
        // "America/Argentina/Buenos_Aires" are dropped.
        if (zone != null && !ZONE_ID.matcher(zone).matches()) {
            zone = null;
        }
        return candidate.eventTimezone(zone).summary(summary(columns, dtstart)).build();
    }

    private String summary(JsonNode columns, ProviderDumpSegments dtstart) {
        StringBuilder line = new StringBuilder();
        // The mutators-merged allDay flag wins; the plain column is the fallback.
        ProviderDumpSegments mutators = ProviderDumpSegments.of(text(columns.path("mutators")));
        String allDayValue = mutators.mergedValue("allDay");
        if (allDayValue == null) {
            allDayValue = text(columns.path("allDay"));
        }
        // Only the exact string "1" means all-day; "true" does not.
        boolean allDay = "1".equals(allDayValue);
        line.append(allDay ? "[all-day] " : "[event] ");
        String title = condense(ProviderDumpSegments.of(text(columns.path("title"))).value());
        line.append(title == null ? "(untitled)" : title);

        String duration = duration(columns, dtstart, allDay);
        if (duration != null) {
            line.append(" — ").append(duration);
        }
        return line.toString();
    }

    private String duration(JsonNode columns, ProviderDumpSegments dtstart, boolean allDay) {
        ProviderDumpSegments dtend = ProviderDumpSegments.of(text(columns.path("dtend")));
        TimelineEpochReader.Read start = TimelineEpochReader.read(dtstart.value());
        TimelineEpochReader.Read end = TimelineEpochReader.read(dtend.value());
        // Both ends must parse to an instant, or the duration is omitted.
        if (!start.isDated() || !end.isDated()) {
            return null;
        }
        long millis = Duration.between(start.instant(), end.instant()).toMillis();
        // Zero or negative spans are omitted instead of shown.
        if (millis <= 0) {
            return null;
        }
        if (allDay) {
            // Days are floored: a 36-hour span reads "1 day" and a 23-hour span reads "0 days".
            long days = millis / (24L * 60L * 60L * 1000L);
            return days + (days == 1 ? " day" : " days");
        }
        // Minutes are floored, so 90 seconds reads "1 min".
        long minutes = millis / 60000L;
        return minutes + " min";
    }
}
