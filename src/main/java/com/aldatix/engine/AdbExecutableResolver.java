/*
 * Finds the adb executable and keeps it for later calls. The search order is a bundled path (a
 * relative one is resolved against the parent of the working directory), then the configured path,
 * then each PATH directory, then fixed Windows and macOS install folders. Each candidate that is
 * found must pass an optional minimum-version check before it is cached. resolve is the one entry
 * point, and isAvailable and getResolvedPath turn its IOException into false or null.
 */
package com.aldatix.engine;

import com.aldatix.config.ForensicProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Resolves the ADB executable path with priority:
 * 1. Bundled ADB ({@code forensic.adb.bundled-path})
 * 2. Configured path ({@code forensic.adb.path})
 * 3. System PATH
 * 4. Well-known platform locations (Windows platform-tools directories)
 */
@Component
public class AdbExecutableResolver {
    private static final Logger logger = LoggerFactory.getLogger(AdbExecutableResolver.class);
    /**
     * Captures the word characters and dots after "version", so "Android Debug Bridge version
     * 1.0.41" yields "1.0.41".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("Android Debug Bridge version ([\\w.]+)");

    private final ForensicProperties properties;
    /**
     * Set only after a candidate passes validateVersion. resolve rechecks that the file still
     * exists, so a deleted binary causes a full search again.
     */
    private Path cached;

    public AdbExecutableResolver(ForensicProperties properties) {
        this.properties = properties;
    }

    public Path resolve() throws IOException {
        if (cached != null && Files.exists(cached)) {
            return cached;
        }

        // 1. Bundled ADB
        String bundled = properties.getAdb().getBundledPath();
        if (bundled != null && !bundled.isBlank()) {
            Path candidate = Paths.get(bundled);
            // A relative bundled path is anchored one level above user.dir. For example, user.dir
            // /opt/app/bin with bundled path tools/adb gives /opt/app/tools/adb.
            if (!candidate.isAbsolute()) {
                // Resolve relative to the parent of user.dir, or user.dir itself when it has no parent
                Path projectRoot = Paths.get(System.getProperty("user.dir")).getParent();
                if (projectRoot != null) {
                    candidate = projectRoot.resolve(candidate).normalize();
                } else {
                    // Only reached when user.dir is a filesystem root, which has no parent.
                    candidate = Paths.get(System.getProperty("user.dir")).resolve(candidate).normalize();
                }
            }
            if (Files.isRegularFile(candidate)) {
                // A bundled file that exists but is too old throws here instead of falling back to
                // the configured path.
                validateVersion(candidate);
                cached = candidate;
                logger.info("Using bundled ADB: {}", candidate);
                return cached;
            }
            logger.warn("Bundled ADB not found at: {}. Falling back to configured path.", candidate);
        }

        // 2. Configured path
        String configured = properties.getAdb().getPath();
        if (configured != null && !configured.isBlank()) {
            Path candidate = Paths.get(configured);
            // A non-absolute value is searched for on PATH as given
            String executableName = configured;
            // For an absolute path, an existing file is used directly. A missing one falls back to
            // a search by bare file name, so /sdk/platform-tools/adb that does not exist becomes a
            // search for "adb".
            if (candidate.isAbsolute()) {
                if (Files.isRegularFile(candidate)) {
                    validateVersion(candidate);
                    cached = candidate;
                    return cached;
                }
                logger.warn("forensic.adb.path does not exist: {}. Searching PATH and well-known locations.", candidate);
                // Extract bare name from the absolute path for PATH search
                executableName = candidate.getFileName().toString();
            }
            // 3. Search PATH using the executable name
            Path onPath = searchPath(executableName);
            if (onPath != null) {
                validateVersion(onPath);
                cached = onPath;
                return cached;
            }
            // 4. Well-known platform locations
            for (Path wellKnown : wellKnownLocations(executableName)) {
                if (Files.isRegularFile(wellKnown)) {
                    validateVersion(wellKnown);
                    cached = wellKnown;
                    return cached;
                }
            }
            // Only reached when forensic.adb.path is set. The message quotes the raw bundled
            // setting, which may be null.
            throw new IOException("ADB executable not found. Set forensic.adb.path to your platform-tools adb location "
                    + "(for example C:/platform-tools/adb.exe) or add adb to the system PATH. "
                    + "Bundled location checked: " + bundled);
        }

        // With no configured path, PATH and the well-known folders are never searched, even after
        // the bundled file was missing.
        throw new IOException("ADB executable path is not configured (forensic.adb.path).");
    }

