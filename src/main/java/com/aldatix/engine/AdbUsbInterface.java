/*
 * Lists, assesses and reads Android devices through the adb executable, tagging them as USB
 * transport. Every call goes through the shared AdbCommandRunner: detectDevices parses the
 * "devices -l" output, and the remaining methods take one of its serials as deviceId for the state
 * query or for commands run with -s. It keeps every serial from that list, so a host:port device
 * that AdbTcpInterface reports is listed here as well, and the registry's merge and priority rules
 * see it from both interfaces.
 */
package com.aldatix.engine;

import com.aldatix.dto.CapabilityState;
import com.aldatix.service.AdbOutputParser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link DeviceInterface} for ADB over USB.
 *
 * <p>Wraps existing ADB logic to provide the unified device interface API.
 * Delegates to the existing {@link AdbCommandRunner}. No acquisition engine is created by this interface.
 */
@Component
public class AdbUsbInterface implements DeviceInterface {

    private static final Logger logger = LoggerFactory.getLogger(AdbUsbInterface.class);

    private final AdbCommandRunner adbCommandRunner;
    private final AdbExecutableResolver resolver;

    public AdbUsbInterface(AdbCommandRunner adbCommandRunner, AdbExecutableResolver resolver) {
        this.adbCommandRunner = adbCommandRunner;
        this.resolver = resolver;
    }

    @Override
    public String getKey() {
        return "ADB_USB";
    }

    @Override
    public String getLabel() {
        return "ADB over USB";
    }

