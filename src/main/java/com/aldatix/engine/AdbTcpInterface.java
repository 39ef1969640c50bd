/*
 * Lists, assesses and reads Android devices that adb reaches over the network, and opens or closes
 * those network connections. Every operation goes through the shared AdbCommandRunner:
 * detectDevices parses the "devices -l" output and keeps only serials of the host:port form, while
 * the other methods take such a serial as deviceId and pass it to the state query or to adb with
 * -s. Availability only means the adb executable resolves, and detectDevices checks it again on
 * every call. connect, disconnect and disconnectAll change adb's set of network connections, which
 * the next detectDevices call then reflects.
 */
package com.aldatix.engine;

import com.aldatix.dto.CapabilityState;
import com.aldatix.service.AdbOutputParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link DeviceInterface} for ADB over TCP/IP.
 *
 * <p>Bridges Android Debug Bridge over network to use the unified device interface API:
 * device detection, capability assessment, metadata collection and connection handling.
 * No acquisition engine is created by this interface.
 */
@Component
public class AdbTcpInterface implements DeviceInterface {

    private static final Logger logger = LoggerFactory.getLogger(AdbTcpInterface.class);

    private final AdbCommandRunner adbCommandRunner;
    private final AdbExecutableResolver resolver;

    public AdbTcpInterface(AdbCommandRunner adbCommandRunner, AdbExecutableResolver resolver) {
        this.adbCommandRunner = adbCommandRunner;
        this.resolver = resolver;
    }

    @Override
    public String getKey() {
        return "ADB_TCP";
    }

    @Override
    public String getLabel() {
        return "ADB over TCP/IP";
    }

