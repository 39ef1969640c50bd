/*
 * Flat view of AcquisitionSession. Case, evidence and device are reduced to ids plus a few display
 * fields, so no entity graph is serialized. status holds the AcquisitionStatus name and jobState
 * the coarse AcquisitionJobState, both as text. The entity's checkpointJson and deviceSnapshotJson
 * are not carried. Times keep the entity's types: OffsetDateTime for run times and LocalDateTime
 * for createdAt.
 */
package com.aldatix.dto;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data Transfer Object for an acquisition session.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AcquisitionSessionDto {
    private Long acquisitionId;
    private Long caseId;
    private String caseNumber;
    private String caseExaminer;
    private Long evidenceId;
    private String evidenceNumber;
    private Long deviceId;
    private String deviceSerial;
    private String deviceSummary;
    private String deviceSnapshotSha256;
    private String examiner;
    private String acquisitionMethod;
    private String source;
    private String destination;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private String status;
    private String jobState;
    private Integer progress;
    private String toolVersion;
    private Integer filesAttempted;
    private Integer filesSucceeded;
    private Integer filesFailed;
    private Long bytesAcquired;
    private String currentOperation;
    private String destinationRoot;
    private String scopeJson;
    private String acquisitionSummaryJson;
    private String failureCode;
    private String manifestPath;
    private String manifestSha256;
    private Integer pauseCount;
    private OffsetDateTime lastDisconnectAt;
    private String disconnectReason;
    private String categoryStatsJson;
    private String sourceHash;
    private String verificationMethod;
    private OffsetDateTime verifiedAt;
    private String errorMessage;
    private String sha256;
    private LocalDateTime createdAt;
}
