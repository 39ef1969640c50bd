/*
 * Holds the fixed capability catalog and answers, per key, whether the running build has an engine
 * for it. Each ChunkatCapabilityProvider bean lists the keys it implements. implemented() gathers
 * those once, keeps only catalog keys marked claimable and caches the result, so providers are
 * read on the first chunkatState or snapshot call and not afterwards. chunkatState then reports
 * UNKNOWN for unclaimable or unknown keys, and SUPPORTED or NOT_IMPLEMENTED for the rest.
 */
package com.aldatix.service;

import com.aldatix.dto.CapabilityState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Catalog of known capabilities plus the implementation-side (CHUNKAT band) state,
 * derived from the registered {@link ChunkatCapabilityProvider} beans. Attached hardware
 * never changes this state.
 */
@Component
public class DeviceCapabilityRegistry {

    /**
     * Each value equals its constant name. The assessor switches on these constants and looks up
     * capability maps by the same text, so changing a value affects both.
     */
    public static final String DEVICE_IDENTIFICATION = "DEVICE_IDENTIFICATION";
    public static final String ADB_CONNECTION = "ADB_CONNECTION";
    public static final String LOGICAL_FILE_ACQUISITION = "LOGICAL_FILE_ACQUISITION";
    public static final String LOGICAL_DIRECTORY_ACQUISITION = "LOGICAL_DIRECTORY_ACQUISITION";
    public static final String LOGICAL_ACQUISITION = "LOGICAL_ACQUISITION";
    public static final String FILESYSTEM_ACQUISITION = "FILESYSTEM_ACQUISITION";
    public static final String FULL_FILESYSTEM_ACQUISITION = "FULL_FILESYSTEM_ACQUISITION";
    public static final String FULL_FILESYSTEM_ACCESS = "FULL_FILESYSTEM_ACCESS";
    public static final String PHYSICAL_ACQUISITION = "PHYSICAL_ACQUISITION";
    public static final String ROOT_ACCESS = "ROOT_ACCESS";

    // Multi-interface support
    public static final String ADB_USB_INTERFACE = "ADB_USB_INTERFACE";
    public static final String ADB_TCP_INTERFACE = "ADB_TCP_INTERFACE";
    public static final String MTP_INTERFACE = "MTP_INTERFACE";
    public static final String FASTBOOT_INTERFACE = "FASTBOOT_INTERFACE";
    public static final String MTP_MEDIA_ACQUISITION = "MTP_MEDIA_ACQUISITION";
    public static final String FASTBOOT_PARTITION_ACQUISITION = "FASTBOOT_PARTITION_ACQUISITION";

    /**
     * {@code claimable} states whether a provider may claim the capability at all;
     * unclaimable capabilities always report {@code UNKNOWN} from {@link #chunkatState}.
     */
    public record CapabilityDefinition(String key, String label, String description, boolean claimable) {
    }

    /**
     * This order becomes the order of every assessed capability list and of implementedSnapshot.
     * FULL_FILESYSTEM_ACCESS and ROOT_ACCESS are the only unclaimable entries, so they report
     * UNKNOWN whatever providers declare.
     */
    private static final List<CapabilityDefinition> CATALOG = List.of(
            new CapabilityDefinition(DEVICE_IDENTIFICATION, "Device identification",
                    "Reading manufacturer, model, OS version, and build metadata over ADB.", true),
            new CapabilityDefinition(ADB_CONNECTION, "ADB connection",
                    "Reachability of the device over the Android Debug Bridge.", true),
            new CapabilityDefinition(LOGICAL_FILE_ACQUISITION, "Logical file acquisition",
                    "Copying individual files from an authorized device.", true),
            new CapabilityDefinition(LOGICAL_DIRECTORY_ACQUISITION, "Logical directory acquisition",
                    "Recursively copying a directory tree from an authorized device.", true),
            new CapabilityDefinition(LOGICAL_ACQUISITION, "Structured logical acquisition",
                    "Device information, app inventory, and shared-storage capture over ADB.", true),
            new CapabilityDefinition(FILESYSTEM_ACQUISITION, "File-system acquisition",
                    "Inventory and tree pull of examiner-selected filesystem roots over ADB.", true),
            new CapabilityDefinition(FULL_FILESYSTEM_ACQUISITION, "Full file-system acquisition",
                    "Every ADB-readable path acquired; OS-denied paths recorded as manifest gaps.", true),
            new CapabilityDefinition(FULL_FILESYSTEM_ACCESS, "Full filesystem access",
                    "Whether every filesystem path is readable; ADB only exposes permitted paths.", false),
            new CapabilityDefinition(PHYSICAL_ACQUISITION, "Physical acquisition",
                    "Bit-for-bit imaging of device storage. Explicitly out of scope.", true),
            new CapabilityDefinition(ROOT_ACCESS, "Root/privilege state",
                    "Whether elevated privileges exist on the device. Never probed by Chunkat.", false),
            new CapabilityDefinition(ADB_USB_INTERFACE, "ADB USB interface available",
                    "Device reachable via ADB over USB with authorized debugging.", true),
            new CapabilityDefinition(ADB_TCP_INTERFACE, "ADB TCP/IP interface available",
                    "Device reachable via ADB over network (adb connect).", true),
            new CapabilityDefinition(MTP_INTERFACE, "MTP/PTP interface available",
                    "Device reachable via Media Transfer Protocol for media files.", true),
            new CapabilityDefinition(FASTBOOT_INTERFACE, "Fastboot/Bootloader interface available",
                    "Device reachable in fastboot mode (bootloader unlocked).", true),
            new CapabilityDefinition(MTP_MEDIA_ACQUISITION, "MTP media file acquisition",
                    "Copying media files (photos, videos, music) via MTP.", true),
            new CapabilityDefinition(FASTBOOT_PARTITION_ACQUISITION, "Fastboot partition acquisition",
                    "Imaging partitions via fastboot when bootloader is unlocked.", true));