    @Override
    public boolean isAvailable() {
        // TCP/IP ADB requires adb to be available
        try {
            // Only the throw matters here; the resolved path is discarded, so any IOException from
            // the resolver marks ADB over TCP/IP unavailable.
            resolver.resolve();
            return true;
        } catch (IOException e) {
            logger.debug("ADB TCP not available: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public Set<DetectedDevice> detectDevices() throws IOException, InterruptedException {
        // Ordered by id string, so the result is sorted by serial and a second entry with an equal
        // id is dropped by the set.
        Set<DetectedDevice> devices = new TreeSet<>((a, b) -> a.id().compareTo(b.id()));

        // Returns an empty set rather than throwing when adb cannot be resolved, so callers see no
        // devices instead of an error.
        if (!isAvailable()) {
            return devices;
        }

        // Get all connected devices and filter for TCP/IP connections
        String output = adbCommandRunner.executeForRead("devices -l");
        Map<String, Map<String, String>> parsed = AdbOutputParser.parseDevicesList(output);

        for (var entry : parsed.entrySet()) {
            // The colon test below is the only transport check: any serial containing ':' counts
            // as a network device, whatever its state.
            String serial = entry.getKey();
            Map<String, String> props = entry.getValue();

            // TCP/IP devices have format like "192.168.1.100:5555"
            if (!serial.contains(":")) {
                continue; // Skip USB devices
            }

            String state = props.getOrDefault("state", "unknown");
            // Copied so the parser's map is left untouched; the interface and transport keys
            // written next overwrite any parsed values of the same name.
            Map<String, String> properties = new LinkedHashMap<>(props);
            properties.put("interface", getKey());
            properties.put("transport", "tcpip");

            devices.add(new DetectedDevice(serial, "android", serial + " (" + state + ")", properties));
        }

        return devices;
    }

    @Override
    public Map<String, CapabilityState> assessCapabilities(String deviceId)
            throws IOException, InterruptedException {
        Map<String, CapabilityState> capabilities = new LinkedHashMap<>();

        // Check current state
        String state;
        try {
            // Any exception from the state query, not only IOException, leads to the UNAVAILABLE
            // map below, which has no DEVICE_IDENTIFICATION entry; a device adb cannot query
            // therefore yields a result rather than an exception.
            state = adbCommandRunner.getState(deviceId);
        } catch (Exception e) {
            capabilities.put("ADB_CONNECTION", CapabilityState.UNAVAILABLE);
            addAcquisitionCapabilities(capabilities, CapabilityState.UNAVAILABLE);
            return capabilities;
        }

        // Only the state string "device", in any letter case, counts as authorized; every other
        // state string yields REQUIRES_AUTHORIZATION for every dependent key.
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
     * Fills the five logical and filesystem acquisition keys with the given state, while
     * FULL_FILESYSTEM_ACCESS and ROOT_ACCESS stay UNKNOWN and PHYSICAL_ACQUISITION stays
     * NOT_IMPLEMENTED in every branch; the LinkedHashMap keeps them in this order after the
     * connection entries.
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

        // Get common properties (same as USB, but note TCP transport)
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

        // One adb shell call per property, eleven in all; a failing or blank property is left out
        // of the map instead of stopping the others.
        for (String prop : props) {
            try {
                String value = adbCommandRunner.executeForRead("-s " + deviceId + " shell getprop " + prop).trim();
                if (!value.isBlank()) {
                    metadata.put(prop, value);
                }
            } catch (InterruptedException e) {
                // Interruption is rethrown so a cancelled caller stops the loop; only other
                // failures are logged and skipped.
                throw e;
            } catch (Exception e) {
                logger.debug("Failed to get property {}: {}", prop, e.getMessage());
            }
        }

        // Written after the properties and never clashing with the ro.* names, so every returned
        // map carries these three keys even when every getprop failed.
        metadata.put("interface", getKey());
        metadata.put("transport", "tcpip");
        metadata.put("serial", deviceId);

        return metadata;
    }

    @Override
    public boolean supportsAcquisition(String deviceId, String acquisitionMethod) {
        try {
            // Unlike assessCapabilities, any failure here, including a throwing state query,
            // returns false instead of a capability map.
            String state = adbCommandRunner.getState(deviceId);
            if (!"device".equalsIgnoreCase(state)) {
                return false;
            }

            // The answer depends only on the state and this fixed list of five method keys; a null
            // method throws inside the switch and is caught below as false.
            return switch (acquisitionMethod) {
                case "ADB_LOGICAL_ACQUISITION",
                     "ADB_FILESYSTEM_ACQUISITION",
                     "ADB_FULL_FILESYSTEM_ACQUISITION",
                     "ADB_PULL_FILE",
                     "ADB_PULL_DIRECTORY" -> true;
                default -> false;
            };
        } catch (InterruptedException e) {
            // Restores the interrupt flag, since this boolean method cannot rethrow the checked
            // exception.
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

    /**
     * Connect to a device via TCP/IP.
     *
     * @param host device IP address or hostname
     * @param port device port
     * @return true if connection succeeded (output contains "connected")
     */
    public boolean connect(String host, int port) throws IOException, InterruptedException {
        // Opens and immediately closes a plain TCP socket with a 5000 ms connect timeout, so an
        // unreachable host fails fast and adb is never invoked for it.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 5000);
        } catch (IOException e) {
            logger.warn("Cannot reach {}:{}: {}", host, port, e.getMessage());
            return false;
        }

        String output = adbCommandRunner.executeForRead("connect " + host + ":" + port);
        // Success is a substring test, so an output such as "already connected to host:port" also
        // returns true.
        return output.contains("connected");
    }

    /**
     * Disconnect from a specific device.
     */
    public void disconnect(String host, int port) throws IOException, InterruptedException {
        // The output is not inspected; only an exception from the runner reports a failure.
        adbCommandRunner.executeForRead("disconnect " + host + ":" + port);
    }

    /**
     * Disconnect all TCP/IP devices.
     */
    public void disconnectAll() throws IOException, InterruptedException {
        // With no target, adb drops every network connection at once, so every device this
        // interface detects goes away together.
        adbCommandRunner.executeForRead("disconnect");
    }
}
