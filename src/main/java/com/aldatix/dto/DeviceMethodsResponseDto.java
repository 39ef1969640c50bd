package com.aldatix.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response DTO for device acquisition method options.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeviceMethodsResponseDto {
    /** ADB serial of the device. */
    private String deviceSerial;
    /** Human-readable device summary. */
    private String deviceSummary;
    /** Detection state of the device. */
    private String detectionState;
    /** Acquisition method options. */
    private List<AcquisitionMethodOptionDto> options;
}
