/*
 * View of a detected Android device. Numeric fields are wrapper types, so values that were not
 * read stay null rather than zero. rawProperties carries the key/value properties as read, next to
 * the parsed fields. profileAssessedAt has an offset and lastDetectedAt does not.
 */
package com.aldatix.dto;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A detected Android device as returned by the device endpoints.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AndroidDeviceDto {
    private Long deviceId;
    private String serialNumber;
    private String manufacturer;
    private String model;
    private String deviceName;
    private String productName;
    private String codename;
    private String androidVersion;
    private String sdkVersion;
    private String buildId;
    private String buildFingerprint;
    private String securityPatch;
    private String cpuAbi;
    private String adbVersion;
    /**
     * Percent as a nullable Integer; no range check is made here.
     */
    private Integer batteryLevelPercent;
    /**
     * Both storage figures are in bytes, as Long, so sizes beyond 2 GiB fit.
     */
    private Long storageTotalBytes;
    private Long storageAvailableBytes;
    private Map<String, String> rawProperties;
    private String deviceState;
    private String adbState;
    private String usbDebuggingState;
    private DetectionState detectionState;
    private DeviceCompatibilityProfileDto capabilityProfile;
    private OffsetDateTime profileAssessedAt;
    private LocalDateTime lastDetectedAt;
}
