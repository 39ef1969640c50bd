package com.aldatix.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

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

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private Long caseId;

    private String caseNumber;
    private String title;
    private String description;
    private String examiner;
    private String organization;
    private String status;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private LocalDateTime createdAt;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private LocalDateTime updatedAt;
}
