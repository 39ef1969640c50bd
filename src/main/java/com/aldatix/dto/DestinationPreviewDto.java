/*
 * Lombok data holder describing a proposed evidence destination under a repository root, with
 * flags for whether evidence already exists there and whether the destination is blocked (with its
 * reason), plus free bytes and a storage status string.
 */
package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data @Builder @NoArgsConstructor @AllArgsConstructor
public class DestinationPreviewDto {
    private String caseNumber;
    private String evidenceNumber;
    private String repoRoot;
    private String destinationPath;
    private boolean alreadyContainsEvidence;
    private String existingIntegrityStatus;
    private boolean blocked;
    private String blockedReason;
    private long freeBytes;
    private String storageStatus;
}
