/*
 * Holds two Lombok data types, one for a device's identity with its device, ADB and USB-debugging
 * states as strings, and one for an acquisition method's code, label and description.
 */
package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

public class DeviceInfoDto {

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DeviceProperties {
        private String serialNumber;
        private String manufacturer;
        private String model;
        private String androidVersion;
        private String sdkVersion;
        private String deviceState;
        private String adbState;
        private String usbDebuggingState;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AcquisitionMethodInfo {
        private String code;
        private String label;
        private String description;

        /**
         * Shorthand for the builder with all three fields set; nothing is checked, so null or
         * empty values pass through unchanged.
         */
        public static AcquisitionMethodInfo of(String code, String label, String description) {
            return AcquisitionMethodInfo.builder()
                    .code(code)
                    .label(label)
                    .description(description)
                    .build();
        }
    }
}
