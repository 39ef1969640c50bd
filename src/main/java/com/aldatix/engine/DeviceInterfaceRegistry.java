/*
 * Collects the DeviceInterface beans Spring supplies, keeps those reporting themselves available,
 * and answers device questions across them. The first call to any public method loads that set
 * once into an immutable map held in a volatile field, and later calls reuse it until clearCache
 * drops it. detectAllDevices and assessCapabilities ask every cached interface in turn, isolating
 * per-interface failures while letting interruption through; getBestInterface walks them from
 * highest to lowest priority and stops at the first that accepts the acquisition method.
 */
package com.aldatix.engine;

import com.aldatix.dto.CapabilityState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Registry for device interface implementations.
 *
 * <p>Discovers all {@link DeviceInterface} implementations via Spring and provides
 * high-level operations:
 * <ul>
 *   <li>Detect devices across all interfaces</li>
 *   <li>Assess capabilities for any detected device</li>
 *   <li>Select the best interface for a device and acquisition method</li>
 * </ul>
 *
 * <p>Interfaces are discovered lazily on first use and cached until {@link #clearCache()}.
 *
 */
@Component
public class DeviceInterfaceRegistry {

    private static final Logger logger = LoggerFactory.getLogger(DeviceInterfaceRegistry.class);

    private final ObjectProvider<DeviceInterface> interfaceProviders;
    /**
     * Null until the first load and again after clearCache; once set it holds an immutable map
     * that is replaced whole, never modified.
     */
    private volatile Map<String, DeviceInterface> interfaceCache;

    public DeviceInterfaceRegistry(ObjectProvider<DeviceInterface> interfaceProviders) {
        this.interfaceProviders = interfaceProviders;
    }

    /**
     * Get all interface implementations keyed by their interface key.
     * Only includes interfaces that are currently available on this system.
     *
     * @return map of key → DeviceInterface
     */
    private Map<String, DeviceInterface> getInterfaces() {
        // Double-checked load: the volatile read avoids locking once loaded, and the second read
        // inside the lock stops two threads that both saw null from loading twice.
        Map<String, DeviceInterface> cached = interfaceCache;
        if (cached == null) {
            synchronized (this) {
                cached = interfaceCache;
                if (cached == null) {
                    Map<String, DeviceInterface> loaded = new LinkedHashMap<>();
                    for (DeviceInterface iface : interfaceProviders) {
                        // Availability is judged once, at load time; an interface that becomes
                        // available later stays absent until clearCache.
                        if (iface.isAvailable()) {
                            // Interfaces sharing a key overwrite each other, so the one provided
                            // last wins.
                            loaded.put(iface.getKey(), iface);
                            logger.info("Registered device interface: {} ({})",
                                    iface.getKey(), iface.getLabel());
                        } else {
                            logger.debug("Device interface not available: {} ({})",
                                    iface.getKey(), iface.getLabel());
                        }
                    }
                    // Map.copyOf gives an unmodifiable map but does not keep insertion order, so
                    // iteration over the interfaces has no fixed order.
                    cached = Map.copyOf(loaded);
                    interfaceCache = cached;
                }
            }
        }
        return cached;
    }

    /**
     * Get interface implementation by key.
     *
     * @param key interface key (e.g., "ADB_USB")
     * @return interface instance, or null if not registered
     */
    public DeviceInterface getInterface(String key) {
        // Returns null both for an unknown key and for a known interface that was unavailable when
        // the cache loaded.
        return getInterfaces().get(key);
    }

    /**
     * Get all registered interfaces.
     *
     * @return unmodifiable collection of interfaces
     */
    public Collection<DeviceInterface> getAllInterfaces() {
        // A view of the immutable cached map, so callers cannot add or remove interfaces through
        // it.
        return getInterfaces().values();
    }

    /**
     * Detect devices across all registered interfaces.
     *
     * <p>Returns a map where each key is an interface key and the value
     * is the set of devices detected on that interface. An interface whose
     * detection fails is mapped to an empty set.
     *
     * @return map of interface key → set of detected devices
     */
    public Map<String, Set<DeviceInterface.DetectedDevice>> detectAllDevices()
            throws IOException, InterruptedException {
        Map<String, Set<DeviceInterface.DetectedDevice>> results = new LinkedHashMap<>();

        for (DeviceInterface iface : getAllInterfaces()) {
            try {
                // Each interface runs its own detection; both ADB interfaces issue a "devices -l"
                // call, so a network device can appear under both keys.
                Set<DeviceInterface.DetectedDevice> devices = iface.detectDevices();
                // Interfaces that find nothing are left out, so a key mapped to an empty set
                // always means that interface's detection threw.
                if (!devices.isEmpty()) {
                    results.put(iface.getKey(), devices);
                    logger.info("Interface {} detected {} device(s)", iface.getKey(), devices.size());
                }
            } catch (InterruptedException e) {
                // Interruption aborts the whole scan; any other exception only affects its own
                // interface.
                throw e;
            } catch (Exception e) {
                logger.warn("Interface {} device detection failed: {}",
                        iface.getKey(), e.getMessage());
                // Continue trying other interfaces; one failure shouldn't block others
                results.put(iface.getKey(), Set.of());
            }
        }

        return results;
    }

    /**
     * Assess capabilities for a device, aggregating across all interfaces.
     *
     * <p>When the device is reachable via multiple interfaces, each capability keeps
     * the state with the highest ordinal reported by any of them.
     *
     * @param deviceId device identifier
     * @return aggregated capability map
     */
    public Map<String, CapabilityState> assessCapabilities(String deviceId)
            throws IOException, InterruptedException {
        Map<String, CapabilityState> aggregated = new LinkedHashMap<>();

        // Query each interface that advertises this device
        for (DeviceInterface iface : getAllInterfaces()) {
            // Detection is rerun on every call, one probe per interface, so only interfaces that
            // list the device right now assess it; an id none of them lists yields an empty map.
            try {
                // Try to find device in this interface's detection results
                Set<DeviceInterface.DetectedDevice> devices = iface.detectDevices();
                boolean found = devices.stream().anyMatch(d -> d.id().equals(deviceId));

                if (found) {
                    Map<String, CapabilityState> caps = iface.assessCapabilities(deviceId);

                    // Merge: keep the state with the highest ordinal
                    for (var entry : caps.entrySet()) {
                        String key = entry.getKey();
                        CapabilityState state = entry.getValue();
                        CapabilityState existing = aggregated.get(key);

                        // A key seen first is taken as is; later values replace it only with a
                        // strictly higher ordinal, meaning a constant declared later in
                        // CapabilityState, so if ADB_USB reports REQUIRES_AUTHORIZATION and
                        // ADB_TCP reports SUPPORTED for a key, the one declared later wins, and on
                        // a tie the first interface's state stays.
                        if (existing == null || state.ordinal() > existing.ordinal()) {
                            aggregated.put(key, state);
                        }
                    }
                }
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                // A failure in detection or assessment drops only this interface's contribution;
                // entries already merged from others are kept.
                logger.debug("Interface {} capability assessment failed for {}: {}",
                        iface.getKey(), deviceId, e.getMessage());
                // Continue; one interface failure shouldn't block others
            }
        }

        return aggregated;
    }

    /**
     * Select the best interface for a device and acquisition method.
     *
     * <p><b>Selection strategy:</b>
     * <ol>
     *   <li>Order interfaces by priority: ADB_USB, ADB_TCP, MTP, FASTBOOT, then others</li>
     *   <li>Return the first interface that supports the requested acquisition method</li>
     * </ol>
     *
     * @param deviceId device identifier
     * @param acquisitionMethod acquisition method key
     * @return best interface, or null if no suitable interface found
     */
    public DeviceInterface getBestInterface(String deviceId, String acquisitionMethod)
            throws IOException, InterruptedException {
        // Copied into a list because the cached collection is unmodifiable and cannot be sorted.
        List<DeviceInterface> ordered = new ArrayList<>(getAllInterfaces());

        // Prioritize: ADB_USB > ADB_TCP > MTP > FASTBOOT
        ordered.sort(Comparator.comparingInt(DeviceInterfaceRegistry::priorityOf).reversed());

        // After the reversed sort the order is ADB_USB (100), ADB_TCP (80), MTP (60), FASTBOOT
        // (40), then unknown keys (0); the sort is stable, so equal priorities keep the cache's
        // iteration order.
        for (DeviceInterface iface : ordered) {
            try {
                // The first acceptance wins, so for a host:port serial in device state ADB_USB is
                // returned ahead of ADB_TCP, because its check does not look at transport.
                if (iface.supportsAcquisition(deviceId, acquisitionMethod)) {
                    return iface;
                }
            } catch (Exception e) {
                // A throwing probe counts as a refusal and the walk continues with the next
                // interface.
                logger.warn("Interface {} support probe failed for {}: {}",
                        iface.getKey(), deviceId, e.getMessage());
            }
        }

        // Null when no cached interface accepts the method for this device, including when no
        // interfaces are available at all.
        return null;
    }

    /**
     * Assign priority to interface keys for ordering.
     * Higher value = higher priority.
     */
    private static int priorityOf(DeviceInterface iface) {
        return switch (iface.getKey()) {
            case "ADB_USB" -> 100;
            case "ADB_TCP" -> 80;
            case "MTP" -> 60;
            case "FASTBOOT" -> 40;
            // Keys without an entry, including any newly added interface, rank lowest at 0.
            default -> 0;
        };
    }

    /**
     * Clear the cached interfaces so they are rediscovered on next use.
     */
    public void clearCache() {
        // Unsynchronized volatile write: the next getInterfaces call reloads and rechecks
        // availability, while callers already holding the old map keep using it.
        interfaceCache = null;
    }
}