    @Override
    public boolean isAvailable() {
        // USB ADB requires adb to be available
        try {
            resolver.resolve(); // throws IOException if not available
            return true;
        } catch (IOException e) {
            logger.debug("ADB USB not available: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public Set<DetectedDevice> detectDevices() throws IOException, InterruptedException {
        // Sorted by serial through the id comparator; entries with the same id collapse to one.
        Set<DetectedDevice> devices = new TreeSet<>((a, b) -> a.id().compareTo(b.id()));

        if (!isAvailable()) {
            return devices;
        }

        // Use existing ADB devices -l parsing
        String output = adbCommandRunner.executeForRead("devices -l");
        Map<String, Map<String, String>> parsed = AdbOutputParser.parseDevicesList(output);

        // No transport filter is applied: every parsed serial, including host:port ones, is added
        // with transport "usb".
        for (var entry : parsed.entrySet()) {
            String serial = entry.getKey();
            Map<String, String> props = entry.getValue();

            String state = props.getOrDefault("state", "unknown");
            // Copy of the parser's properties, with state defaulting to "unknown"; the interface
            // and transport keys overwrite any parsed values of the same name.
            Map<String, String> properties = new LinkedHashMap<>(props);
            properties.put("interface", getKey());
            properties.put("transport", "usb");

            devices.add(new DetectedDevice(serial, "android", serial + " (" + state + ")", properties));
        }

        return devices;
    }

    @Override
    public Map<String, CapabilityState> assessCapabilities(String deviceId)
            throws IOException, InterruptedException {
        // The state query below is not wrapped, so its IOException or InterruptedException reaches
        // the caller, whereas the TCP interface turns such a failure into UNAVAILABLE.
        Map<String, CapabilityState> capabilities = new LinkedHashMap<>();

        // Check current state
        String state = adbCommandRunner.getState(deviceId);
        // Only "device", in any letter case, is authorized; anything else marks every dependent
        // capability REQUIRES_AUTHORIZATION.
        boolean authorized = "device".equalsIgnoreCase(state);

        if (!authorized) {
            capabilities.put("DEVICE_IDENTIFICATION", CapabilityState.REQUIRES_AUTHORIZATION);
            capabilities.put("ADB_CONNECTION", CapabilityState.REQUIRES_AUTHORIZATION);
            addAcquisitionCapabilities(capabilities, CapabilityState.REQUIRES_AUTHORIZATION);
            return capabilities;
        }

        capabilities.put("DEVICE_IDENTIFICATION", CapabilityState.SUPPORTED);
        capabilities.put("ADB_CONNECTION", CapabilityState.SUPPORTED);
        addAcquisitionCapabilities(capabilities, CapabilityState.SUPPORTED);

        return capabilities;
    }

    /**
     * Same table as the TCP interface: five acquisition keys follow the given state, while
     * FULL_FILESYSTEM_ACCESS and ROOT_ACCESS are always UNKNOWN and PHYSICAL_ACQUISITION always
     * NOT_IMPLEMENTED.
     */
    private void addAcquisitionCapabilities(Map<String, CapabilityState> capabilities,
                                           CapabilityState state) {
        capabilities.put("LOGICAL_FILE_ACQUISITION", state);
        capabilities.put("LOGICAL_DIRECTORY_ACQUISITION", state);
        capabilities.put("LOGICAL_ACQUISITION", state);
        capabilities.put("FILESYSTEM_ACQUISITION", state);
        capabilities.put("FULL_FILESYSTEM_ACQUISITION", state);
        capabilities.put("FULL_FILESYSTEM_ACCESS", CapabilityState.UNKNOWN);
        capabilities.put("PHYSICAL_ACQUISITION", CapabilityState.NOT_IMPLEMENTED);
        capabilities.put("ROOT_ACCESS", CapabilityState.UNKNOWN);
    }

    @Override
    public Map<String, Object> getDeviceMetadata(String deviceId) throws IOException, InterruptedException {
        Map<String, Object> metadata = new LinkedHashMap<>();

        // Get common properties
        List<String> props = List.of(
                "ro.product.manufacturer",
                "ro.product.model",
                "ro.product.device",
                "ro.product.name",
                "ro.build.version.release",
                "ro.build.version.sdk",
                "ro.build.id",
                "ro.build.fingerprint",
                "ro.build.version.security_patch",
                "ro.product.cpu.abi",
                "ro.serialno"
        );

        // Eleven getprop calls, one per key; blank values and failing calls are omitted, and only
        // interruption aborts the method.
        for (String prop : props) {
            try {
                String value = adbCommandRunner.executeForRead("-s " + deviceId + " shell getprop " + prop).trim();
                if (!value.isBlank()) {
                    metadata.put(prop, value);
                }
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                logger.debug("Failed to get property {}: {}", prop, e.getMessage());
            }
        }

        // Get battery level
        try {
            String batteryOutput = adbCommandRunner.executeForRead("-s " + deviceId + " shell dumpsys battery");
            // Takes the first "level:" match; for output containing "level: 87" the map gets the
            // Integer 87 under battery_level_percent, and a digit run too long for an int makes
            // parseInt throw, which the generic catch logs.
            Pattern levelPattern = Pattern.compile("level:\\s*(\\d+)");
            Matcher matcher = levelPattern.matcher(batteryOutput);
            if (matcher.find()) {
                metadata.put("battery_level_percent", Integer.parseInt(matcher.group(1)));
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            logger.debug("Failed to get battery level: {}", e.getMessage());
        }

        // Probe storage info; the output is not recorded
        try {
            // Interruption during this probe still propagates; any other failure is only logged.
            adbCommandRunner.executeForRead("-s " + deviceId + " shell df /data");
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            logger.debug("Failed to get storage info: {}", e.getMessage());
        }

        // Added last, so these three keys are present even when every device command failed.
        metadata.put("interface", getKey());
        metadata.put("transport", "usb");
        metadata.put("serial", deviceId);

        return metadata;
    }

    @Override
    public boolean supportsAcquisition(String deviceId, String acquisitionMethod) {
        try {
            // Only the adb state and the method key decide the answer; transport is not checked,
            // so a host:port serial in device state also passes here.
            String state = adbCommandRunner.getState(deviceId);
            if (!"device".equalsIgnoreCase(state)) {
                return false;
            }

            // All ADB acquisition methods are supported for authorized USB devices
            return switch (acquisitionMethod) {
                // A null method throws from the switch and is caught below, returning false.
                case "ADB_LOGICAL_ACQUISITION",
                     "ADB_FILESYSTEM_ACQUISITION",
                     "ADB_FULL_FILESYSTEM_ACQUISITION",
                     "ADB_PULL_FILE",
                     "ADB_PULL_DIRECTORY" -> true;
                default -> false;
            };
        } catch (InterruptedException e) {
            // Re-sets the interrupt flag because the boolean signature cannot carry the exception.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public AcquisitionEngine createEngine(String deviceId, String acquisitionMethod) {
        return null;
    }
}
