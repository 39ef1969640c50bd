package com.aldatix.featurephone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Detection and identification of USB devices on this host. This service observes the USB bus
 * ({@link UsbDeviceProbe}) and matches what it sees against the catalog
 * ({@link FeaturePhoneProfileService}).
 *
 * <p><b>Match states:</b>
 * <ul>
 *   <li>{@link #STATE_MATCHED} — exactly one {@code MODEL} profile carries these USB identifiers.
 *       Ports that match only a {@code CHIPSET_FAMILY} profile are never {@code MATCHED}: a shared
 *       chipset ID identifies a family, not a device.
 *   <li>{@link #STATE_AMBIGUOUS} — several model profiles share the identifiers; the response says
 *       so rather than picking one.
 *   <li>{@link #STATE_CHIPSET_FAMILY_ONLY} — only family-level matches; the first family profile's
 *       chipset family is surfaced as a hint.
 *   <li>{@link #STATE_NOT_A_PHONE} — no feature-phone profile matched, but the device is this
 *       host's own internal peripheral (Bluetooth, camera, biometric reader, wireless NIC).
 *       Listed, but explicitly not treated as a connectable phone.
 *   <li>{@link #STATE_UNKNOWN} — nothing matched.
 * </ul>
 * Nothing here ever changes a profile's compatibility status — a USB-ID match is identification
 * only and confers no extraction support.
 */
@Service
@Slf4j
public class FeaturePhoneDetectionService {

    public static final String STATE_MATCHED = "MATCHED";
    public static final String STATE_AMBIGUOUS = "AMBIGUOUS";
    public static final String STATE_CHIPSET_FAMILY_ONLY = "CHIPSET_FAMILY_ONLY";
    public static final String STATE_UNKNOWN = "UNKNOWN";
    public static final String STATE_NOT_A_PHONE = "NOT_A_PHONE";

    public static final String PROBE_OK = "OK";
    public static final String PROBE_UNAVAILABLE = "UNAVAILABLE";

    private final UsbDeviceProbe probe;
    private final FeaturePhoneProfileService profiles;

    public FeaturePhoneDetectionService(UsbDeviceProbe probe, FeaturePhoneProfileService profiles) {
        this.probe = probe;
        this.profiles = profiles;
    }

    /** Full observation + identification result. */
    public record DetectionResult(String probeState,
                                  String probeMessage,
                                  String catalogVersion,
                                  List<DeviceIdentification> devices) {

        /**
         * The catalog version is null because the catalog is never consulted when the bus cannot
         * be read.
         */
        static DetectionResult probeUnavailable(String message) {
            return new DetectionResult(PROBE_UNAVAILABLE, message, null, List.of());
        }
    }

    /** One observed USB port and what the catalog concludes about it. */
    public record DeviceIdentification(
            String deviceId,
            String vid,
            String pid,
            String description,
            String deviceClass,
            String comPort,
            String pnpStatus,
            /** MATCHED | AMBIGUOUS | CHIPSET_FAMILY_ONLY | UNKNOWN | NOT_A_PHONE */
            String matchState,
            /** MODEL profile ids claiming this USB ID — may be several. */
            List<String> modelProfileIds,
            /** CHIPSET_FAMILY profile ids claiming this USB ID — a hint, never a verdict. */
            List<String> chipsetFamilyHints,
            String manufacturer,
            String modelName,
            String chipsetFamily,
            String platformOs,
            String compatibilityStatus,
            String validationStatus,
            List<ConnectionModeObservation> connectionModes,
            List<FeaturePhoneProfile.MethodCapability> acquisitionMethods,
            String explanation) {
    }

    /** A connection mode taken from the matched catalog profile, not from the scan. */
    public record ConnectionModeObservation(String mode, String state, String driver, String notes) {
    }

    /** Observe this host's USB bus and identify every device in it. */
    public DetectionResult detect() {
        List<ObservedUsbDevice> observed;
        try {
            observed = probe.probe();
        } catch (IOException e) {
            log.warn("USB probe unavailable: {}", e.getMessage());
            return DetectionResult.probeUnavailable("Host USB enumeration failed: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
            return DetectionResult.probeUnavailable("USB probe was interrupted before completion.");
        }
        List<DeviceIdentification> devices = new ArrayList<>();
        for (ObservedUsbDevice device : observed) {
            devices.add(identify(device));
        }
        // Each device is identified on its own, so the list has one entry per observed port in
        // probe order.
        return new DetectionResult(PROBE_OK, null, profiles.catalogStatus().catalogVersion(), List.copyOf(devices));
    }

    /** Observe the host and return only the device carrying this deviceId (empty result if gone). */
    public DetectionResult identifyDevice(String deviceId) {
        DetectionResult scan = detect();
        // Returns the failed scan unchanged, so callers still get the probe message when no device
        // list exists.
        if (PROBE_OK != scan.probeState()) {
            return scan;
        }
        List<DeviceIdentification> target = scan.devices().stream()
                .filter(d -> d.deviceId() != null && d.deviceId().equalsIgnoreCase(deviceId))
                .toList();
        if (target.isEmpty()) {
            return new DetectionResult(PROBE_OK, null, scan.catalogVersion(), List.of());
        }
        return new DetectionResult(PROBE_OK, null, scan.catalogVersion(), target);
    }

    // ---- matching ----------------------------------------------------------------------------

    DeviceIdentification identify(ObservedUsbDevice device) {
        // A port with no vendor id is never looked up, so it can only end up NOT_A_PHONE or
        // UNKNOWN. The pid is passed as given, even when null.
        List<FeaturePhoneProfile> modelMatches = device.vid() == null
                ? List.of()
                : profiles.byUsbIdentifiers(device.vid(), device.pid()).stream()
                .filter(p -> "MODEL".equals(p.profileType()))
                .toList();
        List<FeaturePhoneProfile> familyHints = device.vid() == null
                ? List.of()
                : profiles.byUsbIdentifiers(device.vid(), device.pid()).stream()
                .filter(p -> "CHIPSET_FAMILY".equals(p.profileType()))
                .toList();

        FeaturePhoneProfile primary = null;
        String matchState;
        String explanation;
        // The order of checks sets precedence: a single model match wins, then several model
        // matches, then family hints, and only then the host-peripheral test. A built-in
        // peripheral whose ids hit a family profile is therefore CHIPSET_FAMILY_ONLY, not
        // NOT_A_PHONE.
        if (modelMatches.size() == 1) {
            matchState = STATE_MATCHED;
            primary = modelMatches.get(0);
            explanation = "USB identifiers match the compatibility profile for "
                    + primary.manufacturer() + " " + primary.modelName()
                    + ". " + modelNote(primary);
        } else if (modelMatches.size() > 1) {
            // primary stays null here, so every profile-derived field below is null or empty. The
            // candidates appear only in modelProfileIds.
            matchState = STATE_AMBIGUOUS;
            explanation = "Several model profiles share these USB identifiers; confirm the model on the "
                    + "device body against the profile list before any acquisition decision.";
        } else if (!familyHints.isEmpty()) {
            matchState = STATE_CHIPSET_FAMILY_ONLY;
            // The first family hint fills the chipset, platform, status, connection-mode and
            // method fields. Its manufacturer and model name are still withheld below.
            primary = familyHints.get(0);
            explanation = "The port matches a chipset-family default ("
                    + primary.chipsetFamily()
                    + "). This identifies a chipset, never a specific device model, and confers no "
                    + "extraction support.";
        } else if (isHostInternalPeripheral(device)) {
            matchState = STATE_NOT_A_PHONE;
            explanation = "This is this workstation's own host peripheral ("
                    + hostPeripheralHint(device) + "), permanently present on the internal USB bus. It is "
                    + "not a connected feature phone; it is listed for completeness only, nothing about it "
                    + "forwards data to or from a phone, and no forensic workflow acts on it.";
        } else {
            matchState = STATE_UNKNOWN;
            explanation = "No profile in the compatibility catalog matches these USB identifiers. The "
                    + "device must be treated as unsupported/unverified \u2014 do not attempt acquisition.";
        }

        // Manufacturer and model name are filled only for MATCHED. A family profile names a
        // chipset, not a device.
        String identityManufacturer = primary != null && STATE_MATCHED.equals(matchState)
                ? primary.manufacturer() : null;
        String identityModelName = primary != null && STATE_MATCHED.equals(matchState)
                ? primary.modelName() : null;

        // primary.connectionModes() is streamed without a null check, so any profile that can
        // become primary needs a non-null list.
        return new DeviceIdentification(
                device.deviceId(),
                device.vid(),
                device.pid(),
                device.description(),
                device.deviceClass(),
                device.comPort(),
                device.pnpStatus(),
                matchState,
                modelMatches.stream().map(FeaturePhoneProfile::profileId).toList(),
                familyHints.stream().map(FeaturePhoneProfile::profileId).toList(),
                identityManufacturer,
                identityModelName,
                primary == null ? null : primary.chipsetFamily(),
                primary == null ? null : primary.platformOs(),
                primary == null ? null : primary.compatibilityStatus(),
                primary == null ? null : primary.validationStatus(),
                primary == null
                        ? List.of()
                        : primary.connectionModes().stream()
                        .map(c -> new ConnectionModeObservation(c.mode(), c.state(), c.driver(), c.notes()))
                        .toList(),
                primary == null ? List.of() : primary.acquisitionMethods(),
                explanation);
    }

    /**
     * Locale.ROOT keeps the sentence the same whatever the host's default locale is.
     */
    private String modelNote(FeaturePhoneProfile profile) {
        if (profile == null) {
            return "";
        }
        return String.format(Locale.ROOT,
                "profile validation status: %s; catalog compatibility status: %s.",
                profile.validationStatus(),
                profile.compatibilityStatus());
    }

    /**
     * True for this host's own internal peripherals (Bluetooth adapter, camera, biometric reader,
     * a wireless NIC), judged by device class and description. These are classified
     * {@code NOT_A_PHONE} rather than {@code UNKNOWN}.
     */
    static boolean isHostInternalPeripheral(ObservedUsbDevice device) {
        // A null class or description becomes empty and simply fails every test below. The class
        // is trimmed and compared ignoring case. The description is lowercased and searched by
        // substring.
        String deviceClass = device.deviceClass() == null ? "" : device.deviceClass().trim();
        String description = device.description() == null ? "" : device.description().toLowerCase(Locale.ROOT);
        // Bluetooth is recognised by class or by description text. Camera and biometric are
        // recognised by class only.
        if ("bluetooth".equalsIgnoreCase(deviceClass) || description.contains("bluetooth")) {
            return true;
        }
        if ("camera".equalsIgnoreCase(deviceClass) || "biometric".equalsIgnoreCase(deviceClass)) {
            return true;
        }
        // A "net" device counts only when its description names a wireless link. A wired adapter
        // of class "net" stays UNKNOWN.
        return "net".equalsIgnoreCase(deviceClass)
                && (description.contains("wi-fi")
                || description.contains("wifi")
                || description.contains("wireless")
                || description.contains("wlan"));
    }

    /**
     * For example, class "Camera" with description "Integrated Webcam" gives: class Camera,
     * "Integrated Webcam". A null description with no usable class gives "unlabelled", but a blank
     * one is quoted as it is.
     */
    private String hostPeripheralHint(ObservedUsbDevice device) {
        String deviceClass = device.deviceClass();
        String description = device.description();
        if (deviceClass != null && !deviceClass.isBlank() && description != null && !description.isBlank()) {
            return "class " + deviceClass + ", \"" + description + "\"";
        }
        if (deviceClass != null && !deviceClass.isBlank()) {
            return "class " + deviceClass;
        }
        return "\"" + (description == null ? "unlabelled" : description) + "\"";
    }
}
