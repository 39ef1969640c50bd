/*
 * Builds the list of acquisition methods shown to the examiner, either before a device is chosen
 * or for a stored AndroidDevice whose capability profile is kept as JSON. Each entry of the fixed
 * RUNNABLE table becomes one METHOD option. Import entries have no capability key and are always
 * selectable; device entries take their status from the matching capability in the profile through
 * map, and are selectable only when that status is AVAILABLE. A PHYSICAL card of kind CAPABILITY
 * is added last and is never selectable; its status checks the registry's own state before the
 * profile. A missing or unreadable profile yields UNKNOWN options rather than an error.
 */
package com.aldatix.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldatix.domain.AndroidDevice;
import com.aldatix.dto.AcquisitionMethodOptionDto;
import com.aldatix.dto.CapabilityState;
import com.aldatix.dto.DeviceCapabilityDto;
import com.aldatix.dto.DeviceCompatibilityProfileDto;
import com.aldatix.dto.DeviceMethodsResponseDto;
import com.aldatix.dto.MethodAvailability;
import com.aldatix.repository.AndroidDeviceRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Resolves acquisition method options from the engine's own capability state
 * and the device's assessed capability profile. Only METHOD options can be
 * selectable; capability-only cards stay disabled.
 */
@Service
@Transactional(readOnly = true)
public class DeviceMethodService {

    /** A method option, optionally tied to a device capability key. */
    private record RunnableMethod(String code, String label, String description, String capabilityKey) {
    }

    /**
     * The table order is the order of the returned options. capabilityKey must equal a key in the
     * device profile; a null key marks an import method that needs no device.
     */
    private static final List<RunnableMethod> RUNNABLE = List.of(
            new RunnableMethod("ADB_LOGICAL_ACQUISITION", "Logical acquisition",
                    "Structured capture: device information, app inventory, logcat, call log, "
                            + "SMS/MMS, calendar, media index, contacts, and examiner-selected shared "
                            + "storage, each object SHA-256 verified.",
                    "LOGICAL_ACQUISITION"),
            new RunnableMethod("ADB_FILESYSTEM_ACQUISITION", "File system acquisition",
                    "Inventories and pulls examiner-selected file-system trees with metadata capture "
                            + "and per-file SHA-256 verification.",
                    "FILESYSTEM_ACQUISITION"),
            new RunnableMethod("ADB_FULL_FILESYSTEM_ACQUISITION", "Full file system acquisition",
                    "Walks every requested path reachable without privileges; OS-denied paths are recorded "
                            + "as gaps in the manifest.",
                    "FULL_FILESYSTEM_ACQUISITION"),
            new RunnableMethod("ADB_PULL_FILE", "ADB file pull",
                    "Reads a single file from an authorized device via ADB.", "LOGICAL_FILE_ACQUISITION"),
            new RunnableMethod("ADB_PULL_DIRECTORY", "ADB directory pull",
                    "Recursively copies a directory from an authorized device via ADB.",
                    "LOGICAL_DIRECTORY_ACQUISITION"),
            new RunnableMethod("IMPORT_FILE", "Examiner file import",
                    "Copies a single examiner-provided file into the evidence repository.", null),
            new RunnableMethod("IMPORT_DIRECTORY", "Examiner folder import",
                    "Copies an examiner-provided folder tree into the evidence repository.", null),
            new RunnableMethod("IMPORT_FORENSIC_IMAGE", "Forensic image import",
                    "Imports an existing forensic image or logical export.", null));

    private final AndroidDeviceRepository deviceRepository;
    /**
     * Used only to parse the device's stored capability profile JSON.
     */
    private final ObjectMapper objectMapper;
    private final DeviceCapabilityRegistry registry;

    public DeviceMethodService(AndroidDeviceRepository deviceRepository, ObjectMapper objectMapper,
                               DeviceCapabilityRegistry registry) {
        this.deviceRepository = deviceRepository;
        this.objectMapper = objectMapper;
        this.registry = registry;
    }

