/*
 * Builds a device compatibility profile by pairing each catalog capability's device-side state
 * with the registry's implementation-side state, then merging the two into one session state plus
 * a reason string. There are two entry points. assess derives the detection state from a raw adb
 * state string and computes device facts from metadata through deviceFactFor.
 * assessFromCapabilities instead takes a ready-made per-key capability map and tags each result
 * with an interface key. Both walk registry.catalog() in order, apply the same four-way merge,
 * append limitation text keyed to the detection state and build the profile.
 */
package com.aldatix.service;

import com.aldatix.dto.CapabilityState;
import com.aldatix.dto.DetectionState;
import com.aldatix.dto.DeviceCapabilityDto;
import com.aldatix.dto.DeviceCompatibilityProfileDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Classifies every capability by combining device facts with the implementation
 * registry: CHUNKAT band from the registry, DEVICE band from the device.
 */
@Service
public class DeviceCapabilityAssessor {

    /**
     * Set as assessorVersion on the profile built by either entry point, so stored profiles can be
     * told apart by the logic that produced them.
     */
    public static final String ASSESSOR_VERSION = "device-capability-assessor/2.0";

    private final DeviceCapabilityRegistry registry;

    public DeviceCapabilityAssessor(DeviceCapabilityRegistry registry) {
        this.registry = registry;
    }

    public DeviceCompatibilityProfileDto assess(DeviceMetadataCollector.DeviceMetadata metadata,
                                                DeviceCompatibilityService.CompatibilityInfo compatibility) {
        // Only device, unauthorized and offline (in any case) move the state off DETECTED.
        // detectionStateOf never yields DISCONNECTED, so on this path the reachability limitation
        // fires only for offline.
        DetectionState state = detectionStateOf(metadata.adbState());

        // Holds one entry per catalog definition, in catalog order, so its length equals the
        // catalog size.
        List<DeviceCapabilityDto> capabilities = new ArrayList<>();
        for (DeviceCapabilityRegistry.CapabilityDefinition definition : registry.catalog()) {
            capabilities.add(assessOne(definition, metadata, state));
        }

        // Copies the compatibility limitations into a mutable list so state-specific text can be
        // appended after them. For example, an unauthorized OnePlus device gets the vendor prompt
        // hint first, then the authorization line.
        List<String> limitations = new ArrayList<>(compatibility.limitations());
        if (state == DetectionState.UNAUTHORIZED) {
            limitations.add("Authorize USB debugging on the phone before any acquisition method becomes available.");
        }
        if (state == DetectionState.OFFLINE || state == DetectionState.DISCONNECTED) {
            limitations.add("Device is not currently reachable; capabilities may return when it reconnects.");
        }

        // additionalAuthorizationRequired is true for every state except READY, plain DETECTED
        // included. requiresRootForSupportedMethods is fixed at false, and the limitations are
        // frozen before being stored.
        return DeviceCompatibilityProfileDto.builder()
                .detectionState(state)
                .capabilities(capabilities)
                .requiresRootForSupportedMethods(false)
                .additionalAuthorizationRequired(state != DetectionState.READY)
                .limitations(List.copyOf(limitations))
                .compatibilityNotes(compatibility.notes())
                .assessedAt(HashChainService.utcNow())
                .assessorVersion(ASSESSOR_VERSION)
                .build();
    }

