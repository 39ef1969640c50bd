/*
 * Identifies feature phones visible over ADB by reading their getprop properties and matching
 * model strings against the catalog of profiles. describeDevice queries the live ADB state, reads
 * the properties quietly and passes both to viewFor, which calls matchFromProps. matchFromProps
 * classifies a device as MATCHED only when exactly one profile fits, AMBIGUOUS when several fit,
 * and UNKNOWN otherwise. The acquisition engine relies on describeDevice and readProps.
 * methodMatrix turns a view into per-method availability, and ensureRegistered persists a matched,
 * authorized device as a device row. No state is held beyond the injected collaborators.
 */
package com.aldatix.featurephone;

import com.aldatix.domain.AndroidDevice;
import com.aldatix.engine.AdbCommandRunner;
import com.aldatix.repository.AndroidDeviceRepository;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Live feature-phone device identification over ADB.
 *
 * <p>Presence on ADB is never trust: the device is only classified MATCHED when
 * a model string read from the device corresponds to exactly one catalog
 * profile. Ambiguity and unknowns are reported explicitly (never inferred) and
 * the matrix treats both as unacquirable.</p>
 */
@Slf4j
@Service
public class FeaturePhoneAdbDeviceService {

    /**
     * The acquisition engine and ensureRegistered compare against this exact string, so a view's
     * match state must be one of these three constants.
     */
    public static final String STATE_MATCHED = "MATCHED";
    public static final String STATE_AMBIGUOUS = "AMBIGUOUS";
    public static final String STATE_UNKNOWN = "UNKNOWN";

    // Keys consulted, in order, for the model identity the catalog matches on.
    private static final List<String> MODEL_PROP_KEYS = List.of(
            "ro.product.model",
            "ro.product.name",
            "ro.product.device",
            "ro.build.product");

    /**
     * Used for device listing, state queries and the raw getprop shell call.
     */
    private final AdbCommandRunner adb;
    /**
     * Catalog lookup by model string, used only in matchFromProps.
     */
    private final FeaturePhoneProfileService profiles;
    private final AndroidDeviceRepository deviceRepository;

    public FeaturePhoneAdbDeviceService(AdbCommandRunner adb,
                                        FeaturePhoneProfileService profiles,
                                        AndroidDeviceRepository deviceRepository) {
        this.adb = adb;
        this.profiles = profiles;
        this.deviceRepository = deviceRepository;
    }

    /**
     * For a device that is not authorized or whose state could not be read, matchState is UNKNOWN
     * and the profile-derived fields are null.
     */
    public record AdbDeviceView(String serial, String adbState, String matchState,
                                List<String> modelProfileIds, List<String> candidateStrings,
                                String manufacturer, String modelName, String chipsetFamily,
                                String platformOs, String compatibilityStatus, String validationStatus,
                                String explanation) {}

    /**
     * One row of the compatibility matrix: a method key, its display label, an availability state
     * and an explanatory note.
     */
    public record MethodAvailability(String method, String label, String state, String notes) {}

    /** All devices currently visible over ADB (any state). Never throws. */
    public List<AdbDeviceView> listDevices() {
        // Any exception from the listing command, not only IOException, yields an empty list.
        String output;
        try {
            output = adb.executeForRead("devices -l");
        } catch (Exception e) {
            log.warn("ADB device listing unavailable: {}", e.getMessage());
            return List.of();
        }
        List<AdbDeviceView> devices = new ArrayList<>();
        // Each listed serial triggers a full describeDevice call, so listing N devices costs N
        // state queries and N getprop reads.
        for (Map.Entry<String, String> entry : parseDevicesList(output).entrySet()) {
            devices.add(describeDevice(entry.getKey()));
        }
        return List.copyOf(devices);
    }

    /**
     * Reads one device's identity live. Unauthorized devices are reported as
     * UNKNOWN with the raw ADB state — the tool never tries to bypass the
     * authorization prompt.
     */
    public AdbDeviceView describeDevice(String serial) {
        String state;
        try {
            // A failure to read the state short-circuits to a view whose ADB state is the literal
            // "unknown"; getprop is not attempted.
            state = adb.getState(serial);
        } catch (Exception e) {
            log.warn("ADB state unavailable for {}: {}", serial, e.getMessage());
            return unknownView(serial, "ADB state unavailable: " + e.getMessage());
        }

        // A failed getprop gives an empty map, which matchFromProps turns into UNKNOWN rather than
        // an error.
        Map<String, String> props = readPropsQuietly(serial);
        return viewFor(serial, state, props);
    }

