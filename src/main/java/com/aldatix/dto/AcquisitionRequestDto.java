/*
 * Case, evidence and device ids are wrapper Longs that stay null when absent, the method is a code
 * as text, and the two confirmation lists carry checklist answers for preparation and media.
 */
package com.aldatix.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request body for registering an acquisition session.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AcquisitionRequestDto {
    private Long caseId;
    private Long evidenceId;
    private Long deviceId;
    private String acquisitionMethod;
    private String source;
    private String destinationRoot;
    private AcquisitionScopeDto scope;
    private List<ChecklistConfirmationDto> preparationConfirmations;
    private List<ChecklistConfirmationDto> mediaConfirmations;
}
