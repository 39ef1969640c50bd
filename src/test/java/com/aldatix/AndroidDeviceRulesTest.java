/*
 * Plain unit tests without a Spring context for three parts of the Android work. They cover
 * parsing of raw adb text by AdbOutputParser and building device metadata from a property map that
 * is handed in. They also cover AcquisitionScopeService, which fills per-method default roots and
 * flags, normalises and de-duplicates paths and package names, refuses illegal ones, and formats a
 * one-line source summary.
 */
package com.aldatix;

import com.aldatix.dto.AcquisitionScopeDto;
import com.aldatix.service.AcquisitionScopeService;
import com.aldatix.service.AdbOutputParser;
import com.aldatix.service.DeviceMetadataCollector;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The rules J17 and J21 rest on: adb output parsing, device metadata and the acquisition scope rules. */
class AndroidDeviceRulesTest {

    /**
     * Built by hand with a plain ObjectMapper, so these tests need neither the database nor adb.
     */
    final AcquisitionScopeService scopes = new AcquisitionScopeService(new ObjectMapper());

    @Test
    void devicesListSkipsHeaderAndDaemonNoiseAndSplitsProperties() {
        // The input mixes CRLF and LF endings, a daemon start line, the header, a serial with no
        // state ("LONELY") and a blank line. Only the two lines with a state are kept, in input
        // order. The state goes under "state" and each key:value token becomes its own entry.
        Map<String, Map<String, String>> devices = AdbOutputParser.parseDevicesList(
                "* daemon started successfully\r\nList of devices attached\r\n"
                        + "R58M12ABCDE            device usb:1-1 product:beyond1lteeea model:SM-G973F transport_id:1\r\n"
                        + "ZX1        unauthorized usb:1-2 transport_id:2\n"
                        + "LONELY\n\n");
        assertThat(devices.keySet()).containsExactly("R58M12ABCDE", "ZX1");
        assertThat(devices.get("R58M12ABCDE")).containsEntry("state", "device")
                .containsEntry("usb", "1-1").containsEntry("model", "SM-G973F");
        assertThat(devices.get("ZX1")).containsEntry("state", "unauthorized").doesNotContainKey("model");
        // null input gives an empty map, not an exception.
        assertThat(AdbOutputParser.parseDevicesList(null)).isEmpty();
    }

    @Test
    void getpropTreatsEmptyAndNullAsUnset() {
        // The trailing CRLF is trimmed. A blank answer and the literal text "null" both mean the
        // property is unset.
        assertThat(AdbOutputParser.parseGetProp("SM-G973F\r\n")).isEqualTo("SM-G973F");
        assertThat(AdbOutputParser.parseGetProp("\n")).isNull();
        assertThat(AdbOutputParser.parseGetProp("null")).isNull();
    }

    @Test
    void metadataFromAFetchedMapNamesTheDeviceAsALiveRead() {
        // The collector gets null for its constructor argument and works from the given map alone.
        // deviceName comes from ro.product.name, productName from ro.product.product.name and
        // codename from ro.product.device.
        DeviceMetadataCollector.DeviceMetadata metadata = new DeviceMetadataCollector(null).collect("R58M12ABCDE",
                Map.of("ro.product.name", "beyond1lteeea", "ro.product.product.name", "beyond1ltexx",
                        "ro.product.device", "beyond1"), "ADB_USB");
        assertThat(metadata.deviceName()).isEqualTo("beyond1lteeea");
        assertThat(metadata.productName()).isEqualTo("beyond1ltexx");
        assertThat(metadata.codename()).isEqualTo("beyond1");
    }

    @Test
    void scopeFillsDefaultsPerMethod() {
        // The method code is matched regardless of case. A null scope gets the method's defaults:
        // root /sdcard, SMS captured, APKs not.
        AcquisitionScopeDto logical = scopes.validateAndNormalize("adb_logical_acquisition", null);
        assertThat(logical.getRoots()).containsExactly("/sdcard");
        assertThat(logical.isCaptureSms()).isTrue();
        assertThat(logical.isCaptureApks()).isFalse();

        // The full filesystem defaults add system roots such as /system and /apex but never /proc.
        // The SMS capture the caller asked for is switched off for this method.
        AcquisitionScopeDto full = scopes.validateAndNormalize("ADB_FULL_FILESYSTEM_ACQUISITION",
                AcquisitionScopeDto.builder().captureSms(true).build());
        assertThat(full.getRoots()).contains("/sdcard", "/system", "/apex").doesNotContain("/proc");
        assertThat(full.isCaptureSms()).isFalse();

        // IMPORT_FILE has no device scope, so the service throws IllegalArgumentException instead
        // of returning defaults.
        assertThatThrownBy(() -> scopes.validateAndNormalize("IMPORT_FILE", null))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void scopeNormalizesPathsAndKeepsOrder() {
        // Entries are trimmed, double slashes collapsed, trailing slashes dropped and blank
        // entries removed. " /sdcard//DCIM/ " and "/sdcard/DCIM" thus become one root, kept once
        // at its first position, and the repeated package collapses the same way.
        AcquisitionScopeDto scope = scopes.validateAndNormalize("ADB_FILESYSTEM_ACQUISITION",
                AcquisitionScopeDto.builder()
                        .roots(List.of(" /sdcard//DCIM/ ", "/data/local/tmp", "/sdcard/DCIM", ""))
                        .excludes(List.of("/sdcard/DCIM/.thumbnails/"))
                        .selectedAppPackages(List.of("org.example.securechat", "org.example.securechat"))
                        .build());
        assertThat(scope.getRoots()).containsExactly("/sdcard/DCIM", "/data/local/tmp");
        assertThat(scope.getExcludes()).containsExactly("/sdcard/DCIM/.thumbnails");
        assertThat(scope.getSelectedAppPackages()).containsExactly("org.example.securechat");
    }

    @Test
    void scopeRefusesIllegalPathsAndPackages() {
        // Kernel pseudo filesystems, a relative path and a path with a ".." step are each refused.
        // The as(bad) label names the path that failed.
        for (String bad : List.of("/proc", "/sys/kernel", "sdcard", "/sdcard/../data")) {
            assertThatThrownBy(() -> scopes.validateAndNormalize("ADB_FILESYSTEM_ACQUISITION",
                    AcquisitionScopeDto.builder().roots(List.of(bad)).build()))
                    .as(bad).isInstanceOf(IllegalArgumentException.class);
        }
        // A package name starting with a digit is refused.
        assertThatThrownBy(() -> scopes.validateAndNormalize("ADB_LOGICAL_ACQUISITION",
                AcquisitionScopeDto.builder().selectedAppPackages(List.of("1bad")).build()))
                .isInstanceOf(IllegalArgumentException.class);
        assertThat(scopes.sourceSummary("S1", AcquisitionScopeDto.builder()
                .roots(List.of("/sdcard", "/system")).selectedAppPackages(List.of("a.b")).build()))
                .isEqualTo("adb://S1 (roots: /sdcard, /system) (apps: 1 selected)");
    }
}