    /**
     * Compatibility matrix — which acquisition methods are reachable for this
     * device, and an honest state for each. Unsupported/unknown states come with
     * an explanation rather than being silently enabled.
     */
    public List<MethodAvailability> methodMatrix(AdbDeviceView device) {
        String adbState;
        String adbNote;
        // A null match state is mapped to UNKNOWN before the switch, since switching on a null
        // String would throw.
        switch (device.matchState() == null ? STATE_UNKNOWN : device.matchState()) {
            case STATE_MATCHED -> {
                // Only MATCHED makes the ADB logical method SUPPORTED; AMBIGUOUS and any other
                // value leave it UNKNOWN, each with its own note.
                adbState = "SUPPORTED";
                adbNote = "Device-info capture (getprop snapshot) over authorized ADB. "
                        + "No app data, no same-model guarantees without the catalog profile.";
            }
            case STATE_AMBIGUOUS -> {
                adbState = "UNKNOWN";
                adbNote = "Model ambiguous — confirm the exact model on the device body "
                        + "and the profile list before any acquisition decision.";
            }
            default -> {
                adbState = "UNKNOWN";
                adbNote = "Model not confirmed against the compatibility catalog; acquisition "
                        + "stays unavailable until the device is identified in the catalog.";
            }
        }
        // Six rows in fixed order; only the first depends on the device, and the rest carry
        // constant states.
        List<MethodAvailability> matrix = new ArrayList<>();
        matrix.add(new MethodAvailability("FEATURE_PHONE_ADB_LOGICAL",
                FeaturePhoneMethod.labelOf("FEATURE_PHONE_ADB_LOGICAL"),
                adbState, adbNote));
        matrix.add(new MethodAvailability("IMPORT_FILE", "Import examiner-provided file",
                "SUPPORTED", "Captures nothing from the device; the examiner supplies the source artefact."));
        matrix.add(new MethodAvailability("IMPORT_DIRECTORY", "Import examiner-provided folder",
                "SUPPORTED", "Existing import engine, unchanged by feature-phone support."));
        matrix.add(new MethodAvailability("IMPORT_FORENSIC_IMAGE", "Import existing forensic image/export",
                "SUPPORTED", "Existing import engine, unchanged by feature-phone support."));
        matrix.add(new MethodAvailability("FEATURE_PHONE_SIM_READER",
                FeaturePhoneMethod.labelOf("FEATURE_PHONE_SIM_READER"),
                "NOT_IMPLEMENTED", "Planned phase; requires an external smartcard reader."));
        matrix.add(new MethodAvailability("FEATURE_PHONE_PHYSICAL",
                FeaturePhoneMethod.labelOf("FEATURE_PHONE_PHYSICAL"),
                "UNSUPPORTED", "Policy: no boot-port, exploit or flashing workflows in this tool."));
        return List.copyOf(matrix);
    }

    /**
     * Registers the device as an {@link AndroidDevice} row. Only authorized,
     * profile-matched devices may be registered; anything else is refused.
     */
    public AndroidDevice ensureRegistered(String serial) throws IOException, InterruptedException {
        AdbDeviceView view = describeDevice(serial);
        // The authorization check comes first, so an unauthorized device reports its ADB state
        // rather than its match state.
        if (!"device".equalsIgnoreCase(view.adbState())) {
            throw new IOException("Device state is '" + view.adbState()
                    + "' — an authorized ADB connection is required. The tool never bypasses.");
        }
        if (!STATE_MATCHED.equals(view.matchState())) {
            throw new IOException("Device not confirmed as a supported feature phone ("
                    + view.matchState() + "): " + view.explanation());
        }
        // The properties are read again, and this read throws; the profile below is matched from
        // this fresh dump, not from the one describeDevice used.
        Map<String, String> props = readProps(serial);
        // An existing row for the serial is updated in place; otherwise a new one is built with
        // only the serial set before the fields below.
        AndroidDevice row = deviceRepository.findBySerialNumber(serial)
                .orElseGet(() -> AndroidDevice.builder().serialNumber(serial).build());
        FeaturePhoneProfile profile = matchFromProps(serial, props).profile();
        row.setManufacturer(profile.manufacturer());
        row.setModel(profile.modelName());
        row.setDeviceName("Feature phone - catalog model " + profile.modelName());
        // Both the product name and the codename are filled from ro.product.device.
        row.setProductName(props.get("ro.product.device"));
        row.setCodename(props.get("ro.product.device"));
        row.setAndroidVersion(props.get("ro.build.version.release"));
        row.setBuildId(props.get("ro.build.id"));
        row.setBuildFingerprint(props.get("ro.build.fingerprint"));
        row.setSecurityPatch(props.get("ro.build.version.security_patch"));
        row.setCpuAbi(props.get("ro.product.cpu.abi"));
        row.setAdbState("device");
        row.setDeviceState("FEATURE_PHONE_REGISTERED");
        // LocalDateTime.now uses the system default time zone, not UTC.
        row.setLastDetectedAt(LocalDateTime.now());
        return deviceRepository.save(row);
    }

