/*
 * Lombok-generated data holder carrying one forensic insight's identifiers, full explanatory text
 * fields and publication time, created through its builder or either constructor.
 */
package com.aldatix.dto;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ForensicInsightDetailDto {

    /**
     * Both a numeric id and a UUID are carried, and nothing here links or null-checks them.
     */
    private Long insightId;
    private UUID insightUuid;

    private String category;
    private String subcategory;
    private String title;
    private String bannerText;

    private String detailExplanation;
    private String acquisitionConsiderations;
    private String validationTechniques;
    private String limitationsCautions;
    private String references;
    private String tags;
    /**
     * Keeps the UTC offset along with the instant.
     */
    private OffsetDateTime publishedAt;
}