    /**
     * Variant of assess for callers that already hold a per-key CapabilityState map. Keys missing
     * from the map count as UNKNOWN, and interfaceKey is copied onto each capability and selects
     * extra limitation text.
     */
    public DeviceCompatibilityProfileDto assessFromCapabilities(
            DeviceMetadataCollector.DeviceMetadata metadata,
            DeviceCompatibilityService.CompatibilityInfo compatibility,
            Map<String, CapabilityState> deviceCapabilities,
            String interfaceKey) {

        // Derive DetectionState from the device capability map
        DetectionState state = DetectionState.DETECTED;
        // Looks up the literal text ADB_CONNECTION, which equals the registry constant. Without an
        // entry the state stays DETECTED.
        var adbConn = deviceCapabilities.get("ADB_CONNECTION");
        if (adbConn != null) {
            // Reverses the ADB_CONNECTION rule in deviceFactFor: SUPPORTED becomes READY,
            // REQUIRES_AUTHORIZATION becomes UNAUTHORIZED and UNAVAILABLE becomes OFFLINE, never
            // DISCONNECTED. Any other state, such as NOT_SUPPORTED, falls back to DETECTED.
            state = switch (adbConn) {
                case SUPPORTED -> DetectionState.READY;
                case REQUIRES_AUTHORIZATION -> DetectionState.UNAUTHORIZED;
                case UNAVAILABLE -> DetectionState.OFFLINE;
                default -> DetectionState.DETECTED;
            };
        }

        List<DeviceCapabilityDto> capabilities = new ArrayList<>();
        for (DeviceCapabilityRegistry.CapabilityDefinition definition : registry.catalog()) {
            capabilities.add(assessOneFromInterface(definition, deviceCapabilities, state, interfaceKey));
        }

        List<String> limitations = new ArrayList<>(compatibility.limitations());
        if (state == DetectionState.UNAUTHORIZED) {
            limitations.add("Authorize USB debugging on the phone before any acquisition method becomes available.");
        }
        if (state == DetectionState.OFFLINE || state == DetectionState.DISCONNECTED) {
            limitations.add("Device is not currently reachable; capabilities may return when it reconnects.");
        }
        // Interface-specific limitations come after the state ones. The comparison is exact and
        // case-sensitive, so a null or lowercase key adds nothing.
        if ("MTP".equals(interfaceKey)) {
            limitations.add("MTP only provides access to media files (DCIM, Pictures, Movies, Music). App data and system partitions are not accessible.");
        }
        if ("FASTBOOT".equals(interfaceKey)) {
            limitations.add("Fastboot requires unlocked bootloader. Physical acquisition only available when bootloader is unlocked.");
        }

        return DeviceCompatibilityProfileDto.builder()
                .detectionState(state)
                .capabilities(capabilities)
                .requiresRootForSupportedMethods(false)
                .additionalAuthorizationRequired(state != DetectionState.READY)
                .limitations(List.copyOf(limitations))
                .compatibilityNotes(compatibility.notes())
                .assessedAt(HashChainService.utcNow())
                .assessorVersion(ASSESSOR_VERSION)
                .build();
    }

    /**
     * Same merge as assessOne, except the device fact comes from the supplied map and the result
     * carries interfaceKey.
     */
    private DeviceCapabilityDto assessOneFromInterface(
            DeviceCapabilityRegistry.CapabilityDefinition definition,
            Map<String, CapabilityState> deviceCapabilities,
            DetectionState state,
            String interfaceKey) {

        CapabilityState deviceFact = deviceCapabilities.getOrDefault(definition.key(), CapabilityState.UNKNOWN);
        CapabilityState chunkat = registry.chunkatState(definition.key());

        CapabilityState session;
        String reason;
        // The branch order decides precedence: a missing engine overrides the device, an unknown
        // registry answer defers to the device, and a supported engine still needs the device to
        // agree.
        if (chunkat == CapabilityState.NOT_IMPLEMENTED) {
            session = CapabilityState.NOT_IMPLEMENTED;
            reason = "No " + article(definition.label()) + " engine is currently implemented in Project-Chunkat.";
        } else if (chunkat == CapabilityState.UNKNOWN) {
            session = deviceFact;
            reason = deviceOnlyReason(definition.key(), deviceFact);
        } else if (deviceFact == CapabilityState.SUPPORTED) {
            session = CapabilityState.SUPPORTED;
            reason = supportedReason(definition.key());
        } else {
            session = deviceFact;
            reason = blockedReason(deviceFact, state);
        }

        return DeviceCapabilityDto.builder()
                .key(definition.key())
                .label(definition.label())
                .state(session)
                .deviceState(deviceFact)
                .chunkatState(chunkat)
                .reason(reason)
                .detail(definition.description())
                .interfaceKey(interfaceKey)
                .build();
    }

    /**
     * Computes one capability's device fact from metadata and the detection state, then merges it
     * with the registry's state for that key.
     */
    private DeviceCapabilityDto assessOne(DeviceCapabilityRegistry.CapabilityDefinition definition,
                                          DeviceMetadataCollector.DeviceMetadata metadata,
                                          DetectionState state) {
        CapabilityState deviceFact = deviceFactFor(definition.key(), metadata, state);
        CapabilityState chunkat = registry.chunkatState(definition.key());

        CapabilityState session;
        String reason;
        // An unimplemented engine wins over any device fact. An unclaimable or unknown key
        // (registry UNKNOWN) passes the device fact through unchanged. Otherwise the registry
        // reported SUPPORTED, and the session is SUPPORTED only when the device agrees. For
        // example, ROOT_ACCESS is unclaimable, so the session takes deviceFactFor's UNKNOWN along
        // with the fixed privilege reason.
        if (chunkat == CapabilityState.NOT_IMPLEMENTED) {
            session = CapabilityState.NOT_IMPLEMENTED;
            reason = "No " + article(definition.label()) + " engine is currently implemented in Project-Chunkat.";
        } else if (chunkat == CapabilityState.UNKNOWN) {
            session = deviceFact;
            reason = deviceOnlyReason(definition.key(), deviceFact);
        } else if (deviceFact == CapabilityState.SUPPORTED) {
            session = CapabilityState.SUPPORTED;
            reason = supportedReason(definition.key());
        } else {
            session = deviceFact;
            reason = blockedReason(deviceFact, state);
        }

        return DeviceCapabilityDto.builder()
                .key(definition.key())
                .label(definition.label())
                .state(session)
                .deviceState(deviceFact)
                .chunkatState(chunkat)
                .reason(reason)
                .detail(definition.description())
                .build();
    }

