/*
 * JPA entity for the timeline_run table, holding one row per timeline run: the evidence
 * registration it ran against, its status and times, counts of sources and records handled, the
 * span of event times found, and warning and error text. Lombok generates accessors, a builder and
 * constructors, and the registration link is left out of toString, equals and hashCode, so
 * printing or comparing a run never loads the lazy evidence.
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
 * @description 타임라인 실행 기록입니다. 어떤 증거를 기준으로 어떤 매체와 레코드를 얼마나 읽었는지, 성공/실패 및 경고를 보존합니다.
 */
@Entity
@Table(name = "timeline_run")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TimelineRun {

    /**
     * With identity generation, runId stays null until the database inserts the row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "run_id")
    private Long runId;

    /**
     * Because the link is non-optional and the column is not null, a run must have an evidence
     * registration before it is saved.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "registration_id", nullable = false)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private InvestigationEvidence registration;

    /**
     * Status is free text of at most 30 characters, and no fixed set of values is enforced here.
     */
    @Column(name = "status", nullable = false, length = 30)
    private String status;

    @Column(name = "requested_sources", length = 1000)
    private String requestedSources;

    @Column(name = "started_at", nullable = false)
    private OffsetDateTime startedAt;

    /**
     * Stays null while a run has not finished.
     */
    @Column(name = "finished_at")
    private OffsetDateTime finishedAt;

    /**
     * These primitive counters are zero when built through the builder or the no-argument
     * constructor, so the not-null columns are always filled.
     */
    @Column(name = "sources_considered", nullable = false)
    private int sourcesConsidered;

    @Column(name = "sources_extracted", nullable = false)
    private int sourcesExtracted;

    @Column(name = "records_scanned", nullable = false)
    private long recordsScanned;

    @Column(name = "events_created", nullable = false)
    private int eventsCreated;

    @Column(name = "records_skipped", nullable = false)
    private long recordsSkipped;

    @Column(name = "earliest_event_at")
    private OffsetDateTime earliestEventAt;

    @Column(name = "latest_event_at")
    private OffsetDateTime latestEventAt;

    /**
     * Stored as a raw string and never parsed in this class.
     */
    @Column(name = "warnings_json", columnDefinition = "TEXT")
    private String warningsJson;

    @Column(name = "error", columnDefinition = "TEXT")
    private String error;
}
