/*
 * Builds timeline event candidates from MMS rows: the time comes from the date column, and the
 * summary from the mailbox code, thread id and content type. Row parsing and time stamping use
 * base-class helpers; this class supplies the source id, the label and the MMS-specific text.
 */
package com.aldatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.aldatix.domain.ArtifactRecord;
import com.aldatix.dto.TimelineEventCandidate;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Turns MMS-provider dumps into timeline events, labelled by {@code msg_box},
 * thread and content type.
 */
@Component
public class MmsTimelineExtractor extends ProviderDumpTimelineExtractor {

    /**
     * Mailbox codes are string keys. A code not listed shows as "unknown(code)", so "9" becomes
     * "unknown(9)".
     */
    private static final Map<String, String> MMS_BOXES = Map.of(
            "1", "inbox", "2", "sent", "3", "draft", "4", "outbox");

    // Only the message's content type is read from this row.
    private static final Map<String, String> CONTENT_KINDS = Map.of(
            "text/plain", "text only",
            "multipart/mixed", "with attachments",
            "application/vnd.wap.multipart.related", "with media");

    @Override
    public String sourceId() {
        return "mms";
    }

    @Override
    public String label() {
        return "MMS messages";
    }

    @Override
    protected TimelineEventCandidate candidate(ArtifactRecord record, JsonNode data) {
        // Which time basis goes to stamp depends on whether the data is a provider dump; the
        // column named is "date".
        boolean providerDump = isProviderDump(data);
        JsonNode columns = fields(data);
        TimelineEventCandidate.TimelineEventCandidateBuilder candidate =
                TimelineEventCandidate.builder().record(record);

        EventTime time = EventTime.from(
                text(columns.path("date")));
        stamp(candidate, time, basis(providerDump, "date"));

        return candidate.summary(summary(columns)).build();
    }

    private String summary(JsonNode columns) {
        StringBuilder line = new StringBuilder();
        // Example: msg_box "2", thread_id "15" and ct_t "multipart/mixed" give "[sent] MMS thread
        // 15 — with attachments". A missing thread or an unlisted content type drops that part.
        line.append('[').append(box(text(columns.path("msg_box")))).append("] MMS");
        String thread = text(columns.path("thread_id"));
        if (thread != null) {
            line.append(" thread ").append(thread);
        }
        String kind = contentKind(text(columns.path("ct_t")));
        if (kind != null) {
            line.append(" — ").append(kind);
        }
        return line.toString();
    }

    private String box(String raw) {
        if (raw == null) {
            return "unknown";
        }
        return MMS_BOXES.getOrDefault(raw, "unknown(" + raw + ")");
    }

    private String contentKind(String contentType) {
        if (contentType == null) {
            return null;
        }
        // Matching is exact, so a content type with parameters or in a different case finds no
        // label and is omitted from the summary.
        return CONTENT_KINDS.get(contentType);
    }
}
