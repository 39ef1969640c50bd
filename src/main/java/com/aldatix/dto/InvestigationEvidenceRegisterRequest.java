package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Request body for registering evidence with a case investigation. Carries
 * only an {@code evidenceId}.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class InvestigationEvidenceRegisterRequest {
    /**
     * It is boxed, so it stays null when never set rather than defaulting to zero.
     */
    private Long evidenceId;
}
