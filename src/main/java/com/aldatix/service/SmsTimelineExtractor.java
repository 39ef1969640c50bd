/*
 * Turns SMS artifact rows into timeline candidates: the inherited extract parses each row's JSON
 * and calls candidate, which reads columns through fields so provider-dump and flat rows both
 * work. Each event is timed from the date column and summarised by direction, address and
 * condensed body.
 */
package com.aldatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.aldatix.domain.ArtifactRecord;
import com.aldatix.dto.TimelineEventCandidate;

import org.springframework.stereotype.Component;

/**
 * Timeline entries from SMS rows, timed by their {@code date} column.
 */
@Component
public class SmsTimelineExtractor extends ProviderDumpTimelineExtractor {

    @Override
    public String sourceId() {
        return "sms";
    }

    @Override
    public String label() {
        return "SMS messages";
    }

    @Override
    protected TimelineEventCandidate candidate(ArtifactRecord record, JsonNode node) {
        boolean dump = isProviderDump(node);
        JsonNode f = fields(node);

        // A row is never dropped here; an undated value still yields a candidate, with a null
        // eventAt and precision NONE.
        return stamp(TimelineEventCandidate.builder().record(record),
                EventTime.from(text(f.path("date"))), basis(dump, "date"))
                .summary(summary(f))
                .build();
    }

    private String summary(JsonNode f) {
        StringBuilder s = new StringBuilder();
        // For example, type 2, address 12345 and body hi give "[out] 12345: hi".
        s.append('[').append(direction(text(f.path("type")))).append("] ");
        String address = text(f.path("address"));
        s.append(address == null ? "(no address)" : address);
        String body = condense(text(f.path("body")));
        if (body != null) {
            s.append(": ").append(body);
        }
        return s.toString();
    }

    /** provider type 1 = inbox (received), 2 = sent */
    private String direction(String type) {
        if ("1".equals(type)) {
            return "in";
        }
        if ("2".equals(type)) {
            return "out";
        }
        return "unknown";
    }
}