    /** Method list used before a device is selected. */
    public DeviceMethodsResponseDto optionsWithoutDevice() {
        // With no device there is no profile, so every device-bound method is listed as UNKNOWN
        // and not selectable, and only the imports can be chosen.
        List<AcquisitionMethodOptionDto> options = new ArrayList<>();
        for (RunnableMethod method : RUNNABLE) {
            if (method.capabilityKey() == null) {
                options.add(importOption(method));
            } else {
                options.add(AcquisitionMethodOptionDto.builder()
                        .code(method.code())
                        .label(method.label())
                        .description(method.description())
                        .kind("METHOD")
                        .status(MethodAvailability.UNKNOWN)
                        .reason("Select an acquisition source device first.")
                        .selectable(false)
                        .requiresDevice(true)
                        .build());
            }
        }
        // With a null profile, the card shows NOT_IMPLEMENTED when the registry reports that, and
        // UNKNOWN "No device assessed." otherwise.
        options.addAll(informationalCards(null));
        return DeviceMethodsResponseDto.builder().options(options).build();
    }

    /**
     * Looks up the entity by serial and then passes its id to optionsForDevice, which loads it
     * again. An unknown serial throws IllegalArgumentException.
     */
    public DeviceMethodsResponseDto optionsForSerial(String serialNumber) {
        AndroidDevice device = deviceRepository.findBySerialNumber(serialNumber)
                .orElseThrow(() -> new IllegalArgumentException("Device not detected: " + serialNumber));
        return optionsForDevice(device.getDeviceId());
    }

    public DeviceMethodsResponseDto optionsForDevice(Long deviceIdentityId) {
        AndroidDevice device = deviceRepository.findById(deviceIdentityId)
                .orElseThrow(() -> new IllegalArgumentException("Device not found: " + deviceIdentityId));
        // A null result covers both an absent and an unparsable profile, so both show the same
        // "re-detect the device" reason.
        DeviceCompatibilityProfileDto profile = readProfile(device);

        List<AcquisitionMethodOptionDto> options = new ArrayList<>();
        for (RunnableMethod method : RUNNABLE) {
            if (method.capabilityKey() == null) {
                options.add(importOption(method));
                continue;
            }
            if (profile == null) {
                options.add(AcquisitionMethodOptionDto.builder()
                        .code(method.code())
                        .label(method.label())
                        .description(method.description())
                        .kind("METHOD")
                        .status(MethodAvailability.UNKNOWN)
                        .reason("No capability assessment on record; re-detect the device.")
                        .selectable(false)
                        .requiresDevice(true)
                        .build());
                continue;
            }
            // The first capability with a matching key wins, and later duplicates are ignored.
            // This expects the profile's capability list and each key in it to be non-null.
            DeviceCapabilityDto capability = profile.getCapabilities().stream()
                    .filter(cap -> cap.getKey().equals(method.capabilityKey()))
                    .findFirst().orElse(null);
            if (capability == null) {
                options.add(AcquisitionMethodOptionDto.builder()
                        .code(method.code())
                        .label(method.label())
                        .description(method.description())
                        .kind("METHOD")
                        .status(MethodAvailability.UNKNOWN)
                        .reason("Capability was not assessed for this device.")
                        .selectable(false)
                        .requiresDevice(true)
                        .build());
                continue;
            }
            // For example, PARTIALLY_SUPPORTED maps to UNKNOWN, so a partially supported method is
            // listed but cannot be selected. A null reason is sent as an empty string.
            MethodAvailability status = map(capability.getState());
            options.add(AcquisitionMethodOptionDto.builder()
                    .code(method.code())
                    .label(method.label())
                    .description(method.description())
                    .kind("METHOD")
                    .status(status)
                    .reason(capability.getReason() == null ? "" : capability.getReason())
                    .selectable(status == MethodAvailability.AVAILABLE)
                    .requiresDevice(true)
                    .build());
        }
        options.addAll(informationalCards(profile));

        // Only the device-specific response fills the serial, the summary and the detection state;
        // optionsWithoutDevice leaves them unset.
        return DeviceMethodsResponseDto.builder()
                .deviceSerial(device.getSerialNumber())
                .deviceSummary(DeviceDetectionService.summarize(device))
                .detectionState(device.getDetectionState())
                .options(options)
                .build();
    }