    /**
     * Providers of the implemented capability keys, resolved lazily on first use and
     * cached afterwards.
     */
    private final ObjectProvider<ChunkatCapabilityProvider> providers;
    /**
     * Assigned only inside the synchronized block. volatile makes the finished set visible to
     * threads that read it without locking.
     */
    private volatile Set<String> implementedCache;

    public DeviceCapabilityRegistry(ObjectProvider<ChunkatCapabilityProvider> providers) {
        this.providers = providers;
    }

    /**
     * Double-checked locking: the unlocked read is the fast path, and the second read under the
     * lock stops two concurrent first callers from both building the set.
     */
    private Set<String> implemented() {
        Set<String> cached = implementedCache;
        if (cached == null) {
            synchronized (this) {
                cached = implementedCache;
                if (cached == null) {
                    Set<String> claimed = new TreeSet<>();
                    // Iterating the ObjectProvider yields the available provider beans. Listed
                    // keys that are unknown or unclaimable are dropped, and duplicates across
                    // providers collapse in the set.
                    for (ChunkatCapabilityProvider provider : providers) {
                        for (String key : provider.implementedCapabilities()) {
                            CapabilityDefinition definition = definition(key);
                            if (definition != null && definition.claimable()) {
                                claimed.add(key);
                            }
                        }
                    }
                    // Publishes an immutable copy, so callers of implemented() cannot alter the
                    // cached set.
                    cached = Set.copyOf(claimed);
                    implementedCache = cached;
                }
            }
        }
        return cached;
    }

    public List<CapabilityDefinition> catalog() {
        return CATALOG;
    }

    /**
     * Linear scan of the catalog that returns null for an unknown or null key. chunkatState and
     * implemented() treat that null as not claimable.
     */
    public CapabilityDefinition definition(String key) {
        for (CapabilityDefinition definition : CATALOG) {
            if (definition.key().equals(key)) {
                return definition;
            }
        }
        return null;
    }

    /**
     * Implementation-side state: whether this Chunkat build contains an engine for the
     * capability. Attached hardware never affects it.
     */
    public CapabilityState chunkatState(String key) {
        CapabilityDefinition definition = definition(key);
        if (definition == null || !definition.claimable()) {
            // Not a capability question for Chunkat itself.
            return CapabilityState.UNKNOWN;
        }
        return implemented().contains(key) ? CapabilityState.SUPPORTED : CapabilityState.NOT_IMPLEMENTED;
    }

    /** Chunkat state of every claimable capability, in catalog order. */
    public Map<String, String> implementedSnapshot() {
        // LinkedHashMap keeps catalog order in the output. Each value is the enum name, e.g.
        // PHYSICAL_ACQUISITION maps to NOT_IMPLEMENTED when no provider lists it.
        Map<String, String> snapshot = new LinkedHashMap<>();
        for (CapabilityDefinition definition : CATALOG) {
            if (definition.claimable()) {
                snapshot.put(definition.key(), chunkatState(definition.key()).name());
            }
        }
        return snapshot;
    }
}
