/*
 * Runs acquisition sessions end to end over HTTP in the full context. forensic.adb.path points at
 * a stubs/adb script that answers for one example phone, and AdbCommandRunner is wrapped in a
 * Mockito spy so that single calls can be made to throw or return another hash. The helpers create
 * a case and an evidence item, find the phone, and open a session. They then either execute it
 * with wait=true or poll it until it reaches a given state. Assertions cover session and job
 * status, evidence integrity status, copied files and the entries of the package zip kept beside
 * the manifest.
 */
package com.aldatix.acquisition;

import com.aldatix.engine.AdbCommandRunner;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** J10-J15 through the running context, with the adb stand-in and its example phone. */
@SpringBootTest
@AutoConfigureMockMvc
class AcquisitionJobsTest {

    /**
     * Must match the serial the adb script reports. phone() selects the device by it, and the spy
     * stubs are keyed on it.
     */
    static final String SERIAL = "R58M12ABCDE";
    /**
     * Stubs must use the /storage/emulated/0 form, because the service calls adb with that path
     * rather than with the /sdcard source given in the session.
     */
    static final String DCIM = "/storage/emulated/0/DCIM/Camera/";

    @DynamicPropertySource
    static void adb(DynamicPropertyRegistry registry) {
        // Registered before the context starts, so the runner uses the script. The relative path
        // is resolved against the working directory of the test run.
        registry.add("forensic.adb.path", () -> Path.of("stubs/adb").toAbsolutePath().toString());
    }

    @Autowired
    MockMvc mvc;

    @Autowired
    ObjectMapper mapper;

    /**
     * Calls pass through to the real runner, and so to the script, unless a test stubs them.
     * Mockito.reset removes the stubs again.
     */
    @MockitoSpyBean
    AdbCommandRunner adb;

    @TempDir
    Path dir;

    /**
     * Static because JUnit makes a new instance for each test method, so the device scan runs once
     * and later tests reuse the id.
     */
    static long phoneId;

    /**
     * Zero at the start of every test method, so each test gets its own case on the first call to
     * evidence().
     */
    long caseId;

