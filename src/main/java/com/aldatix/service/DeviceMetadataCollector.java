/*
 * Builds a DeviceMetadata snapshot for one Android device, either by running adb shell commands
 * through AdbCommandRunner or by reading a map of values that were already fetched. In the adb
 * path, getprop, dumpsys battery and df each store their output in a shared raw map under a
 * prefixed key, and each record carries an unmodifiable copy of that map. Properties, battery and
 * storage are read only when the adb state is "device"; otherwise only the model from the devices
 * listing is kept. A failed command is logged at debug level and leaves its value null instead of
 * aborting collection.
 */
package com.aldatix.service;

import com.aldatix.engine.AdbCommandRunner;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DeviceMetadataCollector {

    private static final Logger logger = LoggerFactory.getLogger(DeviceMetadataCollector.class);

    /**
     * Finds a "level: N" line anywhere in dumpsys battery output; MULTILINE makes ^ and $ anchor
     * at each line. Only digits are captured, so a signed value never matches.
     */
    private static final Pattern BATTERY_LEVEL =
            Pattern.compile("^\\s*level:\\s*(\\d+)\\s*$", Pattern.MULTILINE);
    /**
     * Matches one df row: a filesystem, three numeric columns (group 2 is size, group 3 is used,
     * group 4 is available), a skipped percentage column, and the mount point in group 5. A header
     * row fails because its columns are not digits. For example "/dev/block/dm-5 1000 400 600 40%
     * /data" gives 1000 and 600.
     */
    private static final Pattern DF_LINE =
            Pattern.compile("^(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+\\S+\\s+(\\S+)\\s*$", Pattern.MULTILINE);

    private final AdbCommandRunner runner;

    public DeviceMetadataCollector(AdbCommandRunner runner) {
        this.runner = runner;
    }

    /**
     * Null fields mean the value was not read or could not be parsed. The raw map links source
     * keys such as "getprop:ro.build.id" to the text that was read, in the order it was read.
     */
    public record DeviceMetadata(
            String serialNumber,
            String adbState,
            String manufacturer,
            String model,
            String deviceName,
            String productName,
            String codename,
            String androidVersion,
            String sdkVersion,
            String buildId,
            String buildFingerprint,
            String securityPatch,
            String cpuAbi,
            String adbVersion,
            Integer batteryLevelPercent,
            Long storageTotalBytes,
            Long storageAvailableBytes,
            OffsetDateTime collectedAtUtc,
            Map<String, String> raw,
            String usbDebuggingState,
            String interfaceKey
    ) {
    }

    public DeviceMetadata collect(String serialNumber, String adbState, Map<String, String> devicesListProps, String adbVersion, String interfaceKey) {
        Map<String, String> raw = new LinkedHashMap<>();

        // The comparison ignores case, and a null adbState counts as not authorized. Any other
        // state, such as unauthorized or offline, gets a record built only from the devices -l
        // properties, and no shell command runs.
        boolean authorized = "device".equalsIgnoreCase(adbState);

        String manufacturer = authorized ? getprop(serialNumber, "ro.product.manufacturer", raw) : null;
        // In the unauthorized case devicesListProps is dereferenced, so it must be non-null there.
        String model = authorized
                ? getprop(serialNumber, "ro.product.model", raw)
                : devicesListProps.get("model");
        // The listing value is stored under its own key so it stays distinct from a getprop
        // reading of the model.
        if (!authorized && model != null) {
            raw.put("devices-l:model", model);
        }

        // These four reads only fill the raw map; their results are not assigned to any record
        // field.
        if (authorized) {
            getprop(serialNumber, "ro.soc.manufacturer", raw);
            getprop(serialNumber, "ro.soc.model", raw);
            getprop(serialNumber, "ro.board.platform", raw);
            getprop(serialNumber, "ro.hardware", raw);
        }

        String deviceName = authorized ? getprop(serialNumber, "ro.product.name", raw) : null;
        String productName = authorized ? getprop(serialNumber, "ro.product.product.name", raw) : null;
        String codename = authorized ? getprop(serialNumber, "ro.product.device", raw) : null;
        String androidVersion = authorized ? getprop(serialNumber, "ro.build.version.release", raw) : null;
        String sdkVersion = authorized ? getprop(serialNumber, "ro.build.version.sdk", raw) : null;
        String buildId = authorized ? getprop(serialNumber, "ro.build.id", raw) : null;
        String buildFingerprint = authorized ? getprop(serialNumber, "ro.build.fingerprint", raw) : null;
        String securityPatch = authorized ? getprop(serialNumber, "ro.build.version.security_patch", raw) : null;
        String cpuAbi = authorized ? getprop(serialNumber, "ro.product.cpu.abi", raw) : null;
        // If the battery command fails or no level line matches, batteryLevelPercent stays null
        // while the rest of the record is still filled.
        Integer batteryLevel = authorized ? readBattery(serialNumber, raw) : null;

        // Raw is copied here and again after readStorage, so the returned record also holds the
        // df outputs.
        DeviceMetadata partial = new DeviceMetadata(
                serialNumber, adbState,
                authorized ? manufacturer : null,
                model,
                authorized ? deviceName : null,
                authorized ? productName : null,
                authorized ? codename : null,
                authorized ? androidVersion : null,
                authorized ? sdkVersion : null,
                authorized ? buildId : null,
                authorized ? buildFingerprint : null,
                authorized ? securityPatch : null,
                authorized ? cpuAbi : null,
                adbVersion,
                batteryLevel,
                null, null,
                HashChainService.utcNow(),
                Collections.unmodifiableMap(new LinkedHashMap<>(raw)),
                authorized ? "ENABLED" : "UNKNOWN",
                interfaceKey
        );

        // Unauthorized devices return here with null storage fields and usbDebuggingState
        // "UNKNOWN"; df never runs for them.
        if (!authorized) {
            return partial;
        }

        // storage[0] is the total and storage[1] the available bytes, both from the same df row.
        // The timestamp is kept from the partial record, so it reflects the time before df ran.
        long[] storage = readStorage(serialNumber, raw);
        return new DeviceMetadata(
                partial.serialNumber(),
                partial.adbState(),
                partial.manufacturer(),
                partial.model(),
                partial.deviceName(),
                partial.productName(),
                partial.codename(),
                partial.androidVersion(),
                partial.sdkVersion(),
                partial.buildId(),
                partial.buildFingerprint(),
                partial.securityPatch(),
                partial.cpuAbi(),
                partial.adbVersion(),
                partial.batteryLevelPercent(),
                storage == null ? null : storage[0],
                storage == null ? null : storage[1],
                partial.collectedAtUtc(),
                Collections.unmodifiableMap(new LinkedHashMap<>(raw)),
                partial.usbDebuggingState(),
                interfaceKey
        );
    }

    /**
     * Collect metadata from an already fetched property map.
     * Each value read is also recorded in the {@code raw} map.
     */
    public DeviceMetadata collect(String serialNumber, Map<String, Object> metadataMap, String interfaceKey) {
        // Every lookup writes its raw key even when the value is absent, so raw always ends with
        // the same 17 keys, holding null where nothing usable was found.
        Map<String, String> raw = new LinkedHashMap<>();

        String manufacturer = getString(metadataMap, "ro.product.manufacturer", raw, "getprop:ro.product.manufacturer");
        String model = getString(metadataMap, "ro.product.model", raw, "getprop:ro.product.model");
        String deviceName = getString(metadataMap, "ro.product.name", raw, "getprop:ro.product.name");
        String productName = getString(metadataMap, "ro.product.product.name", raw, "getprop:ro.product.product.name");
        String codename = getString(metadataMap, "ro.product.device", raw, "getprop:ro.product.device");
        String androidVersion = getString(metadataMap, "ro.build.version.release", raw, "getprop:ro.build.version.release");
        String sdkVersion = getString(metadataMap, "ro.build.version.sdk", raw, "getprop:ro.build.version.sdk");
        String buildId = getString(metadataMap, "ro.build.id", raw, "getprop:ro.build.id");
        String buildFingerprint = getString(metadataMap, "ro.build.fingerprint", raw, "getprop:ro.build.fingerprint");
        String securityPatch = getString(metadataMap, "ro.build.version.security_patch", raw, "getprop:ro.build.version.security_patch");
        String cpuAbi = getString(metadataMap, "ro.product.cpu.abi", raw, "getprop:ro.product.cpu.abi");
        String adbVersion = getString(metadataMap, "adbVersion", raw, "adb:version");

        // Keys must match exactly, and their styles differ: battery uses "battery_level_percent"
        // while storage uses camelCase "storageTotalBytes".
        Integer batteryLevel = getInteger(metadataMap, "battery_level_percent", raw, "battery:level");
        Long storageTotal = getLong(metadataMap, "storageTotalBytes", raw, "storage:total");
        Long storageAvailable = getLong(metadataMap, "storageAvailableBytes", raw, "storage:available");
        String adbState = getString(metadataMap, "adbState", raw, "interface:adbState");
        String usbDebuggingState = getString(metadataMap, "usbDebuggingState", raw, "interface:usbDebuggingState");

        // The defaults differ in case: a missing adbState becomes lowercase "unknown", while a
        // missing usbDebuggingState becomes "UNKNOWN".
        return new DeviceMetadata(
                serialNumber,
                adbState != null ? adbState : "unknown",
                manufacturer,
                model,
                deviceName,
                productName,
                codename,
                androidVersion,
                sdkVersion,
                buildId,
                buildFingerprint,
                securityPatch,
                cpuAbi,
                adbVersion,
                batteryLevel,
                storageTotal,
                storageAvailable,
                HashChainService.utcNow(),
                Collections.unmodifiableMap(new LinkedHashMap<>(raw)),
                usbDebuggingState != null ? usbDebuggingState : "UNKNOWN",
                interfaceKey
        );
    }

    /**
     * Any non-null value is turned into text with toString, so a numeric entry such as 34 comes
     * back as "34".
     */
    private String getString(Map<String, Object> map, String key, Map<String, String> raw, String rawKey) {
        Object value = map.get(key);
        String str = value != null ? value.toString() : null;
        raw.put(rawKey, str);
        return str;
    }

    /**
     * A Number is cut down with intValue, so 87.9 becomes 87. A String must be plain integer text:
     * "87" parses, but " 87" or "87%" give null. Any other type also gives null. Raw keeps the
     * original text only when a value is returned.
     */
    private Integer getInteger(Map<String, Object> map, String key, Map<String, String> raw, String rawKey) {
        Object value = map.get(key);
        if (value instanceof Number) {
            raw.put(rawKey, value.toString());
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                int parsed = Integer.parseInt((String) value);
                raw.put(rawKey, value.toString());
                return parsed;
            } catch (NumberFormatException e) {
                raw.put(rawKey, null);
                return null;
            }
        }
        raw.put(rawKey, null);
        return null;
    }

    /**
     * This works like getInteger but uses longValue, so a Double of 1.5E9 becomes 1500000000.
     */
    private Long getLong(Map<String, Object> map, String key, Map<String, String> raw, String rawKey) {
        Object value = map.get(key);
        if (value instanceof Number) {
            raw.put(rawKey, value.toString());
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                long parsed = Long.parseLong((String) value);
                raw.put(rawKey, value.toString());
                return parsed;
            } catch (NumberFormatException e) {
                raw.put(rawKey, null);
                return null;
            }
        }
        raw.put(rawKey, null);
        return null;
    }

    /**
     * The whole adb argument string is built as "-s SERIAL shell getprop KEY". Any exception from
     * running or parsing is caught, so the caller gets null and raw records null under
     * "getprop:KEY".
     */
    private String getprop(String serial, String key, Map<String, String> raw) {
        try {
            String value = AdbOutputParser.parseGetProp(
                    runner.executeForRead("-s " + serial + " shell getprop " + key));
            raw.put("getprop:" + key, value);
            return value;
        } catch (Exception e) {
            logger.debug("getprop {} unavailable on {}: {}", key, serial, e.getMessage());
            raw.put("getprop:" + key, null);
            return null;
        }
    }

    /**
     * Raw stores the trimmed output, but the level is parsed from the untrimmed text; a null
     * output reaches parseBatteryLevel, which returns null.
     */
    private Integer readBattery(String serial, Map<String, String> raw) {
        try {
            String out = runner.executeForRead("-s " + serial + " shell dumpsys battery");
            raw.put("dumpsys:battery", out == null ? null : out.trim());
            return parseBatteryLevel(out);
        } catch (Exception e) {
            logger.debug("dumpsys battery unavailable on {}: {}", serial, e.getMessage());
            raw.put("dumpsys:battery", null);
            return null;
        }
    }

    /**
     * Tries /data first, then /sdcard. A row whose mount point equals the requested path is
     * preferred; otherwise the first parsed row is used. The next target is tried only if a df
     * fails or yields no rows, and null is returned when neither yields a row.
     */
    private long[] readStorage(String serial, Map<String, String> raw) {
        for (String target : new String[]{"/data", "/sdcard"}) {
            try {
                String out = runner.executeForRead("-s " + serial + " shell df " + target);
                raw.put("df:" + target, out == null ? null : out.trim());
                Map<String, long[]> entries = parseDf(out);
                long[] entry = entries.get(target);
                if (entry != null) {
                    return entry;
                }
                // This covers a df that reports its row under a mount point other than the
                // requested path.
                if (!entries.isEmpty()) {
                    return entries.values().iterator().next();
                }
            } catch (Exception e) {
                logger.debug("df {} unavailable on {}: {}", target, serial, e.getMessage());
                raw.put("df:" + target, null);
            }
        }
        return null;
    }

    /**
     * Only the first matching line counts. A level outside 0–100 gives null, so "level: 87" gives
     * 87 while "level: 150" gives null. A digit run too long for int is caught and also gives
     * null.
     */
    static Integer parseBatteryLevel(String dumpsysBatteryOutput) {
        if (dumpsysBatteryOutput == null) {
            return null;
        }
        Matcher matcher = BATTERY_LEVEL.matcher(dumpsysBatteryOutput);
        if (!matcher.find()) {
            return null;
        }
        try {
            int level = Integer.parseInt(matcher.group(1));
            return level >= 0 && level <= 100 ? level : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns an insertion-ordered map keyed by lowercased mount point; a later row with the same
     * mount point overwrites an earlier one. The block counts are multiplied by 1024, so a size of
     * 1000 becomes 1024000 bytes. A row whose numbers do not fit in a long is skipped.
     */
    static Map<String, long[]> parseDf(String dfOutput) {
        Map<String, long[]> entries = new LinkedHashMap<>();
        if (dfOutput == null) {
            return entries;
        }
        Matcher matcher = DF_LINE.matcher(dfOutput);
        while (matcher.find()) {
            try {
                long total = Long.parseLong(matcher.group(2)) * 1024L;
                long available = Long.parseLong(matcher.group(4)) * 1024L;
                entries.put(matcher.group(5).toLowerCase(Locale.ROOT), new long[]{total, available});
            } catch (NumberFormatException e) {
                logger.debug("Skipping unparsable df line: {}", matcher.group(0));
            }
        }
        return entries;
    }
}
