/*
 * Lombok data holder pairing a serial and device summary with a UTC generation time, kept as text,
 * and the checklist items.
 */
package com.aldatix.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PreparationChecklistDto {
    private String serial;
    private String deviceSummary;
    private String generatedAtUtc;
    private List<PreparationItemDto> items;
}