    // ---- parsing ----

    /** Parses `adb devices -l` into serial → state. */
    Map<String, String> parseDevicesList(String output) {
        // Produces a serial-to-state map in listing order; a serial seen twice keeps its last
        // state.
        Map<String, String> devices = new LinkedHashMap<>();
        if (output == null) {
            return devices;
        }
        for (String line : output.split("\r?\n")) {
            String trimmed = line.trim();
            // Skips blank lines, the "List ..." header, daemon lines starting with "* " and any
            // line without a space, so a bare serial with no state is ignored.
            if (trimmed.isEmpty() || trimmed.startsWith("List ") || trimmed.startsWith("* ")
                    || !trimmed.contains(" ") || trimmed.startsWith("\t")) {
                continue;
            }
            String[] columns = trimmed.split("\\s+");
            // The first column must consist of word characters, dots, colons or hyphens, so
            // "emulator-5554 device product:x" maps "emulator-5554" to "device".
            if (columns.length < 2 || !columns[0].matches("[\\w.:-]+")) {
                continue;
            }
            devices.put(columns[0], columns[1]);
        }
        return devices;
    }

    /** Reads the full getprop dump of an (authorized) device. Throws on failure. */
    public Map<String, String> readProps(String serial) throws IOException, InterruptedException {
        // Throws only when the command reports failure and stdout is blank; a failed command that
        // still produced output is parsed normally.
        AdbCommandRunner.AdbShellResult result = adb.shellRaw(serial, "getprop", 0L);
        if (!result.success() && result.stdout().isBlank()) {
            throw new IOException("getprop failed on " + serial + ": "
                    + (result.stderr().isBlank() ? "no output" : result.stderr().trim()));
        }
        return parseProps(result.stdout());
    }

    /**
     * Any exception yields an empty map, which downstream matching treats as "no property could be
     * read".
     */
    private Map<String, String> readPropsQuietly(String serial) {
        try {
            return readProps(serial);
        } catch (Exception e) {
            log.warn("getprop unavailable for {}: {}", serial, e.getMessage());
            return Map.of();
        }
    }

    /** Parses `[key]: [value]` lines. */
    Map<String, String> parseProps(String output) {
        // Lines are trimmed, and any line not shaped "[key]: [value]" is skipped, so continuation
        // lines of multi-line values are dropped; a repeated key keeps its last value.
        Map<String, String> props = new LinkedHashMap<>();
        if (output == null) {
            return props;
        }
        for (String line : output.split("\r?\n")) {
            String trimmed = line.trim();
            int separator = trimmed.indexOf("]: [");
            if (separator < 1 || !trimmed.startsWith("[")) {
                continue;
            }
            String key = trimmed.substring(1, separator);
            // The value runs from after the separator to one character before the end, dropping
            // the closing bracket; e.g. "[ro.product.model]: [ABC]" has its separator at 17,
            // giving key "ro.product.model" and value "ABC".
            String value = trimmed.substring(separator + "]: [".length(), trimmed.length() - 1);
            props.put(key, value);
        }
        return props;
    }

    private AdbDeviceView viewFor(String serial, String adbState, Map<String, String> props) {
        // Matching runs even for an unauthorized device, so its candidate strings are still
        // reported while the match state is forced to UNKNOWN below.
        ProfileMatch match = matchFromProps(serial, props);
        if (!"device".equalsIgnoreCase(adbState)) {
            return new AdbDeviceView(serial, adbState, STATE_UNKNOWN, List.of(), match.candidates(),
                    null, null, null, null, null, null,
                    "Device state is '" + adbState
                            + "' - identification requires an authorized ADB connection. "
                            + "The tool never bypasses the prompt.");
        }
        return new AdbDeviceView(serial, adbState, match.matchState(), match.profileIds(),
                match.candidates(),
                match.profile() == null ? null : match.profile().manufacturer(),
                match.profile() == null ? null : match.profile().modelName(),
                match.profile() == null ? props.get("ro.board.platform") : match.profile().chipsetFamily(),
                match.profile() == null ? null : match.profile().platformOs(),
                match.profile() == null ? null : match.profile().compatibilityStatus(),
                match.profile() == null ? null : match.profile().validationStatus(),
                match.explanation());
    }

