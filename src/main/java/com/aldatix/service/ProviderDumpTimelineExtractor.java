package com.aldatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldatix.domain.ArtifactRecord;
import com.aldatix.dto.TimelineEventCandidate;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared plumbing for the provider-dump extractors.
 *
 * <p>Provider-dump records store their columns under a nested {@code fields}
 * object; other records hold the columns at the top level. Every extractor
 * reads through {@link #fields} so both shapes work, and derives the basis
 * string from {@link #isProviderDump} so an operator sees which one a row
 * came from.
 */
abstract class ProviderDumpTimelineExtractor implements TimelineEventExtractor {

    /** Enough to recognise a message; a timeline that prints whole bodies is unreadable. */
    protected static final int SUMMARY_CHARS = 140;

    /**
     * This is its own mapper, used only for readTree; no injected configuration applies.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public List<TimelineEventCandidate> extract(List<ArtifactRecord> records) {
        List<TimelineEventCandidate> out = new ArrayList<>();
        // A null list yields an empty list, never null. Null records and records without JSON are
        // skipped silently.
        if (records == null) {
            return out;
        }
        for (ArtifactRecord record : records) {
            if (record == null || record.getRecordJson() == null) {
                continue;
            }
            JsonNode data;
            try {
                data = objectMapper.readTree(record.getRecordJson());
            } catch (Exception unreadable) {
                // One unreadable row must not cost the examiner the rest.
                continue;
            }
            TimelineEventCandidate candidate = candidate(record, data);
            if (candidate != null) {
                out.add(candidate);
            }
        }
        return out;
    }

    /** Build one candidate, or null when the row has nothing timeline-worthy. */
    protected abstract TimelineEventCandidate candidate(ArtifactRecord record, JsonNode data);

    /** The columns live under {@code fields} on a provider dump; otherwise the record is the column bag. */
    protected static JsonNode fields(JsonNode data) {
        // path() never returns null. A "fields" member that is present but not an object, such as
        // a string, makes the whole record the column bag.
        JsonNode fields = data.path("fields");
        return fields.isObject() ? fields : data;
    }

    protected static boolean isProviderDump(JsonNode data) {
        return data.path("fields").isObject();
    }

    /** Where the event's time came from, stated the way an operator will read it. */
    protected String basis(boolean providerDump, String column) {
        // basis(true, "date") gives "fields.date"; basis(false, "date") gives "date".
        return (providerDump ? "fields." : "") + column;
    }

    /** A parsed timestamp plus the fields the candidate stamps from. */
    protected record EventTime(OffsetDateTime at, String unit, String raw, boolean dated) {
        static EventTime from(String raw) {
            TimelineEpochReader.Read read = TimelineEpochReader.read(raw);
            // An undated read leaves at null and unit "NONE". stamp then writes precision "NONE"
            // and a null unit. The raw text is kept either way.
            return new EventTime(
                    read.isDated() ? OffsetDateTime.ofInstant(read.instant(), ZoneOffset.UTC) : null,
                    read.isDated() ? read.unit() : "NONE",
                    raw,
                    read.isDated());
        }
    }

    /** Stamp the timestamp fields onto a builder the caller has already pointed at its record. */
    protected static TimelineEventCandidate.TimelineEventCandidateBuilder stamp(
            TimelineEventCandidate.TimelineEventCandidateBuilder b, EventTime t, String basis) {
        return b.eventAt(t.at())
                .timestampPrecision(t.dated() ? t.unit() : "NONE")
                .timestampUnit(t.dated() ? t.unit() : null)
                .timestampKind("EVENT")
                .timestampBasis(basis)
                .timestampRaw(t.raw());
    }

    /** Text of a column, or null for a missing, null, empty or "NULL" value. */
    protected static String text(JsonNode node) {
        // Objects and arrays give null. Numbers come back as their text, so a JSON 1700000000000
        // becomes "1700000000000". "null" in any case counts as "NULL".
        if (node == null || !node.isValueNode() || node.isNull()) {
            return null;
        }
        String value = node.asText().trim();
        return value.isEmpty() || "NULL".equalsIgnoreCase(value) ? null : value;
    }

    /** Collapse a body to one short line. */
    protected static String condense(String body) {
        if (body == null) {
            return null;
        }
        // Newlines and runs of whitespace collapse to single spaces. A whitespace-only body gives
        // null. A long body keeps 140 characters plus the ellipsis, 141 in all.
        String flat = body.replaceAll("\\s+", " ").trim();
        if (flat.length() <= SUMMARY_CHARS) {
            return flat.isEmpty() ? null : flat;
        }
        return flat.substring(0, SUMMARY_CHARS) + "\u2026";
    }
}
