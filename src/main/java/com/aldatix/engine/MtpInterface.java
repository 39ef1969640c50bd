/*
 * Presents MTP/PTP devices through the DeviceInterface contract without contacting any device.
 * Availability depends only on whether the class com.aldatix.mtp.WpdDeviceEnumerator can be
 * loaded. Detection returns an empty set, capabilities and metadata are fixed tables built around
 * the given id, and acquisition support is decided by the method name alone.
 */
package com.aldatix.engine;

import com.aldatix.dto.CapabilityState;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * MTP (Media Transfer Protocol) communication interface for Android devices
 * connected via MTP/PTP.
 *
 * Note: This is a stub implementation; device detection and acquisition
 * require a WPD COM interop module.
 */
@Component
public class MtpInterface implements DeviceInterface {

    private static final Logger logger = LoggerFactory.getLogger(MtpInterface.class);

    @Override
    public String getKey() {
        return "MTP";
    }

    @Override
    public String getLabel() {
        return "MTP/PTP (Media Transfer)";
    }

    @Override
    public boolean isAvailable() {
        try {
            // Class.forName loads and initializes the class but constructs nothing, so a loadable
            // class counts as available even when no device is reachable.
            Class.forName("com.aldatix.mtp.WpdDeviceEnumerator");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (Exception e) {
            logger.debug("MTP availability check failed: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public Set<DetectedDevice> detectDevices() throws IOException, InterruptedException {
        // Nothing is ever added, so callers get an empty set whether or not isAvailable is true.
        Set<DetectedDevice> devices = new TreeSet<>((a, b) -> a.id().compareTo(b.id()));
        logger.debug("MTP device detection not implemented (requires WPD COM interop)");
        return devices;
    }

    @Override
    public Map<String, CapabilityState> assessCapabilities(String deviceId)
            throws IOException, InterruptedException {
        // The same table is returned for every deviceId and no I/O is done. Only identification
        // and the logical file and directory entries are SUPPORTED.
        Map<String, CapabilityState> capabilities = new LinkedHashMap<>();

        capabilities.put("DEVICE_IDENTIFICATION", CapabilityState.SUPPORTED);
        capabilities.put("ADB_CONNECTION", CapabilityState.NOT_SUPPORTED);
        capabilities.put("LOGICAL_FILE_ACQUISITION", CapabilityState.SUPPORTED);
        capabilities.put("LOGICAL_DIRECTORY_ACQUISITION", CapabilityState.SUPPORTED);
        capabilities.put("LOGICAL_ACQUISITION", CapabilityState.NOT_SUPPORTED);
        capabilities.put("FILESYSTEM_ACQUISITION", CapabilityState.NOT_SUPPORTED);
        capabilities.put("FULL_FILESYSTEM_ACQUISITION", CapabilityState.NOT_SUPPORTED);
        capabilities.put("FULL_FILESYSTEM_ACCESS", CapabilityState.NOT_SUPPORTED);
        capabilities.put("PHYSICAL_ACQUISITION", CapabilityState.NOT_SUPPORTED);
        capabilities.put("ROOT_ACCESS", CapabilityState.NOT_SUPPORTED);

        return capabilities;
    }

    @Override
    public Map<String, Object> getDeviceMetadata(String deviceId)
            throws IOException, InterruptedException {
        Map<String, Object> metadata = new LinkedHashMap<>();
        // Holds only the caller's id and constant strings; nothing is read from a device.
        metadata.put("interface", getKey());
        metadata.put("transport", "usb");
        metadata.put("serial", deviceId);
        metadata.put("note", "MTP implementation requires WPD COM interop module");

        return metadata;
    }

    @Override
    public boolean supportsAcquisition(String deviceId, String acquisitionMethod) {
        // Exact, case-sensitive comparison. Only these two pull methods return true, whatever the
        // deviceId and whether or not isAvailable is true.
        return acquisitionMethod.equals("ADB_PULL_FILE")
                || acquisitionMethod.equals("ADB_PULL_DIRECTORY");
    }

    @Override
    public AcquisitionEngine createEngine(String deviceId, String acquisitionMethod) {
        return null;
    }
}
