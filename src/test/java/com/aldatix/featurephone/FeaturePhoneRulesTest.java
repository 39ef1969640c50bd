/*
 * Tests the catalog matching and ADB output parsing without a Spring context. Each service is
 * built directly, with null for collaborators these methods do not use, and the catalog is loaded
 * for each test instance. usb wraps raw ids, class and name in an ObservedUsbDevice and passes it
 * to detection.identify; the ADB tests call matchFromProps, parseDevicesList and parseProps
 * directly.
 */
package com.aldatix.featurephone;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

/** Catalog matching of USB ids and device properties, and the ADB output parsing they rest on. */
class FeaturePhoneRulesTest {

    private final FeaturePhoneProfileService profiles = new FeaturePhoneProfileService(new ObjectMapper());
    private final FeaturePhoneDetectionService detection = new FeaturePhoneDetectionService(null, profiles);
    private final FeaturePhoneAdbDeviceService adb = new FeaturePhoneAdbDeviceService(null, profiles, null);

    {
        // JUnit builds a new instance per test, so the catalog is loaded before every test, ahead
        // of any identify or match call.
        profiles.load();
    }

    private FeaturePhoneDetectionService.DeviceIdentification usb(String vid, String pid, String cls, String name) {
        // A fixed instance id, no COM port and status OK are used, so only the vendor, product,
        // class and name vary between cases.
        return detection.identify(new ObservedUsbDevice("USB\\X", vid, pid, name, cls, null, "OK"));
    }

    @Test
    void usbIdsMatchOneModelSeveralModelsAChipsetFamilyOrNoPhone() {
        // Product C026 maps to the same single model as C025 does in the lookup endpoint test.
        var one = usb("2E04", "C026", "Ports", "Serial");
        assertThat(one.matchState()).isEqualTo("MATCHED");
        assertThat(one.modelProfileIds()).containsExactly("nokia-8110-4g");
        // A vendor id alone, with 0x in lower case, matches both Nokia models, so the result is
        // AMBIGUOUS and no model name is chosen.
        var several = usb("0x2e04", null, "Ports", "Serial");
        assertThat(several.matchState()).isEqualTo("AMBIGUOUS");
        assertThat(several.modelProfileIds()).containsExactlyInAnyOrder("nokia-8110-4g", "nokia-2720-flip");
        assertThat(several.modelName()).isNull();
        // These ids match only a chipset family, MTK, so no manufacturer is set.
        var family = usb("0E8D", "2000", "Ports", "MediaTek PreLoader USB VCOM (COM7)");
        assertThat(family.matchState()).isEqualTo("CHIPSET_FAMILY_ONLY");
        assertThat(family.chipsetFamily()).isEqualTo("MTK");
        assertThat(family.manufacturer()).isNull();
        assertThat(usb("8087", "0AAA", "Bluetooth", "Wireless Bluetooth").matchState()).isEqualTo("NOT_A_PHONE");
        // The same ids and class give NOT_A_PHONE or UNKNOWN depending on the friendly name alone.
        assertThat(usb("0BDA", "8153", "Net", "Wireless LAN adapter").matchState()).isEqualTo("NOT_A_PHONE");
        assertThat(usb("0BDA", "8153", "Net", "USB GbE adapter").matchState()).isEqualTo("UNKNOWN");
    }

    @Test
    void devicePropertiesMatchOneProfileSeveralOrNone() {
        // Both ro.product.model and ro.product.device are collected as candidates.
        var one = adb.matchFromProps("S", Map.of("ro.product.model", "TA-1048", "ro.product.device", "8110"));
        assertThat(one.matchState()).isEqualTo("MATCHED");
        assertThat(one.candidates()).containsExactlyInAnyOrder("TA-1048", "8110");
        assertThat(adb.matchFromProps("S", Map.of("ro.product.model", "TA-1")).profileIds()).hasSize(2);
        assertThat(adb.matchFromProps("S", Map.of("ro.product.model", "SM-G973F")).matchState()).isEqualTo("UNKNOWN");
        // ro.serialno is not a candidate property, so nothing is collected.
        assertThat(adb.matchFromProps("S", Map.of("ro.serialno", "S")).candidates()).isEmpty();
    }

    @Test
    void devicesListAndGetpropOutputAreParsed() {
        // The daemon notice, the header and the blank line are skipped, and the line with a slash
        // in its serial is not kept. Only the serial and the state are kept; usb, product, model
        // and transport fields are dropped.
        String devices = "* daemon not running; starting now at tcp:5037\n"
                + "List of devices attached\n"
                + "NK8110TA1048           device usb:1-2 product:TA-1048 model:TA-1048 transport_id:1\n"
                + "192.168.1.5:5555       unauthorized transport_id:2\n"
                + "\n"
                + "bad/serial offline\n";
        // containsExactly also checks that listing order is kept.
        assertThat(adb.parseDevicesList(devices)).containsExactly(
                entry("NK8110TA1048", "device"), entry("192.168.1.5:5555", "unauthorized"));

        // This covers a CRLF ending, a value containing a colon and a space kept whole, a line
        // without brackets skipped, an empty value kept as "", and a repeated key. The later value
        // TA-1059 wins, but the key keeps its first position.
        String props = "[ro.product.model]: [TA-1048]\r\n"
                + "[ro.build.fingerprint]: [Nokia/TA-1048:6.0.1/x: y]\n"
                + "garbage line\n"
                + "[gsm.sim.state]: []\n"
                + "[ro.product.model]: [TA-1059]\n";
        assertThat(adb.parseProps(props)).containsExactly(
                entry("ro.product.model", "TA-1059"),
                entry("ro.build.fingerprint", "Nokia/TA-1048:6.0.1/x: y"),
                entry("gsm.sim.state", ""));
    }
}
