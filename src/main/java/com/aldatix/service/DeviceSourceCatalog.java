/*
 * Builds a catalogue of preset source paths for a scoped acquisition method and marks each preset
 * PRESENT, ABSENT or UNKNOWN. catalog rejects methods that AcquisitionScopeService does not treat
 * as scoped, takes the groups from presetGroups, runs one existence probe over the deduplicated
 * paths, and writes each result onto the presets it just built. probe issues a single `ls -d`
 * through the ADB shell with a ten-second timeout and treats every path echoed on stdout as
 * present. A failed call leaves every path UNKNOWN. The presets are created fresh on each call, so
 * setting availability changes no shared state.
 */
package com.aldatix.service;

import com.aldatix.domain.AcquisitionMethod;
import com.aldatix.dto.DeviceSourceDto;
import com.aldatix.engine.AdbCommandRunner;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * A curated, vendor-neutral source catalogue.
 *
 * <p>Rather than asking the examiner to guess Android paths, {@link #catalog}
 * offers grouped presets per acquisition method. Availability of every preset is
 * PROBED live over the authorized ADB interface (existence only, via
 * {@code ls -d}) so the UI can show which presets exist on this phone right now.
 *
 * <p>An existence probe says a path is there, not that every file inside it is
 * readable by the ADB shell user. A path that exists but is OS-denied is still a
 * scoped request, and the acquisition records the denied entries as gaps.
 */
@Service
public class DeviceSourceCatalog {

    private static final Logger logger = LoggerFactory.getLogger(DeviceSourceCatalog.class);
    /**
     * Applies to the whole single probe call, not to each path, since all presets are checked in
     * one shell command.
     */
    private static final long PROBE_TIMEOUT_MS = 10_000;

    /**
     * Availability labels sent to the UI. UNKNOWN is also the value preset() starts with and the
     * fallback used in catalog.
     */
    private static final String PRESENT = "PRESENT";
    private static final String ABSENT = "ABSENT";
    private static final String UNKNOWN = "UNKNOWN";

    private final AdbCommandRunner adb;

    public DeviceSourceCatalog(AdbCommandRunner adb) {
        this.adb = adb;
    }

    /**
     * The UNKNOWN default in getOrDefault is a backstop: probe puts an entry for every path it
     * collects, so a preset only falls back to it if its path is missing from the map.
     */
    public DeviceSourceDto.Catalog catalog(String serial, String method) {
        if (!AcquisitionScopeService.isScopedMethod(method)) {
            throw new IllegalArgumentException(
                    "Source catalogue is only available for the structured acquisition methods");
        }
        List<DeviceSourceDto.Group> groups = presetGroups(method);
        Map<String, String> availability = probe(serial, groups);
        for (DeviceSourceDto.Group group : groups) {
            for (DeviceSourceDto.Preset preset : group.getPresets()) {
                preset.setAvailability(availability.getOrDefault(preset.getPath(), UNKNOWN));
            }
        }
        return DeviceSourceDto.Catalog.builder()
                .serial(serial)
                .method(method)
                .defaultRoots(AcquisitionScopeService.defaultRootsFor(method))
                .groups(groups)
                .note("Availability reflects path existence only (ls -d). Files inside a PRESENT "
                        + "path may still be OS-denied; every denied path is recorded as an "
                        + "acquisition gap, never silently dropped.")
                .build();
    }

    /** One probe round-trip for all presets across all groups. */
    private Map<String, String> probe(String serial, List<DeviceSourceDto.Group> groups) {
        // The set collapses repeated paths into one shell argument and one map key, so every
        // preset with the same path gets the same result. Insertion order keeps the arguments in
        // preset order.
        Set<String> paths = new LinkedHashSet<>();
        for (DeviceSourceDto.Group group : groups) {
            for (DeviceSourceDto.Preset preset : group.getPresets()) {
                paths.add(preset.getPath());
            }
        }
        Map<String, String> availability = new LinkedHashMap<>();
        // With no presets, no shell command is issued and the empty map is returned.
        if (paths.isEmpty()) {
            return availability;
        }
        StringBuilder command = new StringBuilder("ls -d");
        for (String path : paths) {
            // Each path is single-quoted for the device shell, and any embedded quote becomes '\''
            // so it cannot end the argument. For example, a'b is sent as 'a'\''b'.
            command.append(" '").append(path.replace("'", "'\\''")).append('\'');
        }
        try {
            AdbCommandRunner.AdbShellResult result = adb.shellRaw(serial, command.toString(),
                    PROBE_TIMEOUT_MS);
            // An exit code of -1 with blank stdout is treated as a failed run, not as "everything
            // absent", so every path stays UNKNOWN. Other nonzero exits fall through on purpose:
            // ls exits nonzero when some paths are missing but still prints the ones that exist.
            if (result.exitCode() == -1 && result.stdout().isBlank()) {
                for (String path : paths) {
                    availability.put(path, UNKNOWN);
                }
                return availability;
            }
            Set<String> present = new LinkedHashSet<>();
            // Lines are trimmed and blanks are skipped. Presence is an exact string match against
            // the requested path, so for /sdcard and /sdcard/DCIM where only /sdcard is printed,
            // the results are PRESENT and ABSENT.
            for (String line : result.stdout().split("\n")) {
                String path = line.trim();
                if (!path.isEmpty()) {
                    present.add(path);
                }
            }
            // ls -d prints each existing path on its own stdout line.
            for (String path : paths) {
                availability.put(path, present.contains(path) ? PRESENT : ABSENT);
            }
        } catch (IOException e) {
            // An I/O failure talking to the device marks every path UNKNOWN instead of
            // propagating, so the catalogue is still returned.
            logger.debug("Availability probe failed for {}", serial, e);
            for (String path : paths) {
                availability.put(path, UNKNOWN);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before degrading to UNKNOWN, so callers further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            for (String path : paths) {
                availability.put(path, UNKNOWN);
            }
        }
        return availability;
    }

    /**
     * Compares the method string with the enum names. The logical method gets one shared-storage
     * group and the filesystem method gets three groups. Any other method that passed
     * isScopedMethod falls through to the DATA and SYSTEM set.
     */
    private List<DeviceSourceDto.Group> presetGroups(String method) {
        if (AcquisitionMethod.ADB_LOGICAL_ACQUISITION.name().equals(method)) {
            return List.of(DeviceSourceDto.Group.builder()
                    .group("SHARED_STORAGE")
                    .label("Shared storage (logical artefacts)")
                    .presets(List.of(
                            preset("/sdcard", "All shared storage",
                                    "Camera, downloads, documents, and app media"),
                            preset("/sdcard/DCIM", "Camera", "Photos and videos captured by the device"),
                            preset("/sdcard/Pictures", "Pictures", "Saved and screenshot images"),
                            preset("/sdcard/Download", "Download", "Downloaded files"),
                            preset("/sdcard/Documents", "Documents", "Document storage"),
                            preset("/sdcard/Movies", "Movies", "Video files"),
                            preset("/sdcard/Music", "Music", "Audio files"),
                            preset("/sdcard/Screenshots", "Screenshots", "Screen captures"),
                            preset("/sdcard/Android/media", "App media containers",
                                    "WhatsApp, Telegram, and similar app media"),
                            preset("/sdcard/WhatsApp", "WhatsApp", "WhatsApp data on shared storage"),
                            preset("/sdcard/Telegram", "Telegram", "Telegram data on shared storage")))
                    .build());
        }
        if (AcquisitionMethod.ADB_FILESYSTEM_ACQUISITION.name().equals(method)) {
            return List.of(
                    DeviceSourceDto.Group.builder()
                            .group("SHARED_STORAGE")
                            .label("Shared storage")
                            .presets(List.of(
                                    preset("/sdcard", "All shared storage", "Primary examiner-visible storage"),
                                    preset("/storage/emulated/0", "Emulated storage",
                                            "Resolved path behind /sdcard")))
                            .build(),
                    DeviceSourceDto.Group.builder()
                            .group("TRANSFER")
                            .label("Transfer and staging")
                            .presets(List.of(
                                    preset("/data/local/tmp", "ADB temp directory",
                                            "Files pushed or staged by the shell user"),
                                    preset("/sdcard/Android/data", "App external data",
                                            "Often OS-denied on modern Android; recorded as gaps")))
                            .build(),
                    DeviceSourceDto.Group.builder()
                            .group("SYSTEM")
                            .label("System (read-only view)")
                            .presets(List.of(
                                    preset("/system", "System partition", "Read-only OS files"),
                                    preset("/vendor", "Vendor partition", "Hardware vendor files"),
                                    preset("/product", "Product partition", "Product customization files")))
                            .build());
        }
        return List.of(
                DeviceSourceDto.Group.builder()
                        .group("DATA")
                        .label("Data (typical examiner priority)")
                        .presets(List.of(
                                preset("/sdcard", "Shared storage", "Primary user-visible storage"),
                                preset("/data/local/tmp", "ADB temp directory",
                                        "Shell-accessible staging area"),
                                preset("/data/media", "Media under /data",
                                        "Underlying media store; usually denied without root"),
                                preset("/metadata", "Device metadata",
                                        "Metadata partition where present")))
                        .build(),
                DeviceSourceDto.Group.builder()
                        .group("SYSTEM")
                        .label("System (read-only view)")
                        .presets(List.of(
                                preset("/system", "System partition", "Core OS files"),
                                preset("/system_ext", "System extensions", "System extension modules"),
                                preset("/vendor", "Vendor partition", "Hardware vendor files"),
                                preset("/product", "Product partition", "Product customization files"),
                                preset("/odm", "ODM partition", "Original design manufacturer files"),
                                preset("/oem", "OEM partition", "OEM customizations"),
                                preset("/apex", "APEX modules", "Mounted runtime modules")))
                        .build());
    }

    /**
     * Each preset starts as UNKNOWN, and catalog overwrites the value after the probe.
     */
    private DeviceSourceDto.Preset preset(String path, String label, String description) {
        return DeviceSourceDto.Preset.builder()
                .path(path).label(label).description(description).availability(UNKNOWN)
                .build();
    }
}
