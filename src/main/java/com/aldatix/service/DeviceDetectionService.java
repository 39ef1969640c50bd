/*
 * Scans attached Android devices through the interface registry, builds metadata and a capability
 * profile for each one, upserts a row keyed by serial, then marks previously seen rows missing
 * from the scan as disconnected. scanDevices drives each device through describeAndPersist
 * (metadata collector, compatibility lookup, capability assessment), then upsert and toDto. The
 * scan start time is the shared cutoff: rows written during the scan get a later lastDetectedAt,
 * so only rows not refreshed fall behind it. Separately, snapshotDevice freezes a stored row into
 * hashed JSON, and checkIdentity later compares that JSON's serial and build fingerprint against a
 * live device.
 */
package com.aldatix.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldatix.domain.AndroidDevice;
import com.aldatix.dto.AndroidDeviceDto;
import com.aldatix.dto.CapabilityState;
import com.aldatix.dto.DetectionState;
import com.aldatix.dto.DeviceCompatibilityProfileDto;
import com.aldatix.engine.AdbCommandRunner;
import com.aldatix.engine.DeviceInterface;
import com.aldatix.engine.DeviceInterfaceRegistry;
import com.aldatix.repository.AndroidDeviceRepository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Device detection, persistence, and disconnect reconciliation. Metadata reads are
 * delegated to {@link DeviceMetadataCollector} and profile assessment to
 * {@link DeviceCapabilityAssessor}; this class orchestrates a scan and upserts the results.
 * A scan runs outside any transaction, so each repository call commits or rolls back on its
 * own and one device's failed write leaves the scan's other writes in place.
 */
@Service
@Transactional(propagation = Propagation.NOT_SUPPORTED)
public class DeviceDetectionService implements ChunkatCapabilityProvider {

    private static final Logger logger = LoggerFactory.getLogger(DeviceDetectionService.class);

    private final AdbCommandRunner adbCommandRunner;
    private final DeviceInterfaceRegistry interfaceRegistry;
    private final AndroidDeviceRepository deviceRepository;
    private final DeviceMetadataCollector metadataCollector;
    private final DeviceCapabilityAssessor capabilityAssessor;
    private final DeviceCompatibilityService compatibilityService;
    private final HashService hashService;
    /**
     * Injected mapper used for stored device JSON and snapshots; the static checkIdentity cannot
     * reach it and parses with IDENTITY_MAPPER instead.
     */
    private final ObjectMapper objectMapper;

