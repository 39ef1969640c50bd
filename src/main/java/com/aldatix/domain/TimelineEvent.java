/*
 * Maps one row of the timeline_event table as a JPA entity, with Lombok generating accessors,
 * constructors, a builder, equals/hashCode and toString. Each event must belong to a run and may
 * point to an artifact record, while the job and source file are held only as plain ids.
 */
package com.aldatix.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Equals, hashCode and toString cover every field except the two excluded associations, so those
 * methods never read the lazily loaded run or artifact.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "timeline_event")
public class TimelineEvent {
    /**
     * With IDENTITY, the database assigns the id on insert, so an event built with the builder has
     * a null id until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "event_id")
    private Long eventId;

    /**
     * An event cannot be saved without a run, because the association is non-optional and the join
     * column is non-null.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "run_id", nullable = false)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private TimelineRun run;

    /**
     * The instant is nullable, but precision and kind are required columns.
     */
    @Column(name = "event_at")
    private OffsetDateTime eventAt;

    @Column(name = "timestamp_precision", nullable = false, length = 20)
    private String timestampPrecision;

    @Column(name = "timestamp_unit", length = 20)
    private String timestampUnit;

    @Column(name = "timestamp_kind", nullable = false, length = 20)
    private String timestampKind;

    @Column(name = "timestamp_basis", length = 120)
    private String timestampBasis;

    @Column(name = "timestamp_raw", length = 120)
    private String timestampRaw;

    @Column(name = "event_timezone", length = 64)
    private String eventTimezone;

    @Column(name = "category", nullable = false, length = 100)
    private String category;

    /**
     * The artifact link is optional and may be null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "artifact_record_id")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private ArtifactRecord artifactRecord;

    /**
     * These ids are stored as plain numbers rather than associations, so no join or fetch happens
     * through them.
     */
    @Column(name = "job_id")
    private Long jobId;

    @Column(name = "source_file_id")
    private Long sourceFileId;

    @Column(name = "source_rel_path", length = 2000)
    private String sourceRelPath;

    @Column(name = "locator", length = 500)
    private String locator;

    @Column(name = "confidence", length = 20)
    private String confidence;

    @Column(name = "summary", length = 1000)
    private String summary;

    /**
     * TEXT is used here so the payload has no length limit like the other string columns.
     */
    @Column(name = "payload_json", columnDefinition = "TEXT")
    private String payloadJson;
}