    private ResultActions postJson(String url, String body) throws Exception {
        return mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private JsonNode json(ResultActions result) throws Exception {
        return mapper.readTree(result.andReturn().getResponse().getContentAsString());
    }

    /** A fresh case (on first use) and a fresh evidence item in it; returns the evidence id. */
    private long evidence() throws Exception {
        if (caseId == 0) {
            // The random suffix keeps case numbers distinct across tests and repeated runs that
            // share the same context.
            caseId = json(postJson("/api/cases", "{\"caseNumber\":\"ACQ-" + UUID.randomUUID() + "\"}")).get("caseId").asLong();
        }
        // Every call creates a new evidence item in the current case, with the first 8 characters
        // of a UUID as its number.
        return json(postJson("/api/evidence", "{\"caseId\":" + caseId + ",\"evidenceNumber\":\"EV-"
                + UUID.randomUUID().toString().substring(0, 8) + "\"}")).get("evidenceId").asLong();
    }

    /** The example phone's device id, detected once (a scan runs adb for every attached phone). */
    private long phone() throws Exception {
        // Once phoneId is set, the loop runs over an empty array, so no new scan is made.
        // Otherwise it lists the detected devices and keeps the id of the one with SERIAL.
        for (JsonNode device : phoneId == 0 ? json(mvc.perform(get("/api/android/devices"))) : mapper.createArrayNode()) {
            if (SERIAL.equals(device.get("serialNumber").asText())) {
                phoneId = device.get("deviceId").asLong();
            }
        }
        // Fails with a message when the scan did not report the example phone.
        assertThat(phoneId).as("example phone detected").isPositive();
        return phoneId;
    }

    /** Creates a session; extra is appended to the JSON body. Returns the session id. */
    private long session(long evidenceId, String method, String extra) throws Exception {
        // extra is spliced in after the method field, so it must start with a comma. Source paths
        // are inserted without escaping, so they must not contain quotes or backslashes. Creation
        // is expected to answer 201.
        return json(postJson("/api/acquisition", "{\"caseId\":" + caseId + ",\"evidenceId\":" + evidenceId
                + ",\"acquisitionMethod\":\"" + method + "\"" + extra + "}").andExpect(status().isCreated()))
                .get("acquisitionId").asLong();
    }

    private JsonNode runAndWait(long id) throws Exception {
        // With wait=true, execute returns the session JSON only after the run has ended or paused.
        // Compare the 202 answer without it below.
        return json(mvc.perform(post("/api/acquisition/" + id + "/execute").param("wait", "true")));
    }

    private JsonNode await(long id, Set<String> states) throws Exception {
        // Polls 300 times at 100 ms, about 30 seconds, before giving up.
        for (int i = 0; i < 300; i++) {
            JsonNode session = json(mvc.perform(get("/api/acquisition/" + id)));
            if (states.contains(session.get("status").asText())) {
                return session;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("session " + id + " did not reach " + states);
    }

    private String integrity(long evidenceId) throws Exception {
        return json(mvc.perform(get("/api/evidence/" + evidenceId))).get("integrityStatus").asText();
    }

    private static List<String> zipEntries(JsonNode session) throws IOException {
        // The package zip is looked for in the same metadata folder as the manifest, and the first
        // .zip found is used.
        Path metadata = Path.of(session.get("manifestPath").asText()).getParent();
        try (var files = Files.list(metadata)) {
            Path zip = files.filter(p -> p.toString().endsWith(".zip")).findFirst().orElseThrow();
            try (ZipFile zf = new ZipFile(zip.toFile())) {
                return zf.stream().map(e -> e.getName()).toList();
            }
        }
    }

    @Test
    void sessionsAreCreatedListedPreviewedAndRefusedOnVerifiedEvidence() throws Exception {
        long ev = evidence();
        // A body without acquisitionMethod is rejected with 400.
        postJson("/api/acquisition", "{\"caseId\":" + caseId + ",\"evidenceId\":" + ev + ",\"source\":\"/x\"}")
                .andExpect(status().isBadRequest());
        // A session whose source does not exist is still created; it stays QUEUED because nothing
        // runs until execute.
        long id = session(ev, "IMPORT_FILE", ",\"source\":\"/x\"");
        mvc.perform(get("/api/acquisition/" + id)).andExpect(jsonPath("$.status").value("QUEUED"))
                .andExpect(jsonPath("$.jobState").value("QUEUED"));
        // The case is new, so the only session listed for it is the one just created.
        mvc.perform(get("/api/acquisition").param("caseId", String.valueOf(caseId)))
                .andExpect(jsonPath("$[0].acquisitionId").value(id));
        // Before any import, the destination is not blocked and points at the evidence item's
        // original folder.
        mvc.perform(get("/api/acquisition/destination-preview").param("caseId", String.valueOf(caseId))
                        .param("evidenceId", String.valueOf(ev)))
                .andExpect(jsonPath("$.blocked").value(false))
                .andExpect(jsonPath("$.destinationPath").value(org.hamcrest.Matchers.endsWith("/original")));

        Files.writeString(dir.resolve("note.txt"), "note");
        // A completed import makes the evidence VERIFIED. After that, a new session on the same
        // item is refused with 409 and an error naming that state.
        long done = session(ev, "IMPORT_FILE", ",\"source\":\"" + dir.resolve("note.txt") + "\"");
        runAndWait(done);
        postJson("/api/acquisition", "{\"caseId\":" + caseId + ",\"evidenceId\":" + ev
                + ",\"acquisitionMethod\":\"IMPORT_FILE\",\"source\":\"/x\"}").andExpect(status().isConflict())
                .andExpect(jsonPath("$.error").value(org.hamcrest.Matchers.containsString("already VERIFIED")));
    }

    @Test
    void importsAFileAtOnceAndAFolderInTheBackground() throws Exception {
        Files.writeString(dir.resolve("report.txt"), "report");
        Files.createDirectories(dir.resolve("folder/sub"));
        Files.writeString(dir.resolve("folder/a.txt"), "a");
        Files.writeString(dir.resolve("folder/sub/b.txt"), "b");

        long fileEv = evidence();
        JsonNode file = runAndWait(session(fileEv, "IMPORT_FILE", ",\"source\":\"" + dir.resolve("report.txt") + "\""));
        assertThat(file.get("status").asText()).isEqualTo("COMPLETED");
        assertThat(file.get("destination").asText()).endsWith("/original/report.txt");
        // The manifest is written to a metadata folder, apart from the original copy.
        assertThat(Path.of(file.get("manifestPath").asText()).getParent().getFileName()).hasToString("metadata");
        assertThat(Files.readString(Path.of(file.get("destination").asText()))).isEqualTo("report");
        assertThat(integrity(fileEv)).isEqualTo("VERIFIED");

        long dirEv = evidence();
        long id = session(dirEv, "IMPORT_DIRECTORY", ",\"source\":\"" + dir.resolve("folder") + "\"");
        // Without wait, execute answers 202 and the folder import runs in the background until
        // await sees a final state.
        mvc.perform(post("/api/acquisition/" + id + "/execute")).andExpect(status().isAccepted());
        JsonNode folder = await(id, Set.of("COMPLETED", "FAILED"));
        assertThat(folder.get("status").asText()).isEqualTo("COMPLETED");
        // Two files are counted, a.txt and sub/b.txt, and the subfolder layout is kept under the
        // destination.
        assertThat(folder.get("filesSucceeded").asInt()).isEqualTo(2);
        assertThat(Path.of(folder.get("destination").asText(), "sub", "b.txt")).exists();
        assertThat(integrity(dirEv)).isEqualTo("VERIFIED");
    }

    @Test
    void pullsAFileAndAFolderComparedWithThePhonesHashesAndPackagesThem() throws Exception {
        long device = phone();
        long fileEv = evidence();
        JsonNode file = runAndWait(session(fileEv, "ADB_PULL_FILE",
                ",\"deviceId\":" + device + ",\"source\":\"/sdcard/Documents/meeting-notes.txt\""));
        // The check compares a SHA-256 computed on the phone with the hash of the local copy, so
        // the two reported hashes must be equal.
        assertThat(file.get("verificationMethod").asText()).isEqualTo("ADB_REMOTE_SHA256_COMPARE");
        assertThat(file.get("sourceHash").asText()).isEqualTo(file.get("sha256").asText());
        assertThat(integrity(fileEv)).isEqualTo("VERIFIED");
        assertThat(zipEntries(file)).contains("content/meeting-notes.txt");

        long dirEv = evidence();
        JsonNode folder = runAndWait(session(dirEv, "ADB_PULL_DIRECTORY",
                ",\"deviceId\":" + device + ",\"source\":\"/sdcard/Download\""));
        assertThat(folder.get("status").asText()).isEqualTo("COMPLETED");
        assertThat(folder.get("sourceHash").asText()).isEqualTo(folder.get("sha256").asText());
        assertThat(integrity(dirEv)).isEqualTo("VERIFIED");
        // Package entries sit under content/, with the pulled folder named after its source path
        // joined by underscores: /sdcard/Download becomes sdcard_Download.
        assertThat(zipEntries(folder)).contains("content/sdcard_Download/invoice-2023-06.pdf",
                "content/sdcard_Download/backup_mmssms.db");

        // Pulling the filesystem root stores its files under names joined the same way, so
        // /system/build.prop lands as system_build.prop in the destination.
        JsonNode root = runAndWait(session(evidence(), "ADB_PULL_DIRECTORY", ",\"deviceId\":" + device + ",\"source\":\"/\""));
        assertThat(root.get("status").asText()).isEqualTo("COMPLETED");
        assertThat(Path.of(root.get("destination").asText(), "system_build.prop")).exists();
    }

    @Test
    void aDeviceHashMismatchLeavesTheEvidenceFailedVerification() throws Exception {
        long ev = evidence();
        // The spy returns a fixed digest for the resolved device path instead of the phone's hash,
        // so the comparison after the pull cannot match.
        doReturn("0".repeat(64)).when(adb).remoteSha256(SERIAL, "/storage/emulated/0/Documents/meeting-notes.txt");
        JsonNode session = runAndWait(session(ev, "ADB_PULL_FILE",
                ",\"deviceId\":" + phone() + ",\"source\":\"/sdcard/Documents/meeting-notes.txt\""));
        // The mismatch fails the session with HASH_MISMATCH and moves the evidence to
        // FAILED_VERIFICATION rather than VERIFIED.
        assertThat(session.get("status").asText()).isEqualTo("FAILED");
        assertThat(session.get("failureCode").asText()).isEqualTo("HASH_MISMATCH");
        assertThat(integrity(ev)).isEqualTo("FAILED_VERIFICATION");
    }

    @Test
    void logicalAcquisitionPullsSharedStorageWithCapturesAndFileSystemTakesTwoRoots() throws Exception {
        long device = phone();
        // A logical acquisition takes no source. It copies shared storage under sdcard/ and writes
        // one text capture per category under _captures/<category>/.
        JsonNode logical = runAndWait(session(evidence(), "ADB_LOGICAL_ACQUISITION", ",\"deviceId\":" + device));
        assertThat(logical.get("status").asText()).isEqualTo("COMPLETED");
        Path root = Path.of(logical.get("destination").asText());
        assertThat(root.resolve("sdcard/Documents/meeting-notes.txt")).exists();
        for (String capture : List.of("device-info/getprop.txt", "contacts/contacts.txt", "call-log/calls.txt",
                "sms/sms.txt", "calendar/events.txt", "app-inventory/packages.txt")) {
            // Each capture must exist and hold content, not just be created empty.
            assertThat(root.resolve("_captures/" + capture)).isNotEmptyFile();
        }

        // scope.roots names the device folders to take. Each of the two holds one file on the
        // example phone, hence 2 succeeded, and each root is stored under its path joined by
        // underscores.
        JsonNode fs = runAndWait(session(evidence(), "ADB_FILESYSTEM_ACQUISITION", ",\"deviceId\":" + device
                + ",\"scope\":{\"roots\":[\"/sdcard/Documents\",\"/data/local/tmp\"]}"));
        assertThat(fs.get("status").asText()).isEqualTo("COMPLETED");
        assertThat(fs.get("filesSucceeded").asInt()).isEqualTo(2);
        assertThat(Path.of(fs.get("destination").asText(), "data_local_tmp/collect-notes.txt")).exists();

        // The filesystem root itself as the one root.
        JsonNode whole = runAndWait(session(evidence(), "ADB_FILESYSTEM_ACQUISITION", ",\"deviceId\":" + device
                + ",\"scope\":{\"roots\":[\"/\"]}"));
        // The root "/" as a scope root is stored in a folder named root, keeping the device tree
        // below it, unlike the flattened names of ADB_PULL_DIRECTORY.
        assertThat(whole.get("status").asText()).isEqualTo("COMPLETED");
        assertThat(Path.of(whole.get("destination").asText(), "root/system/build.prop")).exists();
    }

    @Test
    void featurePhoneCaptureRunsThroughItsEngineWhichRefusesAnUncataloguedPhone() throws Exception {
        JsonNode session = runAndWait(session(evidence(), "FEATURE_PHONE_ADB_LOGICAL",
                ",\"deviceId\":" + phone() + ",\"source\":\"adb://" + SERIAL + "\""));
        assertThat(session.get("status").asText()).isEqualTo("FAILED");
        assertThat(session.get("errorMessage").asText()).startsWith("Device not acquired: model classification is");
    }

    @Test
    void cancelsAQueuedSessionPausesOnDisconnectResumesAndReVerifies() throws Exception {
        // A queued session can be cancelled with a reason, and the reason is returned as
        // errorMessage.
        long cancelled = session(evidence(), "IMPORT_FILE", ",\"source\":\"/x\"");
        postJson("/api/acquisition/" + cancelled + "/cancel", "{\"reason\":\"wrong item\"}")
                .andExpect(jsonPath("$.status").value("CANCELLED")).andExpect(jsonPath("$.errorMessage").value("wrong item"));

        long ev = evidence();
        long id = session(ev, "ADB_PULL_DIRECTORY", ",\"deviceId\":" + phone() + ",\"source\":\"/sdcard/DCIM\"");
        // The message copies what adb prints when the device is gone, which the classifier maps to
        // DEVICE_DISCONNECTED. Only this one file's pull throws, so the session pauses instead of
        // failing.
        doThrow(new IOException("ADB command failed (exit 1): -s " + SERIAL + " pull -> error: device '" + SERIAL + "' not found"))
                .when(adb).pull(eq(SERIAL), eq(DCIM + "20230602_184510.jpg"), any(Path.class));
        // runAndWait returns as soon as the session pauses: session status PAUSED_DISCONNECTED and
        // job state PAUSED.
        JsonNode paused = runAndWait(id);
        assertThat(paused.get("status").asText()).isEqualTo("PAUSED_DISCONNECTED");
        assertThat(paused.get("jobState").asText()).isEqualTo("PAUSED");
        assertThat(paused.get("failureCode").asText()).isEqualTo("DEVICE_DISCONNECTED");

        // Removing the stub lets the resumed pull reach the script again.
        Mockito.reset(adb);
        // Resume answers 202 and continues in the background. ABORTED is awaited too, so a failed
        // resume ends the wait early rather than timing out.
        mvc.perform(post("/api/acquisition/" + id + "/resume")).andExpect(status().isAccepted());
        JsonNode resumed = await(id, Set.of("COMPLETED", "FAILED", "ABORTED"));
        assertThat(resumed.get("status").asText()).isEqualTo("COMPLETED");
        // The single disconnect is recorded as one pause, and the evidence still ends VERIFIED.
        assertThat(resumed.get("pauseCount").asInt()).isEqualTo(1);
        assertThat(integrity(ev)).isEqualTo("VERIFIED");

        mvc.perform(post("/api/acquisition/" + id + "/verify")).andExpect(jsonPath("$.verified").value(true));
        // A file from the Camera subfolder is stored under a name prefixed with that folder's
        // name.
        Path stored = Path.of(resumed.get("destination").asText(), "Camera_20230514_101502.jpg");
        // Stored copies are read-only, so writing is allowed again before the content is changed.
        stored.toFile().setWritable(true);
        Files.writeString(stored, "altered");
        // Re-verification now finds a different hash, reports stable false and drops the evidence
        // from VERIFIED to FAILED_VERIFICATION.
        mvc.perform(post("/api/acquisition/" + id + "/verify")).andExpect(jsonPath("$.stable").value(false));
        assertThat(integrity(ev)).isEqualTo("FAILED_VERIFICATION");
    }
}
