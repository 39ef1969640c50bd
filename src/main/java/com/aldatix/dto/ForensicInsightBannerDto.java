/*
 * Holds the identifiers, category, title and text of a forensic insight banner, with
 * Lombok-generated accessors, builder and constructors.
 */
package com.aldatix.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ForensicInsightBannerDto {
    private Long insightId;
    private UUID insightUuid;
    private String category;
    private String title;
    private String bannerText;
}
