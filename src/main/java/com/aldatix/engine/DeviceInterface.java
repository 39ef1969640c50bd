package com.aldatix.engine;

import com.aldatix.dto.CapabilityState;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Unified device interface abstraction for all connection types.
 *
 * <p>Implementations of this interface abstract the connection mechanism
 * (ADB, MTP, Fastboot) and expose a normalized API for device detection,
 * capability assessment, and acquisition engine creation.
 *
 */
public interface DeviceInterface {

    /**
     * Unique key for this interface.
     * Examples: "ADB_USB", "ADB_TCP", "MTP", "FASTBOOT"
     *
     * @return stable interface key
     */
    String getKey();

    /**
     * Human-readable label for UI display.
     * Examples: "ADB over USB", "ADB over TCP/IP"
     *
     * @return interface label
     */
    String getLabel();

    /**
     * Check if this interface is available on the system.
     * Example: ADB not installed.
     *
     * @return true if interface can be used, false if unavailable
     */
    boolean isAvailable();

    /**
     * Detect devices reachable via this interface.
     *
     * <p>Implementations should:
     * <ul>
     *   <li>Probe for connected devices using interface-specific tools</li>
     *   <li>Extract device identifiers (serial numbers, IDs, etc.)</li>
     *   <li>Return ordered set for consistent UI presentation</li>
     * </ul>
     *
     * <p>Returned devices may include unauthorized devices, faulty connections,
     * or disconnected devices; call {@link #assessCapabilities(String)} for details.
     *
     * @return ordered set of detected devices (never null, may be empty)
     * @throws IOException if probing fails
     * @throws InterruptedException if probing is interrupted
     */
    Set<DetectedDevice> detectDevices() throws IOException, InterruptedException;

    /**
     * Assess capabilities for a specific device on this interface.
     *
     * <p>Implementations should return state for capability keys such as:
     * <ul>
     *   <li>DEVICE_IDENTIFICATION</li>
     *   <li>ADB_CONNECTION</li>
     *   <li>LOGICAL_FILE_ACQUISITION</li>
     *   <li>FILESYSTEM_ACQUISITION</li>
     *   <li>FULL_FILESYSTEM_ACQUISITION</li>
     *   <li>PHYSICAL_ACQUISITION</li>
     * </ul>
     *
     * @param deviceId device identifier from {@link DetectedDevice#id()}
     * @return map of capability keys to states
     * @throws IOException if capability probing fails
     * @throws InterruptedException if probing is interrupted
     */
    Map<String, CapabilityState> assessCapabilities(String deviceId)
            throws IOException, InterruptedException;

    /**
     * Extract metadata from the device.
     *
     * <p>Implementations may include:
     * <ul>
     *   <li>Manufacturer, model</li>
     *   <li>OS version, build ID, fingerprint</li>
     *   <li>Device serial</li>
     *   <li>Health info (e.g. battery level)</li>
     * </ul>
     *
     * @param deviceId device identifier
     * @return map of metadata keys to values
     * @throws IOException if metadata extraction fails
     * @throws InterruptedException if extraction is interrupted
     */
    Map<String, Object> getDeviceMetadata(String deviceId)
            throws IOException, InterruptedException;

    /**
     * Check if this interface supports a specific acquisition method.
     *
     * @param deviceId device identifier
     * @param acquisitionMethod acquisition method key (e.g. "ADB_PULL_FILE")
     * @return true if the interface supports this method on the device
     */
    boolean supportsAcquisition(String deviceId, String acquisitionMethod);

    /**
     * Create an acquisition engine for a specific device and method.
     *
     * @param deviceId device identifier
     * @param acquisitionMethod acquisition method key (e.g. "ADB_PULL_FILE")
     * @return acquisition engine, or null if none is available
     */
    AcquisitionEngine createEngine(String deviceId, String acquisitionMethod);

    /**
     * A device detected on this interface.
     *
     * @param id stable device identifier (serial, UUID, etc.)
     * @param type device type category (e.g., "android")
     * @param displayName human-readable device name
     * @param properties interface-specific properties (varies by type)
     */
    record DetectedDevice(
            String id,
            String type,
            String displayName,
            Map<String, String> properties) {
    }
}