    /**
     * Device-derived fact for one capability key. Physical acquisition, full filesystem
     * access and root access are always {@code UNKNOWN}.
     */
    CapabilityState deviceFactFor(String key, DeviceMetadataCollector.DeviceMetadata metadata, DetectionState state) {
        // Keys are matched as strings against the registry constants, and an unlisted key falls to
        // the default UNKNOWN.
        return switch (key) {
            // Checks only for null, not blankness, and needs both manufacturer and model present
            // to report SUPPORTED.
            case DeviceCapabilityRegistry.DEVICE_IDENTIFICATION -> metadata.manufacturer() != null
                    && metadata.model() != null ? CapabilityState.SUPPORTED : CapabilityState.UNKNOWN;
            case DeviceCapabilityRegistry.ADB_CONNECTION -> switch (state) {
                case READY -> CapabilityState.SUPPORTED;
                case UNAUTHORIZED -> CapabilityState.REQUIRES_AUTHORIZATION;
                case OFFLINE, DISCONNECTED -> CapabilityState.UNAVAILABLE;
                default -> CapabilityState.UNKNOWN;
            };
            // All five acquisition keys share the ADB_CONNECTION mapping, so an unauthorized
            // device reports REQUIRES_AUTHORIZATION for each of them.
            case DeviceCapabilityRegistry.LOGICAL_FILE_ACQUISITION,
                    DeviceCapabilityRegistry.LOGICAL_DIRECTORY_ACQUISITION,
                    DeviceCapabilityRegistry.LOGICAL_ACQUISITION,
                    DeviceCapabilityRegistry.FILESYSTEM_ACQUISITION,
                    DeviceCapabilityRegistry.FULL_FILESYSTEM_ACQUISITION ->
                    // Follows ADB reachability only; per-path readability is not inferred here.
                    switch (state) {
                        case READY -> CapabilityState.SUPPORTED;
                        case UNAUTHORIZED -> CapabilityState.REQUIRES_AUTHORIZATION;
                        case OFFLINE, DISCONNECTED -> CapabilityState.UNAVAILABLE;
                        default -> CapabilityState.UNKNOWN;
                    };
            case DeviceCapabilityRegistry.FULL_FILESYSTEM_ACCESS ->
                    // Readability is assessed per path at acquisition time, so no blanket claim
                    // is made either way.
                    CapabilityState.UNKNOWN;
            case DeviceCapabilityRegistry.PHYSICAL_ACQUISITION ->
                    CapabilityState.UNKNOWN;
            case DeviceCapabilityRegistry.ROOT_ACCESS -> CapabilityState.UNKNOWN;
            // The two ADB interface facts need both a matching interface key and READY, so ADB_USB
            // while unauthorized gives UNAVAILABLE. The MTP and FASTBOOT interface facts depend on
            // the key alone.
            case DeviceCapabilityRegistry.ADB_USB_INTERFACE ->
                    "ADB_USB".equals(metadata.interfaceKey()) && state == DetectionState.READY
                            ? CapabilityState.SUPPORTED : CapabilityState.UNAVAILABLE;
            case DeviceCapabilityRegistry.ADB_TCP_INTERFACE ->
                    "ADB_TCP".equals(metadata.interfaceKey()) && state == DetectionState.READY
                            ? CapabilityState.SUPPORTED : CapabilityState.UNAVAILABLE;
            case DeviceCapabilityRegistry.MTP_INTERFACE ->
                    "MTP".equals(metadata.interfaceKey()) ? CapabilityState.SUPPORTED : CapabilityState.UNAVAILABLE;
            case DeviceCapabilityRegistry.FASTBOOT_INTERFACE ->
                    "FASTBOOT".equals(metadata.interfaceKey()) ? CapabilityState.SUPPORTED : CapabilityState.UNAVAILABLE;
            // A non-MTP interface yields NOT_SUPPORTED rather than UNAVAILABLE, which
            // blockedReason words as the interface not exposing the capability.
            case DeviceCapabilityRegistry.MTP_MEDIA_ACQUISITION ->
                    "MTP".equals(metadata.interfaceKey()) ? CapabilityState.SUPPORTED : CapabilityState.NOT_SUPPORTED;
            // Also needs a non-null build fingerprint in the metadata, so a fastboot device
            // without one reports NOT_SUPPORTED.
            case DeviceCapabilityRegistry.FASTBOOT_PARTITION_ACQUISITION ->
                    "FASTBOOT".equals(metadata.interfaceKey()) && metadata.buildFingerprint() != null
                            ? CapabilityState.SUPPORTED : CapabilityState.NOT_SUPPORTED;
            default -> CapabilityState.UNKNOWN;
        };
    }

