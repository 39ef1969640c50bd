/*
 * JPA entity for one acquisition run, linked by many-to-one joins to a case, an evidence item and
 * an Android device. Status, progress and currentOperation are overwritten as the run advances.
 * Counters, hashes, manifest, checkpoint and failure fields record what it produced. @Data builds
 * equals, hashCode and toString from the plain fields only; the three links are excluded, so
 * comparing or printing a session never loads or recurses into linked entities.
 */
package com.aldatix.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** One acquisition run for an evidence item: its method, source, progress, hashes and outcome. */
@Entity
@Table(name = "acquisition_session")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AcquisitionSession {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long acquisitionId;

    @ManyToOne
    @JoinColumn(name = "case_id")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Case caseEntity;

    @ManyToOne
    @JoinColumn(name = "evidence_id")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Evidence evidenceEntity;

    @ManyToOne
    @JoinColumn(name = "device_id")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private AndroidDevice androidDevice;

    private String examiner;

    /**
     * Holds an AcquisitionMethod code as plain text, unlike status, so the database does not limit
     * it to known constants.
     */
    private String acquisitionMethod;

    @Column(columnDefinition = "TEXT")
    private String source;

    @Column(columnDefinition = "TEXT")
    private String destination;

    @Column(columnDefinition = "TEXT")
    private String destinationRoot;

    @Column(columnDefinition = "TEXT")
    private String scopeJson;

    @Column(columnDefinition = "TEXT")
    private String deviceSnapshotJson;

    /**
     * Sized at 64 characters, the length of a hex-encoded SHA-256 digest.
     */
    @Column(length = 64)
    private String deviceSnapshotSha256;

    /**
     * Stored by constant name in a 30-character column, so every status name must fit in 30
     * characters and renaming a constant needs a data migration.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 30)
    private AcquisitionStatus status;

    private Integer progress;

    @Column(columnDefinition = "TEXT")
    private String currentOperation;

    private String toolVersion;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    /**
     * LocalDateTime carries no offset, unlike startTime and endTime, and nothing here fills it on
     * insert, so the creator must set it.
     */
    private LocalDateTime createdAt;

    /**
     * These two digest columns allow 128 characters, twice the 64 of the snapshot and manifest
     * digests.
     */
    @Column(length = 128)
    private String sourceHash;

    @Column(length = 128)
    private String sha256;

    private String verificationMethod;

    private OffsetDateTime verifiedAt;

    @Column(columnDefinition = "TEXT")
    private String manifestPath;

    @Column(length = 64)
    private String manifestSha256;

    /**
     * The counters are wrapper types, so a session that has not reported them yet reads null
     * rather than zero.
     */
    private Integer filesAttempted;

    private Integer filesSucceeded;

    private Integer filesFailed;

    private Long bytesAcquired;

    @Column(columnDefinition = "TEXT")
    private String categoryStatsJson;

    @Column(columnDefinition = "TEXT")
    private String acquisitionSummaryJson;

    @Column(columnDefinition = "TEXT")
    private String checkpointJson;

    @Column(length = 60)
    private String failureCode;

    @Column(columnDefinition = "TEXT")
    private String errorMessage;

    @Column(columnDefinition = "TEXT")
    private String disconnectReason;

    private OffsetDateTime lastDisconnectAt;

    @Builder.Default
    private Integer pauseCount = 0;
}