    /**
     * Validates that the resolved ADB executable meets the minimum required version.
     * Runs {@code adb version} and parses the version string.
     *
     * @param executable resolved ADB path
     * @throws IOException if version is below minimum
     */
    private void validateVersion(Path executable) throws IOException {
        String minVersion = properties.getAdb().getMinVersion();
        // A blank or absent minimum disables the check entirely.
        if (minVersion == null || minVersion.isBlank()) {
            return;
        }
        try {
            ProcessBuilder pb = new ProcessBuilder(executable.toString(), "version");
            Process process = pb.start();
            // Reads stdout to end of stream before waiting, using the platform default charset.
            // Stderr is not read.
            String output = new String(process.getInputStream().readAllBytes());
            process.waitFor();
            Matcher matcher = VERSION_PATTERN.matcher(output);
            String actualVersion = null;
            if (matcher.find()) {
                actualVersion = matcher.group(1);
            } else {
                // When the output does not match the pattern, the whole first line becomes the
                // version. Its non-numeric parts then compare as 0.
                String firstLine = output.trim().split("\\r?\\n")[0];
                if (!firstLine.isBlank()) {
                    actualVersion = firstLine;
                }
            }
            // Empty output leaves actualVersion null, and that case passes the check.
            if (actualVersion != null && isVersionLessThan(actualVersion, minVersion)) {
                throw new IOException("ADB version " + actualVersion + " is below minimum required version "
                        + minVersion + ". Found at: " + executable);
            }
            logger.info("ADB version check passed: {} (minimum {})", actualVersion, minVersion);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while checking ADB version", e);
        }
    }

    /**
     * Simple version comparison: splits on dots/dashes and compares numeric parts.
     * Returns true if {@code actual} &lt; {@code minimum}.
     */
    private boolean isVersionLessThan(String actual, String minimum) {
        // Parts are compared left to right, and a missing part counts as 0. For example, "1.0.41"
        // against "1.0.39" matches on 1 and 0, then 41 > 39 gives false. "1.0" against "1.0.39"
        // compares 0 < 39 and gives true.
        String[] actualParts = actual.split("[.-]");
        String[] minimumParts = minimum.split("[.-]");
        int maxLen = Math.max(actualParts.length, minimumParts.length);
        for (int i = 0; i < maxLen; i++) {
            int actualPart = i < actualParts.length ? parseIntSafe(actualParts[i]) : 0;
            int minimumPart = i < minimumParts.length ? parseIntSafe(minimumParts[i]) : 0;
            if (actualPart < minimumPart) {
                return true;
            }
            if (actualPart > minimumPart) {
                return false;
            }
        }
        return false;
    }

    private int parseIntSafe(String s) {
        try {
            // Any part that is not a plain integer, such as "rc" from "41-rc", counts as 0.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isAvailable() {
        try {
            resolve();
            return true;
        } catch (IOException e) {
            // The reason for the failure is logged only at debug level; callers see just false.
            logger.debug("ADB unavailable: {}", e.getMessage());
            return false;
        }
    }

    public String getResolvedPath() {
        try {
            return resolve().toString();
        } catch (IOException e) {
            // null stands for any resolution failure, including a failed version check.
            return null;
        }
    }

    /**
     * Search the system PATH for an executable named {@code executableName}.
     */
    private Path searchPath(String executableName) {
        String pathEnv = System.getenv("PATH");
        if (pathEnv == null) return null;
        // File.pathSeparator is ';' on Windows and ':' elsewhere. Each directory is tried with the
        // name as given, then with ".exe" appended.
        for (String dir : pathEnv.split(File.pathSeparator)) {
            if (dir.isBlank()) continue;
            Path candidate = Paths.get(dir.trim()).resolve(executableName);
            if (Files.isRegularFile(candidate)) return candidate;
            // Also try with .exe extension if not already present
            if (!executableName.endsWith(".exe")) {
                Path withExtension = Paths.get(dir.trim()).resolve(executableName + ".exe");
                if (Files.isRegularFile(withExtension)) return withExtension;
            }
        }
        return null;
    }

    /**
     * Well-known locations for Android platform-tools.
     */
    private List<Path> wellKnownLocations(String executableName) {
        // The Windows entries always use the .exe form, while the macOS entry keeps the name as
        // given. An empty user.home makes the two home-based entries relative paths.
        String adb = executableName.endsWith(".exe") ? executableName : executableName + ".exe";
        List<Path> candidates = new ArrayList<>();
        // Common manual installs
        candidates.add(Paths.get("C:\\platform-tools", adb));
        candidates.add(Paths.get("C:\\Android\\platform-tools", adb));
        candidates.add(Paths.get("C:\\Program Files\\Android\\platform-tools", adb));
        // Android Studio / SDK default
        candidates.add(Paths.get(System.getProperty("user.home", ""), "AppData\\Local\\Android\\Sdk\\platform-tools", adb));
        // macOS Android Studio default
        candidates.add(Paths.get(System.getProperty("user.home", ""), "Library/Android/sdk/platform-tools", executableName));
        return candidates;
    }
}
