/*
 * Builds the installed-app list for one device from three ADB shell commands. The full package
 * listing is required and becomes the insertion-ordered result map. The third-party listing then
 * flags user-installed entries, and dumpsys output fills in version names and codes; if either of
 * these two steps fails, the result is marked incomplete instead of the call failing. complete is
 * true only when both succeed, and the note names whichever is missing.
 */
package com.aldatix.service;

import com.aldatix.dto.DeviceAppDto;
import com.aldatix.engine.AdbCommandRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Read-only installed-application inventory over ADB ({@code pm list packages}).
 * Strictly observational: it runs listing commands over the
 * {@link AdbCommandRunner#shellRaw} path and issues no commands that change
 * the device.
 */
@Service
public class DeviceAppInventoryService {
    private static final Logger logger = LoggerFactory.getLogger(DeviceAppInventoryService.class);
    /**
     * dumpsys output covers every package in detail, hence 60 seconds against 30 for the listings.
     */
    private static final long LIST_TIMEOUT_MS = 30_000L;
    private static final long DUMPSYS_TIMEOUT_MS = 60_000L;

    /** {@code package:/data/app/.../base.apk=com.example.app} */
    private static final Pattern PACKAGE_LINE =
            Pattern.compile("^package:(?<apk>\\S+?)=(?<pkg>[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+)\\s*$");
    /** Bare {@code com.example.app} per line. */
    private static final Pattern BARE_PACKAGE_LINE =
            Pattern.compile("^(?<pkg>[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+)\\s*$");

    private final AdbCommandRunner adb;

    public DeviceAppInventoryService(AdbCommandRunner adb) {
        this.adb = adb;
    }

    public DeviceAppDto.AppsResponse listApps(String serial) throws Exception {
        // Only exit code -1 with empty stdout is fatal; any other result is parsed, so partial
        // output with a nonzero exit still yields apps.
        AdbCommandRunner.AdbShellResult all = adb.shellRaw(serial, "pm list packages -f", LIST_TIMEOUT_MS);
        if (all.exitCode() == -1 && all.stdout().isBlank()) {
            throw new IOException("Package listing unavailable: " + firstLine(all.stderr()));
        }
        Map<String, DeviceAppDto.AppInfo> apps = parsePackageList(all.stdout());

        // Classify third-party packages. If the -3 listing fails we cannot tell
        // system from third-party, so show everything as "system" and say so.
        boolean thirdPartyOk = true;
        try {
            AdbCommandRunner.AdbShellResult third =
                    adb.shellRaw(serial, "pm list packages -3 -f", LIST_TIMEOUT_MS);
            if (third.exitCode() != -1) {
                // Packages in the -3 listing that are absent from the full listing are ignored,
                // not added.
                for (String pkg : parsePackageNames(third.stdout())) {
                    DeviceAppDto.AppInfo info = apps.get(pkg);
                    if (info != null) info.setUserInstalled(true);
                }
            } else {
                thirdPartyOk = false;
            }
        } catch (Exception e) {
            // Opportunistic classification — the listing still stands.
            logger.debug("Third-party package classification failed for {}", serial, e);
            thirdPartyOk = false;
        }

        // Version enrichment via dumpsys (large; best-effort).
        boolean versionsOk = true;
        try {
            AdbCommandRunner.AdbShellResult dumpsys =
                    adb.shellRaw(serial, "dumpsys package", DUMPSYS_TIMEOUT_MS);
            // Blank output is treated like a failed run and marks versions as unavailable.
            if (dumpsys.exitCode() != -1 && !dumpsys.stdout().isBlank()) {
                enrichVersions(apps, dumpsys.stdout());
            } else {
                versionsOk = false;
            }
        } catch (Exception e) {
            logger.debug("Version enrichment failed for {}", serial, e);
            versionsOk = false;
        }

        boolean complete = thirdPartyOk && versionsOk;
        String note = complete
                ? "Read-only package-manager listing; versions from dumpsys."
                : "Read-only package-manager listing."
                        + (thirdPartyOk ? "" : " Third-party classification unavailable; all packages shown as system.")
                        + (versionsOk ? "" : " Version details unavailable.");

        return DeviceAppDto.AppsResponse.builder()
                .serial(serial)
                .apps(new ArrayList<>(apps.values()))
                .complete(complete)
                .note(note)
                .build();
    }

    /** Parses `pm list packages -f` output into package -> AppInfo (insertion-ordered). */
    static Map<String, DeviceAppDto.AppInfo> parsePackageList(String stdout) {
        Map<String, DeviceAppDto.AppInfo> apps = new LinkedHashMap<>();
        if (stdout == null) return apps;
        // Each line is trimmed, and lines that do not match PACKAGE_LINE are dropped. Because the
        // package part must reach the end of the line, the lazy apk group still extends to the
        // right '=', so "package:/data/app/a=b/base.apk=com.x.y" gives apk
        // "/data/app/a=b/base.apk" and package "com.x.y". A package name needs at least one dot,
        // so "android" alone is dropped, and a repeated package keeps its first entry.
        for (String raw : stdout.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            Matcher m = PACKAGE_LINE.matcher(line);
            if (m.matches()) {
                String pkg = m.group("pkg");
                apps.putIfAbsent(pkg, DeviceAppDto.AppInfo.builder()
                        .packageName(pkg)
                        .apkPath(m.group("apk"))
                        .userInstalled(false)
                        .build());
            }
        }
        return apps;
    }

    /** Parses a `pm list packages` listing (with or without -f) into a package set. */
    static Set<String> parsePackageNames(String stdout) {
        Set<String> names = new LinkedHashSet<>();
        if (stdout == null) return names;
        for (String raw : stdout.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            // For "package:" lines, the text after the last '=' is kept; the result must still
            // match BARE_PACKAGE_LINE, otherwise the line is dropped.
            if (line.startsWith("package:")) {
                int eq = line.lastIndexOf('=');
                line = eq >= 0 ? line.substring(eq + 1).trim() : line;
            }
            Matcher m = BARE_PACKAGE_LINE.matcher(line);
            if (m.matches()) names.add(m.group("pkg"));
        }
        return names;
    }

    /**
     * Fills versionName/versionCode from `dumpsys package` output, mapping each
     * {@code Package [x]} block to the packages we already inventoried.
     */
    static void enrichVersions(Map<String, DeviceAppDto.AppInfo> apps, String dumpsys) {
        if (apps == null || apps.isEmpty() || dumpsys == null || dumpsys.isBlank()) return;
        // Works as a small state machine: current is the package of the open block, and its
        // version fields are flushed to the map whenever the next "Package [" header starts and
        // once more after the last line.
        String current = null;
        String versionName = null;
        Long versionCode = null;
        for (String raw : dumpsys.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("Package [")) {
                flushVersion(apps, current, versionName, versionCode);
                int end = line.indexOf(']');
                // A header such as "Package [com.x.y] (abc):" gives current "com.x.y"; "Package
                // []", or a header with no ']', sets current to null, so that block's fields are
                // ignored.
                current = end > "Package [".length() ? line.substring("Package [".length(), end).trim() : null;
                versionName = null;
                versionCode = null;
            } else if (current != null) {
                if (line.startsWith("versionName=")) {
                    versionName = line.substring("versionName=".length()).trim();
                    if (versionName.isEmpty()) versionName = null;
                } else if (line.startsWith("versionCode=")) {
                    // A versionCode line carries more fields: "versionCode=34 minSdk=26
                    // targetSdk=34" keeps only "34", and a non-numeric token resets the code to
                    // null.
                    String code = line.substring("versionCode=".length()).trim().split("\\s+")[0];
                    try {
                        versionCode = Long.parseLong(code);
                    } catch (NumberFormatException ignored) {
                        versionCode = null;
                    }
                }
            }
        }
        flushVersion(apps, current, versionName, versionCode);
    }

    private static void flushVersion(Map<String, DeviceAppDto.AppInfo> apps,
                                     String pkg,
                                     String versionName,
                                     Long versionCode) {
        // Only packages already in the map are updated, and null values never overwrite a value
        // set earlier.
        if (pkg == null) return;
        DeviceAppDto.AppInfo info = apps.get(pkg);
        if (info == null) return;
        if (versionName != null) info.setVersionName(versionName);
        if (versionCode != null) info.setVersionCode(versionCode);
    }

    /**
     * Feeds the exception message: blank stderr gives "no device output", and longer lines are cut
     * to 300 characters.
     */
    private static String firstLine(String text) {
        if (text == null || text.isBlank()) return "no device output";
        String line = text.strip().split("\r?\n")[0].trim();
        return line.length() > 300 ? line.substring(0, 300) : line;
    }
}
