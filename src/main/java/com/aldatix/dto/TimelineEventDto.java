/*
 * One timeline event whose time is described by precision, unit, kind, basis, raw text and
 * timezone, next to eventAt. It is traced back to its source through the artifact record, job,
 * parser id, source file, relative path and locator. All id fields are nullable wrappers.
 */
package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One event of a timeline run; eventAt is ISO-8601 text or null when undated. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TimelineEventDto {
    private Long eventId;
    private Long runId;
    private String eventAt;
    private String timestampPrecision;
    private String timestampUnit;
    private String timestampKind;
    private String timestampBasis;
    private String timestampRaw;
    private String eventTimezone;
    private String category;
    private Long artifactRecordId;
    private Long jobId;
    private String parserId;
    private Long sourceFileId;
    private String sourceRelPath;
    private String locator;
    private String confidence;
    private String summary;
    private String payloadJson;
}
