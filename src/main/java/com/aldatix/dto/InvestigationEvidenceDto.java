/*
 * Carries one evidence registration as plain data; Lombok generates getters, setters, a builder,
 * both constructors, and equality, hash code and toString over all eight fields.
 */
package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Projection of an evidence record registered with a case investigation.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class InvestigationEvidenceDto {
    private Long registrationId;
    private Long evidenceId;
    private Long caseId;
    private String evidenceNumber;
    private String manifestSha256;
    private String verificationStatus;
    private String registeredBy;
    /**
     * Kept as a String, not a date type.
     */
    private String registeredAt;
}