    /**
     * Used only when the ADB state itself could not be read, so both the profile IDs and the
     * candidate lists are empty.
     */
    private AdbDeviceView unknownView(String serial, String explanation) {
        return new AdbDeviceView(serial, "unknown", STATE_UNKNOWN, List.of(), List.of(),
                null, null, null, null, null, null, explanation);
    }

    /** Catalog match decision for a property dump. */
    ProfileMatch matchFromProps(String serial, Map<String, String> props) {
        // Candidates follow MODEL_PROP_KEYS order and drop blanks and repeats; e.g. model "A1",
        // name "a1_eu", device "A1" give ["A1", "a1_eu"].
        List<String> candidates = new ArrayList<>();
        for (String key : MODEL_PROP_KEYS) {
            String value = props.get(key);
            if (value != null && !value.isBlank() && !candidates.contains(value)) {
                candidates.add(value);
            }
        }
        if (candidates.isEmpty()) {
            return new ProfileMatch(STATE_UNKNOWN, List.of(), candidates, null,
                    "No device property could be read for identification; the device is reported as unconfirmed, never guessed.");
        }

        List<FeaturePhoneProfile> matches = new ArrayList<>();
        for (String candidate : candidates) {
            // Profiles from all candidates are pooled and de-duplicated with equals, so two
            // candidates that point at one profile still count as a single match.
            for (FeaturePhoneProfile profile : profiles.byModelNumber(candidate)) {
                if (!matches.contains(profile)) {
                    matches.add(profile);
                }
            }
        }
        if (matches.isEmpty()) {
            return new ProfileMatch(STATE_UNKNOWN, List.of(), candidates, null,
                    "Device reports model '" + candidates.get(0)
                            + "' but no catalog profile confirms this model. Treat the device as unsupported/unverified.");
        }
        // Two or more distinct profiles give AMBIGUOUS with every profile ID listed but no profile
        // chosen.
        if (matches.size() > 1) {
            return new ProfileMatch(STATE_AMBIGUOUS, matches.stream().map(FeaturePhoneProfile::profileId).toList(),
                    candidates, null,
                    "Several catalog profiles share the reported model string ("
                            + String.join(", ", matches.stream()
                            .map(p -> p.manufacturer() + " " + p.modelName()).toList())
                            + "). Confirm the exact model before any acquisition decision.");
        }
        // Exactly one profile remains here, the only case in which the match carries a non-null
        // profile.
        FeaturePhoneProfile profile = matches.get(0);
        return new ProfileMatch(STATE_MATCHED, List.of(profile.profileId()), candidates, profile,
                "Device properties match catalog profile " + profile.profileId()
                        + " (" + profile.manufacturer() + " " + profile.modelName() + "); "
                        + "compatibility " + profile.compatibilityStatus()
                        + ", validation " + profile.validationStatus() + ".");
    }

    /**
     * profile is non-null only for MATCHED; the callers that dereference it either check for null
     * or run after a MATCHED check.
     */
    record ProfileMatch(String matchState, List<String> profileIds, List<String> candidates,
                        FeaturePhoneProfile profile, String explanation) {}

    /** Looks up the registered row for a serial. */
    public Optional<AndroidDevice> registeredRow(String serial) {
        return deviceRepository.findBySerialNumber(serial);
    }

    /** Chipset family hint from {@code ro.board.platform}, or null when the platform is not recognised. */
    public String chipsetFamilyHint(Map<String, String> props) {
        // A missing or blank platform yields null, the same result as an unrecognised one.
        String platform = props.get("ro.board.platform");
        if (platform == null || platform.isBlank()) {
            return null;
        }
        String lower = platform.toLowerCase(Locale.ROOT);
        // Checks run in order and the first hit wins, e.g. "mt6761" gives MTK, "sp9820e" gives
        // UNISOC_SPD and "msm8909" gives QUALCOMM; matching ignores case via Locale.ROOT.
        if (lower.startsWith("mt") || lower.startsWith("mediatek")) {
            return "MTK";
        }
        if (lower.startsWith("sp") || lower.contains("spreadtrum")) {
            return "UNISOC_SPD";
        }
        if (lower.contains("qcom") || lower.startsWith("msm") || lower.startsWith("sdm")) {
            return "QUALCOMM";
        }
        return null;
    }
}
