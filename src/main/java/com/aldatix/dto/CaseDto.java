/*
 * Case view with the status as the CaseStatus name in text; the times keep LocalDateTime, with no
 * offset.
 */
package com.aldatix.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data Transfer Object for Case.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CaseDto {

    private Long caseId;

    private String caseNumber;
    private String title;
    private String description;
    private String examiner;
    private String organization;
    private String status;

    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
