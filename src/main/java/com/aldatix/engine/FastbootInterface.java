/*
 * Finds a fastboot executable, runs it as a child process and turns its text output into device
 * lists, capability maps, metadata and acquisition decisions for the DeviceInterface contract.
 * Every device query goes through execute. execute resolves the executable via resolveFastboot
 * (cached in fastbootPath), drains both output streams on threads and applies the configured
 * timeout. detectDevices and isListedInFastboot parse the output of "devices", while
 * assessCapabilities and getDeviceMetadata parse "getvar all". supportsAcquisition first checks
 * that the device is listed, then runs "getvar unlocked". Both the capability map and the
 * acquisition answer turn on the substring "unlocked: yes" in that output.
 */
package com.aldatix.engine;

import com.aldatix.config.ForensicProperties;
import com.aldatix.dto.CapabilityState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Fastboot/bootloader communication interface for Android devices.
 * Detects and probes devices in fastboot/bootloader mode.
 *
 * <p>Physical-acquisition requirements (checked by {@link #supportsAcquisition}):
 * <ol>
 *   <li>The device appears in {@code fastboot devices}.</li>
 *   <li>The bootloader reports {@code unlocked: yes}.</li>
 * </ol>
 *
 * Fastboot uses a different protocol than ADB and requires the device to be in
 * fastboot mode (not booted into the OS).</p>
 */
@Component
public class FastbootInterface implements DeviceInterface {

    private static final Logger logger = LoggerFactory.getLogger(FastbootInterface.class);

    private final ForensicProperties properties;
    /**
     * Last resolved executable. It is reused only while it still exists as a regular file;
     * otherwise resolveFastboot searches again and overwrites it.
     */
    private Path fastbootPath;

    public FastbootInterface(ForensicProperties properties) {
        this.properties = properties;
    }

    @Override
    public String getKey() {
        return "FASTBOOT";
    }

    @Override
    public String getLabel() {
        return "Fastboot/Bootloader";
    }

    /**
     * Tries candidates in a fixed order (bundled path, then configured path, then PATH) and
     * returns and caches the first one that is a regular file. When none exists it throws
     * IOException, which isAvailable turns into false and execute passes on to its caller.
     */
    private Path resolveFastboot() throws IOException {
        if (fastbootPath != null && Files.isRegularFile(fastbootPath)) {
            return fastbootPath;
        }

        // 1. Try bundled path
        String bundled = properties.getFastboot().getBundledPath();
        if (bundled != null && !bundled.isBlank()) {
            Path candidate = Paths.get(bundled);
            // A relative bundled path is resolved against the parent of the working directory. For
            // example, user.dir /opt/app/server with tools/fastboot.exe gives
            // /opt/app/tools/fastboot.exe. If the working directory has no parent, the working
            // directory itself is used.
            if (!candidate.isAbsolute()) {
                Path projectRoot = Paths.get(System.getProperty("user.dir")).getParent();
                if (projectRoot != null) {
                    candidate = projectRoot.resolve(candidate).normalize();
                } else {
                    candidate = Paths.get(System.getProperty("user.dir")).resolve(candidate).normalize();
                }
            }
            if (Files.isRegularFile(candidate)) {
                fastbootPath = candidate;
                return fastbootPath;
            }
        }

        // 2. Try explicit path
        String configured = properties.getFastboot().getPath();
        if (configured != null && !configured.isBlank()) {
            Path candidate = Paths.get(configured);
            // The configured path counts only when it is absolute; a relative value is ignored and
            // the PATH search runs next.
            if (candidate.isAbsolute() && Files.isRegularFile(candidate)) {
                fastbootPath = candidate;
                return fastbootPath;
            }
        }

        // 3. Try system PATH
        String pathEnv = System.getenv("PATH");
        if (pathEnv != null) {
            for (String dir : pathEnv.split(File.pathSeparator)) {
                // Each PATH entry is trimmed, and only the file name fastboot.exe is looked for in
                // it.
                Path candidate = Paths.get(dir.trim()).resolve("fastboot.exe");
                if (Files.isRegularFile(candidate)) {
                    fastbootPath = candidate;
                    return fastbootPath;
                }
            }
        }

        throw new IOException("Fastboot executable not found. "
                + "Set forensic.fastboot.path or forensic.fastboot.bundled-path.");
    }

    @Override
    public boolean isAvailable() {
        try {
            // Availability means only that an executable file was found; no device is contacted.
            resolveFastboot();
            return true;
        } catch (IOException e) {
            logger.debug("Fastboot not available: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public Set<DetectedDevice> detectDevices() throws IOException, InterruptedException {
        // Ordered and deduplicated by serial, so a serial printed on two lines yields one device.
        Set<DetectedDevice> devices = new TreeSet<>((a, b) -> a.id().compareTo(b.id()));

        if (!isAvailable()) {
            return devices;
        }

        String output = execute(List.of("devices"));
        // execute returns stdout followed by stderr. Only lines in the "SERIAL<TAB>state" form are
        // read as device lines, so a stderr message does not become a device.
        for (String line : output.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.isBlank() || !trimmed.contains("\t")) continue;
            // For example, "ABC123<TAB>fastboot" splits into ABC123 and fastboot. Only the serial
            // is kept; the state column is not examined.
            String[] parts = trimmed.split("\\s+");
            String serial = parts[0];
            // This local map shadows the properties field inside the loop.
            Map<String, String> properties = new LinkedHashMap<>();
            properties.put("interface", getKey());
            properties.put("transport", "usb");
            devices.add(new DetectedDevice(
                    serial,
                    "android-bootloader",
                    serial + " (fastboot)",
                    properties));
        }

        return devices;
    }

    @Override
    public Map<String, CapabilityState> assessCapabilities(String deviceId)
            throws IOException, InterruptedException {
        Map<String, CapabilityState> capabilities = new LinkedHashMap<>();

        // Runs without an isAvailable check, so a missing executable reaches the caller as the
        // IOException from resolveFastboot.
        String output = execute(List.of("-s", deviceId, "getvar", "all"));
        // The device counts as answering if "finished" appears anywhere in the combined output, in
        // either case: current fastboot prints "Finished. Total time: ...".
        boolean inFastboot = output.toLowerCase(Locale.ROOT).contains("finished");

        // When the device does not answer, every other capability is also set to UNAVAILABLE
        // through addBootloaderCapabilities.
        if (!inFastboot) {
            capabilities.put("DEVICE_IDENTIFICATION", CapabilityState.UNAVAILABLE);
            addBootloaderCapabilities(capabilities, CapabilityState.UNAVAILABLE);
            return capabilities;
        }

        capabilities.put("DEVICE_IDENTIFICATION", CapabilityState.SUPPORTED);

        // The bootloader unlock state decides full filesystem and physical access.
        boolean unlocked = output.contains("unlocked: yes");
        // The match is case-sensitive and needs exactly one space after the colon; output in any
        // other form is treated as locked.
        if (!unlocked) {
            capabilities.put("FULL_FILESYSTEM_ACCESS", CapabilityState.NOT_SUPPORTED);
            capabilities.put("PHYSICAL_ACQUISITION", CapabilityState.NOT_SUPPORTED);
        } else {
            capabilities.put("FULL_FILESYSTEM_ACCESS", CapabilityState.SUPPORTED);
            capabilities.put("PHYSICAL_ACQUISITION", CapabilityState.SUPPORTED);
        }

        // These entries do not depend on the lock state. ADB and the logical and filesystem
        // methods are NOT_SUPPORTED through this interface, and root access is not derived from
        // getvar output, so it is reported as UNKNOWN.
        capabilities.put("ADB_CONNECTION", CapabilityState.NOT_SUPPORTED);
        capabilities.put("LOGICAL_FILE_ACQUISITION", CapabilityState.NOT_SUPPORTED);
        capabilities.put("LOGICAL_DIRECTORY_ACQUISITION", CapabilityState.NOT_SUPPORTED);
        capabilities.put("LOGICAL_ACQUISITION", CapabilityState.NOT_SUPPORTED);
        capabilities.put("FILESYSTEM_ACQUISITION", CapabilityState.NOT_SUPPORTED);
        capabilities.put("FULL_FILESYSTEM_ACQUISITION", CapabilityState.NOT_SUPPORTED);
        capabilities.put("ROOT_ACCESS", CapabilityState.UNKNOWN);

        return capabilities;
    }

    /**
     * Sets the same nine keys that the answering branch sets besides DEVICE_IDENTIFICATION, all to
     * one state. Both branches therefore return the same key set.
     */
    private void addBootloaderCapabilities(Map<String, CapabilityState> capabilities,
                                            CapabilityState state) {
        capabilities.put("ADB_CONNECTION", state);
        capabilities.put("LOGICAL_FILE_ACQUISITION", state);
        capabilities.put("LOGICAL_DIRECTORY_ACQUISITION", state);
        capabilities.put("LOGICAL_ACQUISITION", state);
        capabilities.put("FILESYSTEM_ACQUISITION", state);
        capabilities.put("FULL_FILESYSTEM_ACQUISITION", state);
        capabilities.put("FULL_FILESYSTEM_ACCESS", state);
        capabilities.put("PHYSICAL_ACQUISITION", state);
        capabilities.put("ROOT_ACCESS", state);
    }

    @Override
    public Map<String, Object> getDeviceMetadata(String deviceId)
            throws IOException, InterruptedException {
        Map<String, Object> metadata = new LinkedHashMap<>();

        // Without an executable the map stays empty, without even the interface, transport or
        // serial entries.
        if (!isAvailable()) {
            return metadata;
        }

        String output = execute(List.of("-s", deviceId, "getvar", "all"));
        for (String line : output.split("\n")) {
            String trimmed = line.trim();
            // Keeps only lines shaped "(key): value", splitting at the first "): ". For example,
            // "(serialno): ABC123" gives key serialno and value ABC123. A key that appears twice
            // keeps its last value.
            if (trimmed.startsWith("(") && trimmed.contains("): ")) {
                String key = trimmed.substring(1, trimmed.indexOf("): "));
                String value = trimmed.substring(trimmed.indexOf("): ") + 3);
                metadata.put(key, value);
            }
        }
        // These are written after parsing, so they replace any parsed key with the same name.
        metadata.put("interface", getKey());
        metadata.put("transport", "usb");
        metadata.put("serial", deviceId);

        return metadata;
    }

    @Override
    public boolean supportsAcquisition(String deviceId, String acquisitionMethod) {
        // Methods other than the two imaging names return false without starting fastboot.
        if (!isImagingMethod(acquisitionMethod)) {
            return false;
        }
        try {
            // Each call starts up to two fastboot runs, the listing check and then the getvar
            // query, and each run is bounded by the configured timeout.
            if (!isListedInFastboot(deviceId)) {
                return false;
            }
            // Physical acquisition requires an unlocked bootloader.
            String output = execute(List.of("-s", deviceId, "getvar", "unlocked"));
            return output.contains("unlocked: yes");
        } catch (Exception e) {
            // Any failure, including a timeout, answers false. An interrupt is set again on the
            // thread so that callers still observe it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.debug("Fastboot support probe failed for {}: {}", deviceId, e.getMessage());
            return false;
        }
    }

    /**
     * The two method names this interface treats as imaging; the comparison is exact and
     * case-sensitive, and null gives false.
     */
    static boolean isImagingMethod(String acquisitionMethod) {
        return "PHYSICAL_ACQUISITION".equals(acquisitionMethod)
                || "PARTITION_IMAGE".equals(acquisitionMethod);
    }

    private boolean isListedInFastboot(String deviceId) throws IOException, InterruptedException {
        String output = execute(List.of("devices"));
        // One device per line, serial first
        for (String line : output.split("\n")) {
            String trimmed = line.trim();
            // A line matches when its first whitespace-separated token equals the serial exactly.
            if (!trimmed.isBlank() && trimmed.split("\\s+")[0].equals(deviceId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public AcquisitionEngine createEngine(String deviceId, String acquisitionMethod) {
        return null;
    }

    /**
     * Runs a fastboot command and returns stdout+stderr. Both streams are drained
     * on separate threads so the child cannot block on a full pipe and the
     * configured timeout stays an actual bound.
     */
    String execute(List<String> args) throws IOException, InterruptedException {
        // Resolving first means a missing executable fails before any process or reader thread is
        // created.
        Path executable = resolveFastboot();

        List<String> command = new ArrayList<>();
        command.add(executable.toString());
        command.addAll(args);

        ProcessBuilder builder = new ProcessBuilder(command);
        // The streams stay separate so that each has its own reader; they are joined only in the
        // returned string.
        builder.redirectErrorStream(false);

        Process process = builder.start();

        StringBuilder stdout = new StringBuilder();
        StringBuilder stderr = new StringBuilder();
        Thread stdoutReader = new Thread(() -> drain(process.getInputStream(), stdout));
        Thread stderrReader = new Thread(() -> drain(process.getErrorStream(), stderr));
        // As daemon threads, the readers do not keep the JVM running if a child never closes its
        // streams.
        stdoutReader.setDaemon(true);
        stderrReader.setDaemon(true);
        stdoutReader.start();
        stderrReader.start();

        long timeoutMs = properties.getFastboot().getTimeoutMs();
        boolean finished = true;
        try {
            // A timeout of zero or less waits with no bound.
            if (timeoutMs > 0) {
                finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            } else {
                process.waitFor();
            }
        } catch (InterruptedException interrupted) {
            // The child is killed so that it and its readers do not outlive the caller.
            process.destroyForcibly();
            throw interrupted;
        }

        if (!finished) {
            // Tear down the child so a bootloader that never shows up cannot park
            // a worker thread forever.
            process.destroyForcibly();
            // Each reader join is capped at two seconds, so a stalled stream adds at most about
            // four seconds beyond the timeout before the exception.
            stdoutReader.join(2000);
            stderrReader.join(2000);
            throw new IOException("fastboot " + String.join(" ", args) + " did not finish within "
                    + timeoutMs + "ms (no bootloader device answered); process was terminated");
        }

        // Joining lets the readers append the final lines after the process exits. Text that a
        // reader has not appended within two seconds is missing from the result.
        stdoutReader.join(2000);
        stderrReader.join(2000);

        String out = stdout.toString();
        String err = stderr.toString();

        int exitCode = process.exitValue();
        // A non-zero exit is only logged at debug level and never thrown; callers judge the
        // outcome by parsing the returned text.
        if (exitCode != 0 && !err.isBlank()) {
            logger.debug("Fastboot command failed (exit {}): {} -> {}", exitCode, command, err);
        }

        // Callers split this on "\n" and trim each line, which also strips the "\r" that drain
        // adds with a Windows line separator.
        return out + "\n" + err;
    }

    /** Reads a stream to its end on a background thread. Exceptions on destroy are ignored. */
    private void drain(InputStream stream, StringBuilder into) {
        // Decodes as UTF-8 line by line and appends the platform line separator after every line,
        // including the last one.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each append locks the target builder.
                synchronized (into) {
                    into.append(line).append(System.lineSeparator());
                }
            }
        } catch (IOException ignored) {
            // Stream closed, e.g. because the process was destroyed.
        }
    }
}
