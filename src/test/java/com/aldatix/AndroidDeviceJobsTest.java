/*
 * Runs the Android device endpoints through the full application, with MockMvc in place of a
 * server and the adb and fastboot paths pointed at executables under stubs/. Each phone is a
 * folder under stubs/devices named by its serial, holding a state file, a props file and an fs
 * tree. The tests write into those folders to change what a scan sees. Endpoints other than the
 * scan need the phone's stored row, so those tests call scanOnce first. The j17 tests add
 * temporary phone folders and always delete them again. The last test calls the capability
 * assessor bean directly, without HTTP.
 */
package com.aldatix;

import com.aldatix.dto.CapabilityState;
import com.aldatix.dto.DetectionState;
import com.aldatix.dto.DeviceCompatibilityProfileDto;
import com.aldatix.service.DeviceCapabilityAssessor;
import com.aldatix.service.DeviceCompatibilityService;
import com.aldatix.service.DeviceMetadataCollector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.FileSystemUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * J16-J23 (Android devices over ADB) through the running context, with adb and fastboot pointed at
 * the stand-ins stubs/adb and stubs/fastboot and their example phones under stubs/devices/.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AndroidDeviceJobsTest {

    /**
     * Serial of the example phone under stubs/devices. The expectations below (samsung, SM-G973F,
     * Android 12, 78% battery, two apps) must match that phone's files.
     */
    static final String PHONE = "R58M12ABCDE";
    /**
     * A relative path is resolved against the working directory, so the tests expect to run from
     * the project root. The j17 tests add and remove phone folders here, and j21 reads file sizes
     * from it.
     */
    static final Path DEVICES = Paths.get("stubs/devices").toAbsolutePath();
    /**
     * Static because JUnit makes a new instance for each test method, so an instance field would
     * be false again in every test. It is never reset, so it records that some scan already ran in
     * this JVM.
     */
    static boolean scanned;

    /**
     * Runs before the application context is created, so both properties resolve to the
     * executables under stubs/ instead of any configured value.
     */
    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        registry.add("forensic.adb.path", () -> Paths.get("stubs/adb").toAbsolutePath().toString());
        registry.add("forensic.fastboot.path", () -> Paths.get("stubs/fastboot").toAbsolutePath().toString());
    }

    @Autowired
    MockMvc mvc;

    @Autowired
    DeviceCapabilityAssessor assessor;

    /** The device endpoints other than the scan need the phone's row, which a scan writes. */
    void scanOnce() throws Exception {
        // JUnit fixes no method order, so any of j18 to j22 may run first. Each calls this so the
        // row for PHONE exists, and the flag keeps it to one scan per run.
        if (!scanned) {
            mvc.perform(get("/api/android/devices")).andExpect(status().isOk());
            scanned = true;
        }
    }

    @Test
    void j16AdbStatusAndStart() throws Exception {
        // The path ending in stubs/adb shows that the dynamic property reached the service.
        // Starting the server then has to report adb as available.
        mvc.perform(get("/api/android/adb/status"))
                .andExpect(jsonPath("$.status").value("AVAILABLE"))
                .andExpect(jsonPath("$.executablePath", endsWith("stubs/adb")));
        mvc.perform(post("/api/android/adb/start"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.adbAvailable").value(true));
    }

    @Test
    void j17ScanDescribeAndReconcile() throws Exception {
        // A JSONPath filter returns a list even when one phone matches, which is why hasItem is
        // used. One scan lists both the adb phone and the fastboot phone 8B1X0FZQ2.
        mvc.perform(get("/api/android/devices"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.serialNumber=='" + PHONE + "')].manufacturer", hasItem("samsung")))
                .andExpect(jsonPath("$[?(@.serialNumber=='" + PHONE + "')].batteryLevelPercent", hasItem(78)))
                .andExpect(jsonPath("$[*].serialNumber", hasItem("8B1X0FZQ2")))
                // The fastboot phone answers getvar (ending "Finished. Total time: ...") and is unlocked.
                .andExpect(jsonPath("$[?(@.serialNumber=='8B1X0FZQ2')].capabilityProfile.capabilities"
                        + "[?(@.key=='FULL_FILESYSTEM_ACCESS')].state", hasItem("SUPPORTED")));
        // This test has just scanned, so later calls to scanOnce skip their own scan.
        scanned = true;
        mvc.perform(get("/api/android/devices/" + PHONE))
                .andExpect(jsonPath("$.model").value("SM-G973F"))
                .andExpect(jsonPath("$.androidVersion").value("12"))
                .andExpect(jsonPath("$.storageTotalBytes").isNumber())
                .andExpect(jsonPath("$.detectionState").value("READY"));
        // An unknown serial is answered with 400, not 404.
        mvc.perform(get("/api/android/devices/NO-SUCH-PHONE")).andExpect(status().isBadRequest());

        // A second phone that has not authorised this workstation, and is then unplugged.
        Path extra = DEVICES.resolve("ZZTEST0001");
        // The folder is deleted in finally even when an expectation fails. Otherwise an
        // unauthorised phone would stay in the device list for every later scan.
        try {
            Files.createDirectories(extra);
            // The state file sets what adb reports for this serial. "unauthorized" must give
            // detection state UNAUTHORIZED and the raw adbState unauthorized.
            Files.writeString(extra.resolve("state"), "unauthorized\n");
            String one = "$[?(@.serialNumber=='ZZTEST0001')].";
            mvc.perform(get("/api/android/devices"))
                    .andExpect(jsonPath(one + "detectionState", hasItem("UNAUTHORIZED")))
                    .andExpect(jsonPath(one + "adbState", hasItem("unauthorized")));
            // For an unauthorised phone the USB debugging item cannot be verified automatically.
            // For PHONE in j19 the same item is true.
            mvc.perform(get("/api/android/devices/ZZTEST0001/preparation"))
                    .andExpect(jsonPath("$.items[?(@.code=='usb-debugging')].autoVerified", hasItem(false)));
            // With the state "gone" the phone counts as unplugged. The earlier row is still
            // returned, now as DISCONNECTED, so the scan updates stored rows rather than dropping
            // them.
            Files.writeString(extra.resolve("state"), "gone\n");
            mvc.perform(get("/api/android/devices"))
                    .andExpect(jsonPath(one + "detectionState", hasItem("DISCONNECTED")));
        } finally {
            FileSystemUtils.deleteRecursively(extra);
        }
    }

    /**
     * A phone whose row cannot be stored (a build id longer than its column) costs the scan only
     * that row; a dual-SIM phone reports its slots comma-separated in gsm.sim.state.
     */
    @Test
    void j17ScanKeepsOtherRowsAndJ20ReadsDualSimSlots() throws Exception {
        // ZZTEST0002 gets a build id longer than the column that stores it, so saving its row
        // fails. ZZTEST0003 is an ordinary phone with two SIM slots.
        Path unstorable = DEVICES.resolve("ZZTEST0002");
        Path dualSim = DEVICES.resolve("ZZTEST0003");
        try {
            // Both phones report the adb state "device", so the scan treats them as connected and
            // reads their props.
            for (Path phone : List.of(unstorable, dualSim)) {
                Files.createDirectories(phone);
                Files.writeString(phone.resolve("state"), "device\n");
            }
            // 120 characters of 'A' after the key; only the length matters here.
            Files.writeString(unstorable.resolve("props"), "ro.build.id=" + "A".repeat(120) + "\n");
            Files.writeString(dualSim.resolve("props"), "gsm.sim.state=ABSENT,READY\n");
            // The scan still answers 200 although one row cannot be saved. The media call for
            // ZZTEST0003 below works only if that row was stored.
            mvc.perform(get("/api/android/devices")).andExpect(status().isOk());
            String media = "/api/android/devices/ZZTEST0003/media";
            // For "ABSENT,READY" the SIM is DETECTED, and slotIndex 1 is the position of READY in
            // the comma-separated list, counted from zero.
            mvc.perform(get(media).param("method", "ADB_LOGICAL_ACQUISITION"))
                    .andExpect(jsonPath("$.items[?(@.type=='SIM_CARD')].status", hasItem("DETECTED")))
                    .andExpect(jsonPath("$.items[?(@.type=='SIM_CARD')].slotIndex", hasItem(1)));
            // No scan runs between the two media calls, yet the result changes. So the media
            // endpoint reads gsm.sim.state from the props on each call.
            Files.writeString(dualSim.resolve("props"), "gsm.sim.state=ABSENT,ABSENT\n");
            mvc.perform(get(media).param("method", "ADB_LOGICAL_ACQUISITION"))
                    .andExpect(jsonPath("$.items[?(@.type=='SIM_CARD')].status", hasItem("NOT_DETECTED")));
        } finally {
            // Both folders are removed so neither phone shows up in later scans.
            FileSystemUtils.deleteRecursively(unstorable);
            FileSystemUtils.deleteRecursively(dualSim);
        }
    }

    @Test
    void j18MethodOptions() throws Exception {
        scanOnce();
        // Without a device, ADB logical acquisition is listed but cannot be selected. IMPORT_FILE
        // needs no phone and is AVAILABLE.
        mvc.perform(get("/api/android/methods"))
                .andExpect(jsonPath("$.options[?(@.code=='ADB_LOGICAL_ACQUISITION')].selectable", hasItem(false)))
                .andExpect(jsonPath("$.options[?(@.code=='IMPORT_FILE')].status", hasItem("AVAILABLE")));
        // For the ready PHONE the same ADB option becomes AVAILABLE. PHYSICAL is listed but
        // NOT_IMPLEMENTED.
        mvc.perform(get("/api/android/devices/" + PHONE + "/methods"))
                .andExpect(jsonPath("$.detectionState").value("READY"))
                .andExpect(jsonPath("$.options[?(@.code=='ADB_LOGICAL_ACQUISITION')].status", hasItem("AVAILABLE")))
                .andExpect(jsonPath("$.options[?(@.code=='PHYSICAL')].status", hasItem("NOT_IMPLEMENTED")));
        // The catalogue has exactly eight methods, so adding or removing one means changing this
        // count.
        mvc.perform(get("/api/android/acquisition-methods"))
                .andExpect(jsonPath("$", hasSize(8)))
                .andExpect(jsonPath("$[*].code", hasItem("IMPORT_FORENSIC_IMAGE")));
    }

    @Test
    void j19PreparationAndJ20Media() throws Exception {
        scanOnce();
        // The battery detail is matched word for word, with 78 taken from the example phone's
        // data.
        mvc.perform(get("/api/android/devices/" + PHONE + "/preparation"))
                .andExpect(jsonPath("$.items[?(@.code=='usb-debugging')].autoVerified", hasItem(true)))
                .andExpect(jsonPath("$.items[?(@.code=='battery')].verificationDetail",
                        hasItem("Device reports 78% (sufficient).")));
        // The example phone has a SIM and no memory card.
        mvc.perform(get("/api/android/devices/" + PHONE + "/media").param("method", "ADB_LOGICAL_ACQUISITION"))
                .andExpect(jsonPath("$.items[?(@.type=='SIM_CARD')].status", hasItem("DETECTED")))
                .andExpect(jsonPath("$.items[?(@.type=='MEMORY_CARD')].status", hasItem("NOT_DETECTED")));
    }

    @Test
    void j21SourcesAndInventory() throws Exception {
        scanOnce();
        // /sdcard is the first default root. DCIM exists in the phone's files and Movies does not,
        // which gives PRESENT and ABSENT.
        mvc.perform(get("/api/android/devices/" + PHONE + "/sources").param("method", "ADB_LOGICAL_ACQUISITION"))
                .andExpect(jsonPath("$.defaultRoots[0]").value("/sdcard"))
                .andExpect(jsonPath("$.groups[0].presets[?(@.path=='/sdcard/DCIM')].availability", hasItem("PRESENT")))
                .andExpect(jsonPath("$.groups[0].presets[?(@.path=='/sdcard/Movies')].availability", hasItem("ABSENT")));

        // The expected count and byte total come from the folder that /sdcard maps to for this
        // phone. Editing the example files therefore changes both sides together.
        List<Path> files;
        try (Stream<Path> walk = Files.walk(DEVICES.resolve(PHONE + "/fs/storage/emulated/0"))) {
            files = walk.filter(Files::isRegularFile).toList();
        }
        long bytes = 0;
        for (Path file : files) {
            bytes += Files.size(file);
        }
        // Inventory of /sdcard must be marked complete and match the walk above exactly, and its
        // path sample must show device paths, not local ones.
        mvc.perform(post("/api/android/devices/" + PHONE + "/inventory")
                        .contentType(MediaType.APPLICATION_JSON).content("{\"roots\":[\"/sdcard\"]}"))
                .andExpect(jsonPath("$.fileCount").value(files.size()))
                .andExpect(jsonPath("$.totalBytes").value(bytes))
                .andExpect(jsonPath("$.complete").value(true))
                .andExpect(jsonPath("$.pathSample", hasItem("/sdcard/Documents/meeting-notes.txt")));
        // /proc/self is under a root that the scope rules refuse, so the request gets 400.
        mvc.perform(post("/api/android/devices/" + PHONE + "/inventory")
                        .contentType(MediaType.APPLICATION_JSON).content("{\"roots\":[\"/proc/self\"]}"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void j22AppsAndJ23CompatCatalog() throws Exception {
        scanOnce();
        // Exactly two apps are reported, and securechat is flagged as user-installed.
        mvc.perform(get("/api/android/devices/" + PHONE + "/apps"))
                .andExpect(jsonPath("$.apps", hasSize(2)))
                .andExpect(jsonPath("$.apps[?(@.packageName=='org.example.securechat')].userInstalled", hasItem(true)))
                .andExpect(jsonPath("$.complete").value(true));
        // The compatibility catalogue must contain this vendor pattern verbatim.
        mvc.perform(get("/api/android/compat-catalog"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].vendorPattern", hasItem(".*(oppo|realme|oneplus).*")));
    }

    /** The detection state follows the ADB connection capability the interface reported. */
    @Test
    void detectionStateOfAnUnauthorisedOrUnreachablePhone() {
        // A metadata record whose raw state is "unauthorized", with an empty property map and most
        // fields null. It is reused below to show that the capability map, not this state string,
        // decides the detection state.
        DeviceMetadataCollector.DeviceMetadata metadata = new DeviceMetadataCollector.DeviceMetadata(
                "S1", "unauthorized", null, null, null, null, null, null, null, null, null, null, null,
                "1.0.41", null, null, null, null, Map.of(), "UNKNOWN", "ADB_USB");
        // With ADB_CONNECTION at REQUIRES_AUTHORIZATION the profile becomes UNAUTHORIZED. It also
        // flags that more authorization is needed, adds a limitation starting "Authorize USB
        // debugging", and leaves LOGICAL_ACQUISITION at REQUIRES_AUTHORIZATION.
        DeviceCompatibilityProfileDto unauthorised = assessor.assessFromCapabilities(metadata,
                DeviceCompatibilityService.CompatibilityInfo.empty(),
                Map.of("ADB_CONNECTION", CapabilityState.REQUIRES_AUTHORIZATION,
                        "LOGICAL_ACQUISITION", CapabilityState.REQUIRES_AUTHORIZATION), "ADB_USB");
        assertThat(unauthorised.getDetectionState()).isEqualTo(DetectionState.UNAUTHORIZED);
        assertThat(unauthorised.isAdditionalAuthorizationRequired()).isTrue();
        assertThat(unauthorised.getLimitations()).anyMatch(l -> l.startsWith("Authorize USB debugging"));
        assertThat(unauthorised.getCapabilities()).filteredOn(c -> c.getKey().equals("LOGICAL_ACQUISITION"))
                .allMatch(c -> c.getState() == CapabilityState.REQUIRES_AUTHORIZATION);

        // Same metadata, but with ADB_CONNECTION UNAVAILABLE the result is OFFLINE even though the
        // raw state still says unauthorized.
        DeviceCompatibilityProfileDto offline = assessor.assessFromCapabilities(metadata,
                DeviceCompatibilityService.CompatibilityInfo.empty(),
                Map.of("ADB_CONNECTION", CapabilityState.UNAVAILABLE), "ADB_USB");
        assertThat(offline.getDetectionState()).isEqualTo(DetectionState.OFFLINE);
        // detectionStateOf maps a raw adb state string alone, without any capability map.
        assertThat(assessor.detectionStateOf("unauthorized")).isEqualTo(DetectionState.UNAUTHORIZED);
    }
}
