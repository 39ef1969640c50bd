/*
 * Lombok-generated holder pairing an artifact record with one candidate event time, its timestamp
 * descriptor strings and a summary.
 */
package com.aldatix.dto;

import com.aldatix.domain.ArtifactRecord;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TimelineEventCandidate {
  private ArtifactRecord record;
  private OffsetDateTime eventAt;
  private String timestampPrecision;
  private String timestampUnit;
  private String timestampKind;
  private String timestampBasis;
  private String timestampRaw;
  private String eventTimezone;
  private String summary;
}
