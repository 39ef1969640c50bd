/*
 * Holds one device capability's key, label, three separate CapabilityState values and reason,
 * detail and interface text; Lombok generates accessors, equality, a builder and both
 * constructors.
 */
package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeviceCapabilityDto {
    private String key;
    private String label;

    private CapabilityState state;
    private CapabilityState deviceState;
    private CapabilityState chunkatState;

    private String reason;
    private String detail;
    private String interfaceKey;
}
