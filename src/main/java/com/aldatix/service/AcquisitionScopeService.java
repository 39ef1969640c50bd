package com.aldatix.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldatix.domain.AcquisitionMethod;
import com.aldatix.dto.AcquisitionScopeDto;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Decides which acquisition methods take a scope, supplies the defaults for them,
 * validates and normalizes whatever the caller sends, and builds a readable source
 * summary from an adb serial and its scope.
 */
@Service
public class AcquisitionScopeService {

    /** The acquisition methods that consume a scope. */
    public static final List<String> SCOPED_METHODS = List.of(
            AcquisitionMethod.ADB_LOGICAL_ACQUISITION.name(),
            AcquisitionMethod.ADB_FILESYSTEM_ACQUISITION.name(),
            AcquisitionMethod.ADB_FULL_FILESYSTEM_ACQUISITION.name()
    );

    /**
     * Pseudo-filesystems that are never acquired. A selected path at or beneath one of
     * them is refused rather than silently narrowed, so the analyst knows exactly what
     * was not collected.
     */
    private static final Set<String> PSEUDO_ROOTS = Set.of("/proc", "/sys", "/dev");

    private static final int MAX_ROOTS = 64;
    private static final int MAX_PATH_LENGTH = 400;

    /** Upper bound on the number of selected application packages in one scope. */
    private static final int MAX_SELECTED_APPS = 2000;

    /** The default roots for the logical and filesystem methods: shared storage. */
    private static final List<String> DEFAULT_SHARED_ROOTS = List.of("/sdcard");

    /** The default roots for a full filesystem acquisition. */
    private static final List<String> DEFAULT_FULL_ROOTS = List.of(
            "/sdcard",
            "/data/local/tmp",
            "/data/media",
            "/metadata",
            "/system",
            "/system_ext",
            "/vendor",
            "/product",
            "/odm",
            "/oem",
            "/apex"
    );

    private final ObjectMapper objectMapper;