    /**
     * Reason text for the SUPPORTED branch only. Keys without a dedicated sentence, such as the
     * interface keys, get the generic default.
     */
    private String supportedReason(String key) {
        return switch (key) {
            case DeviceCapabilityRegistry.LOGICAL_FILE_ACQUISITION ->
                    "ADB authorized and Chunkat logical acquisition engine available.";
            case DeviceCapabilityRegistry.LOGICAL_DIRECTORY_ACQUISITION ->
                    "ADB authorized and Chunkat logical directory engine available.";
            case DeviceCapabilityRegistry.LOGICAL_ACQUISITION ->
                    "ADB authorized and Chunkat structured logical acquisition engine available.";
            case DeviceCapabilityRegistry.FILESYSTEM_ACQUISITION ->
                    "ADB authorized and Chunkat file-system acquisition engine available.";
            case DeviceCapabilityRegistry.FULL_FILESYSTEM_ACQUISITION ->
                    "ADB authorized; Chunkat acquires every readable path and records denied paths as gaps.";
            case DeviceCapabilityRegistry.ADB_CONNECTION ->
                    "ADB authorized; Chunkat detection engine available.";
            case DeviceCapabilityRegistry.DEVICE_IDENTIFICATION ->
                    "Device reported manufacturer and model; Chunkat identification available.";
            default -> "Device exposes it and Chunkat implements it.";
        };
    }

    /** Reason for a capability the device does not currently offer. */
    private String blockedReason(CapabilityState deviceFact, DetectionState state) {
        // Authorization is checked first, so an UNAUTHORIZED detection state overrides the fact.
        // For example, an UNKNOWN fact while unauthorized still gets the authorization message.
        if (deviceFact == CapabilityState.REQUIRES_AUTHORIZATION || state == DetectionState.UNAUTHORIZED) {
            return "Phone has not authorized USB debugging on this workstation.";
        }
        if (deviceFact == CapabilityState.UNAVAILABLE) {
            return "Device connection lost; capability temporarily unavailable until it reconnects.";
        }
        if (deviceFact == CapabilityState.NOT_SUPPORTED) {
            return "The device/interface does not expose this capability.";
        }
        // Covers UNKNOWN and any other fact not matched above.
        return "Availability has not been established for the current session.";
    }

    /**
     * Used when the registry gives UNKNOWN. The two unclaimable keys get fixed sentences. Other
     * keys fall back to blockedReason with DETECTED, so only an explicit REQUIRES_AUTHORIZATION
     * fact, not the detection state, can produce the authorization message.
     */
    private String deviceOnlyReason(String key, CapabilityState deviceFact) {
        if (DeviceCapabilityRegistry.FULL_FILESYSTEM_ACCESS.equals(key)) {
            return "Current implementation cannot establish full filesystem access; readability is assessed per path at acquisition time.";
        }
        if (DeviceCapabilityRegistry.ROOT_ACCESS.equals(key)) {
            return "Privilege state has not been established; Chunkat does not attempt to obtain root.";
        }
        return blockedReason(deviceFact, DetectionState.DETECTED);
    }

    /**
     * Returns "an" for labels starting with a lowercase-folded vowel letter and "a" otherwise. The
     * label must be non-empty, or charAt(0) throws.
     */
    private String article(String label) {
        return "aeiou".indexOf(Character.toLowerCase(label.charAt(0))) >= 0 ? "an" : "a";
    }

    /**
     * Matches adb state strings case-insensitively. Null and unrecognised strings such as recovery
     * give DETECTED, and DISCONNECTED is never returned.
     */
    public DetectionState detectionStateOf(String adbState) {
        if ("device".equalsIgnoreCase(adbState)) {
            return DetectionState.READY;
        }
        if ("unauthorized".equalsIgnoreCase(adbState)) {
            return DetectionState.UNAUTHORIZED;
        }
        if ("offline".equalsIgnoreCase(adbState)) {
            return DetectionState.OFFLINE;
        }
        return DetectionState.DETECTED;
    }
}
