/*
 * Bundles a device's DetectionState, its capability entries, two flags, limitation and note
 * strings, and when and by which assessor version it was assessed.
 */
package com.aldatix.dto;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeviceCompatibilityProfileDto {
    private DetectionState detectionState;
    private List<DeviceCapabilityDto> capabilities;
    /**
     * These primitive flags read false when a builder leaves them unset, whereas unset lists and
     * objects stay null.
     */
    private boolean requiresRootForSupportedMethods;
    private boolean additionalAuthorizationRequired;
    private List<String> limitations;
    private List<String> compatibilityNotes;
    private OffsetDateTime assessedAt;
    private String assessorVersion;
}