    /**
     * Used in both the device and no-device lists, so import methods look the same whether or not
     * a device is selected.
     */
    private AcquisitionMethodOptionDto importOption(RunnableMethod method) {
        return AcquisitionMethodOptionDto.builder()
                .code(method.code())
                .label(method.label())
                .description(method.description())
                .kind("METHOD")
                .status(MethodAvailability.AVAILABLE)
                .reason("Examiner-provided files; no device required.")
                .selectable(true)
                .requiresDevice(false)
                .build();
    }

    /**
     * Cards describe capabilities with no runnable method behind them; at present the only card is
     * PHYSICAL.
     */
    private List<AcquisitionMethodOptionDto> informationalCards(DeviceCompatibilityProfileDto profile) {
        List<AcquisitionMethodOptionDto> cards = new ArrayList<>();
        cards.add(informationalCard("PHYSICAL", "Physical acquisition",
                "Bit-for-bit imaging of device storage.", profile, "PHYSICAL_ACQUISITION"));
        return cards;
    }

    private AcquisitionMethodOptionDto informationalCard(String code, String label, String description,
                                                         DeviceCompatibilityProfileDto profile, String capabilityKey) {
        // The registry state is checked before the profile, so NOT_IMPLEMENTED overrides whatever
        // the device assessment says.
        CapabilityState chunkat = registry.chunkatState(capabilityKey);
        if (chunkat == CapabilityState.NOT_IMPLEMENTED) {
            return AcquisitionMethodOptionDto.builder()
                    .code(code)
                    .label(label)
                    .description(description)
                    .kind("CAPABILITY")
                    .status(MethodAvailability.NOT_IMPLEMENTED)
                    .reason("No physical acquisition engine is currently implemented in Project-Chunkat.")
                    .selectable(false)
                    .requiresDevice(true)
                    .build();
        }
        if (profile == null) {
            return AcquisitionMethodOptionDto.builder()
                    .code(code).label(label).description(description)
                    .kind("CAPABILITY")
                    .status(MethodAvailability.UNKNOWN)
                    .reason("No device assessed.")
                    .selectable(false).requiresDevice(true)
                    .build();
        }
        DeviceCapabilityDto capability = profile.getCapabilities().stream()
                .filter(cap -> cap.getKey().equals(capabilityKey))
                .findFirst().orElse(null);
        if (capability == null) {
            return AcquisitionMethodOptionDto.builder()
                    .code(code).label(label).description(description)
                    .kind("CAPABILITY")
                    .status(MethodAvailability.UNKNOWN)
                    .reason("Capability was not assessed for this device.")
                    .selectable(false).requiresDevice(true)
                    .build();
        }
        // Even a SUPPORTED capability, which maps to AVAILABLE, leaves the card not selectable,
        // because cards are for information only.
        return AcquisitionMethodOptionDto.builder()
                .code(code).label(label).description(description)
                .kind("CAPABILITY")
                .status(map(capability.getState()))
                .reason(capability.getReason() == null ? "" : capability.getReason())
                .selectable(false).requiresDevice(true)
                .build();
    }

    /**
     * A null state gives UNKNOWN. The switch has no default, so adding a constant to
     * CapabilityState breaks compilation until it is mapped here.
     */
    private MethodAvailability map(CapabilityState state) {
        if (state == null) {
            return MethodAvailability.UNKNOWN;
        }
        return switch (state) {
            case SUPPORTED -> MethodAvailability.AVAILABLE;
            case PARTIALLY_SUPPORTED -> MethodAvailability.UNKNOWN;
            case NOT_SUPPORTED, UNSUPPORTED -> MethodAvailability.NOT_SUPPORTED;
            case REQUIRES_AUTHORIZATION -> MethodAvailability.REQUIRES_AUTHORIZATION;
            case NOT_IMPLEMENTED -> MethodAvailability.NOT_IMPLEMENTED;
            case UNAVAILABLE -> MethodAvailability.UNAVAILABLE;
            case UNKNOWN -> MethodAvailability.UNKNOWN;
        };
    }

    /**
     * Any parse exception is swallowed and null is returned, so a corrupt profile looks the same
     * as one that was never assessed.
     */
    private DeviceCompatibilityProfileDto readProfile(AndroidDevice device) {
        if (device.getCapabilityProfileJson() == null) {
            return null;
        }
        try {
            return objectMapper.readValue(device.getCapabilityProfileJson(), DeviceCompatibilityProfileDto.class);
        } catch (Exception ex) {
            return null;
        }
    }
}
