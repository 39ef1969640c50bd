/*
 * Lombok data holder pairing an overall published count with a count for one named category.
 */
package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ForensicInsightStatsDto {
    /**
     * Primitive longs default to zero rather than null.
     */
    private long totalPublished;
    private long totalByCategory;
    private String category;
}
