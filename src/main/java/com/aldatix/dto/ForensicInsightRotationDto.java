/*
 * Lombok data holder carrying a short summary of one insight, without the detail text fields.
 */
package com.aldatix.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ForensicInsightRotationDto {

    private Long insightId;
    private UUID insightUuid;
    private String category;
    private String title;
    private String bannerText;
    /**
     * Primitive, so it is false unless set.
     */
    private boolean rotated;
}