    public AcquisitionScopeService(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public static boolean isScopedMethod(String method) {
        return method != null && SCOPED_METHODS.contains(method.toUpperCase(Locale.ROOT));
    }

    /** The defaults a scoped method pre-fills or the runtime fills in for an omitted scope. */
    public static List<String> defaultRootsFor(String method) {
        // Treat null as the shared default so this stays a pure lookup.
        if (method == null) {
            return DEFAULT_SHARED_ROOTS;
        }
        if (AcquisitionMethod.ADB_FULL_FILESYSTEM_ACQUISITION.name().equalsIgnoreCase(method)) {
            return DEFAULT_FULL_ROOTS;
        }
        return DEFAULT_SHARED_ROOTS;
    }

    /**
     * Normalizes a scope for a scoped method, filling defaults for omitted roots and
     * capture toggles and rejecting malformed or illegal paths and package names.
     */
    public AcquisitionScopeDto validateAndNormalize(String method, AcquisitionScopeDto scope) {
        if (!isScopedMethod(method)) {
            throw new IllegalArgumentException("scope is not supported for acquisition method " + method);
        }
        boolean logical = AcquisitionMethod.ADB_LOGICAL_ACQUISITION.name().equalsIgnoreCase(method);

        List<String> rawRoots = scope != null && scope.getRoots() != null && !scope.getRoots().isEmpty()
                ? scope.getRoots()
                : defaultRootsFor(method);
        List<String> roots = normalizePaths(rawRoots, "scope.roots");
        if (roots.isEmpty()) {
            throw new IllegalArgumentException("scope.roots must contain at least one device path.");
        }

        List<String> excludes = scope != null && scope.getExcludes() != null
                ? normalizePaths(scope.getExcludes(), "scope.excludes")
                : List.of();

        List<String> selectedApps = normalizeAppPackages(scope == null ? null : scope.getSelectedAppPackages());

        AcquisitionScopeDto.AcquisitionScopeDtoBuilder normalized = AcquisitionScopeDto.builder()
                .roots(roots)
                .excludes(excludes)
                .selectedAppPackages(selectedApps);

        if (logical) {
            // Without a scope, device info, logcat, the app inventory and the system-data
            // toggles default on; APKs, dumpsys, bugreport and Wi-Fi default off.
            normalized
                    .captureDeviceInfo(scope == null || scope.getCaptureDeviceInfo() == null
                            || scope.isCaptureDeviceInfo())
                    .captureLogcat(scope == null || scope.getCaptureLogcat() == null
                            || scope.isCaptureLogcat())
                    .captureAppInventory(scope == null || scope.getCaptureAppInventory() == null
                            || scope.isCaptureAppInventory())
                    .captureApks(scope != null && scope.isCaptureApks())
                    .captureDumpsys(scope != null && scope.isCaptureDumpsys())
                    .captureBugreport(scope != null && scope.isCaptureBugreport())
                    .captureContacts(scope == null || scope.isCaptureContacts())
                    .captureSimRecords(scope == null || scope.isCaptureSimRecords())
                    .captureCallLog(scope == null || scope.isCaptureCallLog())
                    .captureSms(scope == null || scope.isCaptureSms())
                    .captureMms(scope == null || scope.isCaptureMms())
                    .captureCalendar(scope == null || scope.isCaptureCalendar())
                    .captureMediaIndex(scope == null || scope.isCaptureMediaIndex())
                    .captureWifi(scope != null && scope.isCaptureWifi());
        } else {
            // The capture toggles do not apply to a filesystem pull; clear them so a
            // scope that carried them is stored coherently.
            normalized
                    .captureDeviceInfo(false)
                    .captureLogcat(false)
                    .captureAppInventory(false)
                    .captureApks(false)
                    .captureDumpsys(false)
                    .captureBugreport(false)
                    .captureContacts(false)
                    .captureSimRecords(false)
                    .captureCallLog(false)
                    .captureSms(false)
                    .captureMms(false)
                    .captureCalendar(false)
                    .captureMediaIndex(false)
                    .captureWifi(false);
        }
        return normalized.build();
    }

    /**
     * A human-readable source string naming the device and the roots that were taken,
     * plus the number of selected apps.
     */
    public String sourceSummary(String serial, AcquisitionScopeDto scope) {
        List<String> roots = scope != null && scope.getRoots() != null ? scope.getRoots() : List.of();
        String base = "adb://" + (serial == null ? "unknown-device" : serial);
        String joined;
        if (roots.isEmpty()) {
            joined = base;
        } else if (roots.size() == 1) {
            joined = base + roots.get(0);
        } else {
            joined = base + " (roots: " + String.join(", ", roots) + ")";
        }
        List<String> apps = scope != null && scope.getSelectedAppPackages() != null
                ? scope.getSelectedAppPackages() : List.of();
        if (!apps.isEmpty()) {
            // Keep the count, not the package list.
            joined = joined + " (apps: " + apps.size() + " selected)";
        }
        // Cap the summary at 250 characters.
        return joined.length() > 250 ? joined.substring(0, 250) : joined;
    }

    public String toJson(AcquisitionScopeDto scope) {
        try {
            return objectMapper.writeValueAsString(scope);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to serialize acquisition scope: " + e.getMessage(), e);
        }
    }

    /** Parses a stored scope, tolerating a null or corrupt value by returning null. */
    public AcquisitionScopeDto fromJson(String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return objectMapper.readValue(json, AcquisitionScopeDto.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Validates and lexically normalizes a path list: absolute, no NUL, no traversal
     * sequence, collapsed separators, no trailing slash, nothing at or under a
     * pseudo-filesystem; duplicates collapse while order is kept.
     */
    private List<String> normalizePaths(List<String> input, String field) {
        Set<String> normalized = new LinkedHashSet<>();
        for (String raw : input) {
            if (raw == null) {
                continue;
            }
            String path = raw.trim();
            if (path.isEmpty()) {
                continue;
            }
            if (path.contains("\u0000") || path.contains("..")) {
                throw new IllegalArgumentException(field + " contains illegal path components: " + path);
            }
            if (!path.startsWith("/")) {
                throw new IllegalArgumentException(field + " must be absolute device paths: " + path);
            }
            path = path.replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            if (path.length() > MAX_PATH_LENGTH) {
                throw new IllegalArgumentException(field + " path exceeds " + MAX_PATH_LENGTH + " characters: " + path);
            }
            // Refuse anything under a pseudo-filesystem by walking up the parent chain.
            String parent = parentOf(path);
            while (parent != null) {
                if (PSEUDO_ROOTS.contains(parent)) {
                    throw new IllegalArgumentException(path + " is inside the pseudo-filesystem "
                            + parent + ", which is never acquired.");
                }
                parent = parentOf(parent);
            }
            if (PSEUDO_ROOTS.contains(path)) {
                throw new IllegalArgumentException(path + " is a pseudo-filesystem mount and is never acquired.");
            }
            normalized.add(path);
        }
        if (normalized.size() > MAX_ROOTS) {
            throw new IllegalArgumentException(field + " holds " + normalized.size() + " paths; the maximum is "
                    + MAX_ROOTS + ".");
        }
        return new ArrayList<>(normalized);
    }

    private String parentOf(String path) {
        int cut = path.lastIndexOf('/');
        if (cut <= 0) {
            return null;
        }
        return path.substring(0, cut);
    }

    /**
     * Validates a scope's application selection: each entry must be an Android package
     * identifier, blanks drop, and duplicates collapse while order is kept.
     */
    private List<String> normalizeAppPackages(List<String> input) {
        if (input == null || input.isEmpty()) {
            return List.of();
        }
        // Each dot-separated segment must start with a letter.
        Set<String> normalized = new LinkedHashSet<>();
        for (String raw : input) {
            if (raw == null) {
                continue;
            }
            String value = raw.trim();
            if (value.isEmpty()) {
                continue;
            }
            if (value.length() > 255 || !value.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) {
                throw new IllegalArgumentException(
                        "scope.selectedAppPackages must be Android package identifiers: " + value);
            }
            normalized.add(value);
        }
        if (normalized.size() > MAX_SELECTED_APPS) {
            throw new IllegalArgumentException("scope.selectedAppPackages holds " + normalized.size()
                    + " entries; the maximum is " + MAX_SELECTED_APPS + ".");
        }
        return new ArrayList<>(normalized);
    }
}
