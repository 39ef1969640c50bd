/*
 * Turns one call-log row into a timeline candidate. The date column is stamped as the event time,
 * with a basis that records whether the row came from a provider dump, and the other columns are
 * condensed into a one-line summary. Call type, party and duration are each formatted by their own
 * helper, and any of them may be missing without failing the row.
 */
package com.aldatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.aldatix.domain.ArtifactRecord;
import com.aldatix.dto.TimelineEventCandidate;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Call-log rows from provider dumps. The event time is the {@code date}
 * column; {@code type} maps to a readable call type.
 *
 * <p>Summary: {@code [type] Name (number) — duration}; duration is omitted
 * when it is missing, not a number, or not positive. Rows with no number and
 * no name read {@code (no number)}.</p>
 */
@Component
public class CallLogTimelineExtractor extends ProviderDumpTimelineExtractor {

    /**
     * Codes outside this table are not dropped: callType shows them as unknown(code), so code 9
     * reads unknown(9), and a missing type reads unknown.
     */
    private static final Map<String, String> CALL_TYPES = Map.of(
            "1", "incoming",
            "2", "outgoing",
            "3", "missed",
            "4", "voicemail",
            "5", "rejected",
            "6", "blocked",
            "7", "answered-by-me");

    @Override
    public String sourceId() {
        return "call-logs";
    }

    @Override
    public String label() {
        return "Call log";
    }

    @Override
    protected TimelineEventCandidate candidate(ArtifactRecord record, JsonNode data) {
        boolean providerDump = isProviderDump(data);
        JsonNode columns = fields(data);
        TimelineEventCandidate.TimelineEventCandidateBuilder candidate = TimelineEventCandidate.builder()
                .record(record);
        stamp(candidate, ProviderDumpTimelineExtractor.EventTime.from(text(columns.path("date"))),
                basis(providerDump, "date"));
        return candidate.summary(summary(columns)).build();
    }

    /**
     * For type 2, name Alex, number 555 and duration 125, the line reads [outgoing] Alex (555) —
     * 2m 5s. The number appears in parentheses only next to a name; otherwise it stands alone.
     */
    private String summary(JsonNode columns) {
        String number = text(columns.path("number"));
        String name = condense(text(columns.path("name")));
        StringBuilder line = new StringBuilder();
        line.append('[').append(callType(text(columns.path("type")))).append("] ");
        if (name != null) {
            line.append(name);
            if (number != null) {
                line.append(" (").append(number).append(')');
            }
        } else {
            line.append(number == null ? "(no number)" : number);
        }
        String duration = duration(columns);
        if (duration != null) {
            line.append(" — ").append(duration);
        }
        return line.toString();
    }

    private String callType(String raw) {
        if (raw == null) {
            return "unknown";
        }
        return CALL_TYPES.getOrDefault(raw, "unknown(" + raw + ")");
    }

    /**
     * Whitespace is trimmed before parsing, so " 45 " reads 45s and 125 reads 2m 5s. Zero,
     * negative or non-numeric values return null, which leaves the duration out of the summary.
     */
    private String duration(JsonNode columns) {
        String raw = text(columns.path("duration"));
        if (raw == null) {
            return null;
        }
        long seconds;
        try {
            seconds = Long.parseLong(raw.trim());
        } catch (NumberFormatException notANumber) {
            return null;
        }
        if (seconds <= 0) {
            return null;
        }
        if (seconds < 60) {
            return seconds + "s";
        }
        return (seconds / 60) + "m " + (seconds % 60) + "s";
    }
}