    public DeviceDetectionService(AdbCommandRunner adbCommandRunner,
                                  DeviceInterfaceRegistry interfaceRegistry,
                                  AndroidDeviceRepository deviceRepository,
                                  DeviceMetadataCollector metadataCollector,
                                  DeviceCapabilityAssessor capabilityAssessor,
                                  DeviceCompatibilityService compatibilityService,
                                  HashService hashService,
                                  ObjectMapper objectMapper) {
        this.adbCommandRunner = adbCommandRunner;
        this.interfaceRegistry = interfaceRegistry;
        this.deviceRepository = deviceRepository;
        this.metadataCollector = metadataCollector;
        this.capabilityAssessor = capabilityAssessor;
        this.compatibilityService = compatibilityService;
        this.hashService = hashService;
        this.objectMapper = objectMapper;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // DEVICE IDENTITY SNAPSHOT (session pin)
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * A freeze-frame of a device's identity.
     *
     * @param json   the snapshot JSON
     * @param sha256 hash of {@code json} bytes
     * @param summary a one-line human description (manufacturer, model, Android, serial)
     */
    public record DeviceSnapshot(String json, String sha256, String summary) {}

    /**
     * Compares a frozen {@link DeviceSnapshot} (its serial and build fingerprint) against
     * the device that is currently connected.
     *
     * <p>Both the serial and the build fingerprint must match. A missing snapshot, a
     * missing live device, a missing fingerprint on either side, or any mismatch yields
     * a non-matching result with a specific reason.</p>
     *
     * @param snapshotJson the frozen device identity
     * @param current      the candidate device currently attached
     */
    public static IdentityMatch checkIdentity(String snapshotJson, AndroidDeviceDto current) {
        // A null or blank snapshot is rejected before any parsing is attempted.
        if (snapshotJson == null || snapshotJson.isBlank()) {
            return new IdentityMatch(false, "session has no frozen device snapshot to compare against");
        }
        // A live device with a null serial is treated the same as no device, because the serial is
        // the first thing compared.
        if (current == null || current.getSerialNumber() == null) {
            return new IdentityMatch(false, "no live device to compare against");
        }
        String frozenSerial;
        String frozenFingerprint;
        try {
            // A snapshot that parses but lacks serialNumber gives a null frozenSerial, so the next
            // check reports "serial mismatch: live X vs frozen null" rather than corruption.
            JsonNode frozen = IDENTITY_MAPPER.readTree(snapshotJson);
            frozenSerial = textOf(frozen, "serialNumber");
            frozenFingerprint = textOf(frozen, "buildFingerprint");
        } catch (Exception e) {
            return new IdentityMatch(false, "frozen snapshot is corrupt: " + e.getMessage());
        }

        // Serial is checked before the fingerprint, so a different device is always reported as a
        // serial mismatch even if its fingerprint differs too.
        if (!current.getSerialNumber().equals(frozenSerial)) {
            return new IdentityMatch(false, "serial mismatch: live " + current.getSerialNumber()
                    + " vs frozen " + frozenSerial);
        }
        String liveFingerprint = current.getBuildFingerprint();
        // A null or blank fingerprint on either side means identity cannot be confirmed. The
        // message names the frozen side whenever it is missing, so if both are missing it says
        // "frozen".
        if (frozenFingerprint == null || frozenFingerprint.isBlank()
                || liveFingerprint == null || liveFingerprint.isBlank()) {
            return new IdentityMatch(false, "build fingerprint unavailable on "
                    + ((frozenFingerprint == null || frozenFingerprint.isBlank()) ? "frozen" : "live")
                    + " side; identity cannot be confirmed");
        }
        // Both fingerprints are cut to 24 characters in the message to keep it short; equality is
        // still tested on the full strings.
        if (!liveFingerprint.equals(frozenFingerprint)) {
            return new IdentityMatch(false, "build fingerprint changed since the pause (frozen "
                    + abbreviate(frozenFingerprint) + " vs live " + abbreviate(liveFingerprint)
                    + "); the device software may have changed");
        }
        return new IdentityMatch(true, "serial " + current.getSerialNumber()
                + " with unchanged build fingerprint");
    }

    /**
     * An absent field and an explicit JSON null both give Java null, never the text "null"; a
     * numeric field comes back as its decimal text.
     */
    private static String textOf(JsonNode node, String field) {
        return node.has(field) && !node.get(field).isNull() ? node.get(field).asText() : null;
    }

    /**
     * A 30-character fingerprint becomes its first 24 characters plus an ellipsis; one of 24 or
     * fewer characters is returned whole.
     */
    private static String abbreviate(String fingerprint) {
        if (fingerprint == null) return "null";
        return fingerprint.length() <= 24 ? fingerprint : fingerprint.substring(0, 24) + "…";
    }

    /** Result of {@link #checkIdentity}: whether the live device matches and why. */
    public record IdentityMatch(boolean matched, String detail) {}

    /**
     * A plain default mapper is enough here, since it is only used to read a JSON tree.
     */
    private static final ObjectMapper IDENTITY_MAPPER = new ObjectMapper();

    /**
     * Builds the {@link DeviceSnapshot} for a device row. Throws if the device is not
     * in the local database.
     */
    @Transactional(readOnly = true)
    public DeviceSnapshot snapshotDevice(Long deviceId) {
        // An unknown id throws IllegalArgumentException instead of producing an empty snapshot.
        AndroidDevice device = deviceRepository.findById(deviceId)
                .orElseThrow(() -> new IllegalArgumentException("Device not found: " + deviceId));
        // LinkedHashMap keeps insertion order, so the serialized field order is fixed. That
        // matters because the hash covers the exact JSON bytes.
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("serialNumber", device.getSerialNumber());
        snapshot.put("manufacturer", device.getManufacturer());
        snapshot.put("model", device.getModel());
        snapshot.put("deviceName", device.getDeviceName());
        snapshot.put("productName", device.getProductName());
        snapshot.put("codename", device.getCodename());
        snapshot.put("androidVersion", device.getAndroidVersion());
        snapshot.put("sdkVersion", device.getSdkVersion());
        snapshot.put("buildId", device.getBuildId());
        snapshot.put("buildFingerprint", device.getBuildFingerprint());
        snapshot.put("securityPatch", device.getSecurityPatch());
        snapshot.put("cpuAbi", device.getCpuAbi());
        snapshot.put("adbVersion", device.getAdbVersion());
        snapshot.put("batteryLevelPercent", device.getBatteryLevelPercent());
        snapshot.put("storageTotalBytes", device.getStorageTotalBytes());
        snapshot.put("storageAvailableBytes", device.getStorageAvailableBytes());
        snapshot.put("adbState", device.getAdbState());
        snapshot.put("deviceState", device.getDeviceState());
        snapshot.put("detectionState", device.getDetectionState());
        // LocalDateTime.toString carries no zone or offset, unlike profileAssessedAt below.
        snapshot.put("lastDetectedAt", device.getLastDetectedAt() == null ? null
                : device.getLastDetectedAt().toString());
        // The profile-assessment moment, normalized to canonical UTC form.
        snapshot.put("profileAssessedAt", device.getProfileAssessedAt() == null ? null
                : HashChainService.canonicalInstant(device.getProfileAssessedAt()));
        // Missing or unparsable stored JSON becomes an empty map here and a null profile below, so
        // a damaged row still yields a snapshot.
        snapshot.put("rawProperties", readRaw(device));
        snapshot.put("capabilityProfile", readProfile(device));
        // When THIS snapshot was collected, canonical UTC.
        snapshot.put("snapshotCollectedAtUtc", HashChainService.utcNow().toString());

        String json = writeJson(snapshot);
        String sha256;
        try {
            // The hash covers the UTF-8 bytes of the exact json string returned in the snapshot,
            // so checking it later requires that same string, not a re-serialization.
            sha256 = hashService.calculateSha256ForBytes(json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Hashing failures surface as an unchecked IllegalStateException with the original as
            // cause.
            throw new IllegalStateException("Unable to hash device snapshot", e);
        }
        return new DeviceSnapshot(json, sha256, summarize(device));
    }

    /** One-line human description of a device row, e.g. "Google Pixel 7 · Android 14 · 1A2B". */
    public static String summarize(AndroidDevice device) {
        // Manufacturer "Acme" and model "X1" give "Acme X1"; with only the model set the trim
        // removes nothing extra and gives "X1"; with neither set the name is blank and falls back
        // below.
        String name = ((device.getManufacturer() == null ? "" : device.getManufacturer() + " ")
                + (device.getModel() == null ? "" : device.getModel())).trim();
        if (name.isBlank()) name = "unidentified device";
        String os = device.getAndroidVersion() == null ? "Android ?"
                : "Android " + device.getAndroidVersion();
        // Example: Android "14", SDK 34 and no serial give "Acme X1 · Android 14 (SDK 34) · no
        // serial".
        String sdk = device.getSdkVersion() == null ? "" : " (SDK " + device.getSdkVersion() + ")";
        String serial = device.getSerialNumber() == null ? "no serial" : device.getSerialNumber();
        return name + " · " + os + sdk + " · " + serial;
    }

    /**
     * The capability names this provider reports as implemented.
     */
    @Override
    public Set<String> implementedCapabilities() {
        return Set.of("DEVICE_IDENTIFICATION", "ADB_CONNECTION");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // DETECTION
    // ─────────────────────────────────────────────────────────────────────────

    public List<AndroidDeviceDto> scanDevices() throws IOException, InterruptedException {
        // Taken before any device is processed, so every row saved during this scan carries a
        // lastDetectedAt later than this cutoff.
        OffsetDateTime scanStart = HashChainService.utcNow();
        // An adb version failure is only logged at debug level, and the scan continues with an
        // empty version string.
        String adbVersion = "";
        try {
            adbVersion = adbCommandRunner.adbVersion();
        } catch (Exception e) {
            logger.debug("Could not get ADB version: {}", e.getMessage());
        }

        Map<String, Set<DeviceInterface.DetectedDevice>> allDevices = interfaceRegistry.detectAllDevices();

        List<AndroidDeviceDto> result = new ArrayList<>();
        Set<String> seenSerials = new HashSet<>();

        for (Map.Entry<String, Set<DeviceInterface.DetectedDevice>> entry : allDevices.entrySet()) {
            String interfaceKey = entry.getKey();
            for (DeviceInterface.DetectedDevice detected : entry.getValue()) {
                // Devices are de-duplicated by id across interfaces. Only the first interface
                // entry the map yields for an id is used, and later ones are skipped.
                if (!seenSerials.add(detected.id())) {
                    continue;
                }
                // A failure in one device is logged and skipped so the rest of the scan continues.
                // If it happens before the save, that row keeps its old lastDetectedAt and the
                // reconciliation below marks it DISCONNECTED.
                try {
                    AndroidDeviceDto dto = describeAndPersist(detected, interfaceKey, adbVersion, scanStart);
                    // A null result means the interface key no longer resolves to an interface, so
                    // nothing was persisted for this device.
                    if (dto != null) {
                        result.add(dto);
                    }
                } catch (Exception e) {
                    logger.warn("Failed to process device {} from interface {}: {}",
                            detected.id(), interfaceKey, e.getMessage());
                }
            }
        }

        // Reconcile: any persisted device absent from this scan is DISCONNECTED
        for (AndroidDevice known : deviceRepository.findAll()) {
            // Rows never detected (null time) are left alone. Rows already DISCONNECTED are
            // neither saved nor reported again, so a disconnect appears in the result of only the
            // first scan that finds the device missing.
            if (known.getLastDetectedAt() != null
                    && atSystemOffset(known.getLastDetectedAt()).isBefore(scanStart)
                    && !DetectionState.DISCONNECTED.name().equals(known.getDetectionState())) {
                known.setDetectionState(DetectionState.DISCONNECTED.name());
                known.setDeviceState("DISCONNECTED");
                known.setUsbDebuggingState("UNKNOWN");
                deviceRepository.save(known);
                // Disconnected entries are rebuilt from the stored JSON columns, since no fresh
                // metadata exists for them.
                result.add(toDto(known, readRaw(known), readProfile(known)));
            }
        }

        return result;
    }

    /**
     * Runs a full scan, with all its persistence and reconciliation, just to describe one device.
     * The device is then picked by serial, and a DISCONNECTED entry with that serial counts as not
     * detected.
     */
    public AndroidDeviceDto describeDevice(String serial) throws IOException, InterruptedException {
        return scanDevices().stream()
                .filter(device -> serial.equals(device.getSerialNumber()))
                .filter(device -> device.getDetectionState() != DetectionState.DISCONNECTED)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Device not detected: " + serial));
    }

    private AndroidDeviceDto describeAndPersist(DeviceInterface.DetectedDevice detected,
                                                 String interfaceKey,
                                                 String adbVersion,
                                                 OffsetDateTime scanStart) throws IOException, InterruptedException {
        // The interface is looked up again by key, so a key with no registered interface yields
        // null instead of an exception.
        DeviceInterface iface = interfaceRegistry.getInterface(interfaceKey);
        if (iface == null) return null;

        // Copy the interface's metadata into a plain string map for the collector.
        Map<String, Object> metadataMap = iface.getDeviceMetadata(detected.id());
        // Values are stringified with toString, and null values are kept as null entries rather
        // than dropped.
        Map<String, String> metadataStringMap = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : metadataMap.entrySet()) {
            metadataStringMap.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }

        // The adb state comes from the detected device's "state" property, which may be null if
        // that interface does not report one.
        DeviceMetadataCollector.DeviceMetadata metadata = metadataCollector.collect(
                detected.id(), detected.properties().get("state"), metadataStringMap, adbVersion, interfaceKey);

        DeviceCompatibilityService.CompatibilityInfo compatibility = compatibilityService.lookup(
                metadata.manufacturer(), metadata.model(), metadata.androidVersion());

        Map<String, CapabilityState> capabilities = interfaceRegistry.assessCapabilities(detected.id());

        DeviceCompatibilityProfileDto profile =
                capabilityAssessor.assessFromCapabilities(metadata, compatibility, capabilities, interfaceKey);

        // The returned DTO uses the freshly collected raw map and profile, not a re-read of the
        // stored JSON.
        AndroidDevice persisted = upsert(metadata, profile, scanStart);
        return toDto(persisted, metadata.raw(), profile);
    }

    private AndroidDevice upsert(DeviceMetadataCollector.DeviceMetadata metadata, DeviceCompatibilityProfileDto profile,
                                 OffsetDateTime scanStart) {
        try {
            // Without a serial there is no lookup, so a new entity is built and saved.
            Optional<AndroidDevice> existing = metadata.serialNumber() == null
                    ? Optional.empty()
                    : deviceRepository.findBySerialNumber(metadata.serialNumber());

            // An existing row is overwritten field by field, so any metadata value now null
            // replaces the stored one.
            AndroidDevice device = existing.orElseGet(AndroidDevice::new);
            device.setSerialNumber(metadata.serialNumber());
            device.setManufacturer(metadata.manufacturer());
            device.setModel(metadata.model());
            device.setDeviceName(metadata.deviceName());
            device.setProductName(metadata.productName());
            device.setCodename(metadata.codename());
            device.setAndroidVersion(metadata.androidVersion());
            device.setSdkVersion(metadata.sdkVersion());
            device.setBuildId(metadata.buildId());
            device.setBuildFingerprint(metadata.buildFingerprint());
            device.setSecurityPatch(metadata.securityPatch());
            device.setCpuAbi(metadata.cpuAbi());
            device.setAdbVersion(metadata.adbVersion());
            device.setBatteryLevelPercent(metadata.batteryLevelPercent());
            device.setStorageTotalBytes(metadata.storageTotalBytes());
            device.setStorageAvailableBytes(metadata.storageAvailableBytes());
            device.setRawPropertiesJson(writeJson(metadata.raw()));
            // State fields
            device.setDeviceState(profile.getDetectionState().name());
            device.setAdbState(metadata.adbState());
            device.setUsbDebuggingState(metadata.usbDebuggingState());
            // Capability profile
            device.setDetectionState(profile.getDetectionState().name());
            device.setCapabilityProfileJson(writeJson(profile));
            device.setProfileAssessedAt(profile.getAssessedAt());
            // Written in the system default zone; atSystemOffset reads it back in that same zone
            // when comparing with scanStart.
            device.setLastDetectedAt(LocalDateTime.now());

            return deviceRepository.save(device);
        } catch (Exception e) {
            logger.warn("Unable to persist device record for {}: {}", metadata.serialNumber(), e.getMessage());
            AndroidDevice transientDevice = new AndroidDevice();
            transientDevice.setSerialNumber(metadata.serialNumber());
            transientDevice.setManufacturer(metadata.manufacturer());
            transientDevice.setModel(metadata.model());
            transientDevice.setAndroidVersion(metadata.androidVersion());
            transientDevice.setSdkVersion(metadata.sdkVersion());
            transientDevice.setAdbState(metadata.adbState());
            return transientDevice;
        }
    }

    /**
     * Serialization failure returns null, so the stored JSON column becomes null and readRaw or
     * readProfile later yield an empty map or null.
     */
    private String writeJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            logger.warn("Unable to serialize device snapshot: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Deserializes into a raw Map; the values are not checked to be strings, so non-string JSON
     * values pass through under the String type.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> readRaw(AndroidDevice device) {
        if (device.getRawPropertiesJson() == null) {
            return Map.of();
        }
        try {
            return objectMapper.readValue(device.getRawPropertiesJson(), Map.class);
        } catch (JsonProcessingException e) {
            return Map.of();
        }
    }

    /**
     * Returns null for a missing or unparsable profile; callers pass that null on into the DTO.
     */
    private DeviceCompatibilityProfileDto readProfile(AndroidDevice device) {
        if (device.getCapabilityProfileJson() == null) {
            return null;
        }
        try {
            return objectMapper.readValue(device.getCapabilityProfileJson(),
                    DeviceCompatibilityProfileDto.class);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * Copies the entity field by field; raw properties and profile are passed in because they come
     * either fresh from a scan or from stored JSON.
     */
    private AndroidDeviceDto toDto(AndroidDevice device, Map<String, String> raw,
                                   DeviceCompatibilityProfileDto profile) {
        return AndroidDeviceDto.builder()
                .deviceId(device.getDeviceId())
                .serialNumber(device.getSerialNumber())
                .manufacturer(device.getManufacturer())
                .model(device.getModel())
                .deviceName(device.getDeviceName())
                .productName(device.getProductName())
                .codename(device.getCodename())
                .androidVersion(device.getAndroidVersion())
                .sdkVersion(device.getSdkVersion())
                .buildId(device.getBuildId())
                .buildFingerprint(device.getBuildFingerprint())
                .securityPatch(device.getSecurityPatch())
                .cpuAbi(device.getCpuAbi())
                .adbVersion(device.getAdbVersion())
                .batteryLevelPercent(device.getBatteryLevelPercent())
                .storageTotalBytes(device.getStorageTotalBytes())
                .storageAvailableBytes(device.getStorageAvailableBytes())
                .rawProperties(raw)
                .deviceState(device.getDeviceState())
                .adbState(device.getAdbState())
                .usbDebuggingState(device.getUsbDebuggingState())
                .detectionState(parseDetectionState(device.getDetectionState()))
                .capabilityProfile(profile)
                .profileAssessedAt(device.getProfileAssessedAt())
                .lastDetectedAt(device.getLastDetectedAt())
                .build();
    }

    /**
     * The result carries the system default offset, not UTC. The comparison with
     * the UTC scanStart still works because isBefore compares instants, and lastDetectedAt is
     * written with LocalDateTime.now() in that same system zone. Changing either side's zone
     * breaks reconciliation.
     */
    private OffsetDateTime atSystemOffset(LocalDateTime local) {
        return local.atZone(ZoneId.systemDefault()).toOffsetDateTime();
    }

    /**
     * Null or any name not in DetectionState falls back to DETECTED instead of throwing.
     */
    private DetectionState parseDetectionState(String value) {
        if (value == null) {
            return DetectionState.DETECTED;
        }
        try {
            return DetectionState.valueOf(value);
        } catch (IllegalArgumentException e) {
            return DetectionState.DETECTED;
        }
    }
}
