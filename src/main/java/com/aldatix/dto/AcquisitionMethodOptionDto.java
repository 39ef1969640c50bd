/*
 * selectable and requiresDevice are primitives, so an option built without them reads false;
 * status holds a MethodAvailability value and reason is text that goes with it.
 */
package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One acquisition method option (kind METHOD) or informational capability card (kind CAPABILITY).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AcquisitionMethodOptionDto {
    private String code;
    private String label;
    private String description;
    private String kind;
    private MethodAvailability status;
    private String reason;
    private boolean selectable;
    private boolean requiresDevice;
}
