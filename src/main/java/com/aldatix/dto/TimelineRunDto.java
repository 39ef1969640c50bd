/*
 * Counters are primitives, so a run built without them reads 0; warnings and error stay null
 * unless set. The record counters and eventCount are long, while the source counters and
 * eventsCreated are int.
 */
package com.aldatix.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One timeline run with its counters; instants are ISO-8601 text. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TimelineRunDto {
    private Long runId;
    private Long registrationId;
    private Long evidenceId;
    private String status;
    private String requestedSources;
    private String startedAt;
    private String finishedAt;
    private int sourcesConsidered;
    private int sourcesExtracted;
    private long recordsScanned;
    private int eventsCreated;
    private long recordsSkipped;
    private String earliestEventAt;
    private String latestEventAt;
    private long eventCount;
    private List<String> warnings;
    private String error;
}
