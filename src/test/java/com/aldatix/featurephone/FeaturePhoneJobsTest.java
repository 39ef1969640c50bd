/*
 * Runs the feature-phone endpoints end to end through MockMvc, with the ADB path property set to
 * stubs/adb under the working directory. The helpers chain the real workflow: acquire creates a
 * case, an evidence item and an acquisition session, then executes it and waits; registerPhone
 * registers the catalogued serial as a device; investigate registers evidence for investigation,
 * takes an inventory and may run a parser. Tests cover catalog queries, lookups by USB ids and
 * model, USB detection including a very large listing, ADB registration, storing the captured
 * device information and building a report from parsed records. One test briefly rewrites the
 * shared USB listing file and restores it in a finally block.
 */
package com.aldatix.featurephone;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * J14 and J24-J28 through the running context. ADB is the stand-in stubs/adb with its phones
 * under stubs/devices (NK8110TA1048 is the catalogued feature phone); the host's USB listing is
 * stubs/powershell (found on PATH) over stubs/usb-devices.json.
 */
@SpringBootTest(properties = "forensic.adb.path=${user.dir}/stubs/adb")
@AutoConfigureMockMvc
class FeaturePhoneJobsTest {

    /**
     * This is the serial that the ADB listing reports and the catalog matches to nokia-8110-4g.
     */
    static final String PHONE = "NK8110TA1048";

    @Autowired
    MockMvc mvc;

    @Autowired
    ObjectMapper mapper;

    /**
     * JUnit gives each test a fresh directory, which is used here for the imported CSV file.
     */
    @TempDir
    Path dir;

    private JsonNode json(ResultActions result) throws Exception {
        // The body is parsed whatever the status, so callers that care about the status assert it
        // themselves.
        return mapper.readTree(result.andReturn().getResponse().getContentAsString());
    }

    private JsonNode postJson(String url, String body) throws Exception {
        // There is no status check here. A failed post returns an error body, and the caller's
        // later get of an id field yields null.
        return json(mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(body)));
    }

    /** Creates case + evidence and runs one acquisition to completion; returns the session. */
    private JsonNode acquire(String method, String source, Long deviceId) throws Exception {
        // The random part keeps case and evidence numbers unique across tests that share the
        // context.
        String n = UUID.randomUUID().toString().substring(0, 8);
        long caseId = postJson("/api/cases", "{\"caseNumber\":\"FP-" + n + "\"}").get("caseId").asLong();
        long evidenceId = postJson("/api/evidence", "{\"caseId\":" + caseId + ",\"evidenceNumber\":\"E-" + n
                + "\",\"source\":\"" + source + "\"}").get("evidenceId").asLong();
        // A null deviceId is concatenated as the JSON literal null, which is how the file-import
        // acquisition sends no device.
        long sessionId = postJson("/api/acquisition", "{\"caseId\":" + caseId + ",\"evidenceId\":" + evidenceId
                + ",\"deviceId\":" + deviceId + ",\"acquisitionMethod\":\"" + method
                + "\",\"source\":\"" + source + "\"}").get("acquisitionId").asLong();
        // With wait=true, execute returns only after the acquisition has finished, so the reply
        // already holds status, destination, evidenceId and sha256.
        return json(mvc.perform(post("/api/acquisition/" + sessionId + "/execute").param("wait", "true"))
                .andExpect(status().isOk()));
    }

    private long registerPhone() throws Exception {
        // The register call takes an empty JSON body.
        return postJson("/api/featurephone/adb/devices/" + PHONE + "/register", "").get("deviceId").asLong();
    }

    /** Registers the evidence for investigation, inventories it and runs one parser. */
    private long investigate(long evidenceId, String parserId) throws Exception {
        long registrationId = postJson("/api/investigation/evidences/register", "{\"evidenceId\":" + evidenceId + "}")
                .get("registrationId").asLong();
        postJson("/api/investigation/evidences/" + registrationId + "/inventory", "");
        // A null parserId stops after the inventory, which is how the report test reaches the
        // state of no parsed records.
        if (parserId != null) {
            postJson("/api/investigation/evidences/" + registrationId + "/parse/" + parserId, "");
        }
        return registrationId;
    }

    @Test
    void j24CatalogProfilesAndModuleStatus() throws Exception {
        mvc.perform(get("/api/featurephone/profiles")).andExpect(jsonPath("$", hasSize(4)));
        // The manufacturer filter ignores case, and the query TA-1175 matches a model number.
        // contains requires exactly this one profile.
        mvc.perform(get("/api/featurephone/profiles").param("manufacturer", "nokia").param("query", "TA-1175"))
                .andExpect(jsonPath("$[*].profileId").value(contains("nokia-2720-flip")));
        // The profile id lookup ignores case: the upper-case id resolves to the 8110 4G profile.
        mvc.perform(get("/api/featurephone/profiles/NOKIA-8110-4G")).andExpect(jsonPath("$.modelName").value("8110 4G"));
        mvc.perform(get("/api/featurephone/profiles/none")).andExpect(status().isNotFound());
        // The manufacturers reply maps each manufacturer name to its number of profiles.
        mvc.perform(get("/api/featurephone/manufacturers")).andExpect(jsonPath("$.Nokia").value(2));
        mvc.perform(get("/api/featurephone/chipset-families")).andExpect(jsonPath("$.QUALCOMM").value(2));
        mvc.perform(get("/api/featurephone/catalog")).andExpect(jsonPath("$.chipsetFamilyCount").value(1));
        mvc.perform(get("/api/featurephone/status")).andExpect(jsonPath("$.catalog.profileCount").value(4));
        // This checks the sixth method in the method list.
        mvc.perform(get("/api/featurephone/methods")).andExpect(jsonPath("$[5].state").value("UNSUPPORTED"));
    }

    @Test
    void j25LookupByUsbIdsAndModel() throws Exception {
        // The vendor id is given bare and the product id with 0x in upper case; both forms are
        // accepted, and C025 resolves to exactly one model.
        mvc.perform(get("/api/featurephone/lookup/usb").param("vid", "2e04").param("pid", "0xC025"))
                .andExpect(jsonPath("$.matchState").value("MATCHED"))
                .andExpect(jsonPath("$.modelMatches[0].profileId").value("nokia-8110-4g"));
        // Ids unknown to the catalog give the state UNKNOWN with 200, not 404.
        mvc.perform(get("/api/featurephone/lookup/usb").param("vid", "dead").param("pid", "beef"))
                .andExpect(jsonPath("$.matchState").value("UNKNOWN"));
        // The model lookup ignores case: ta-1048 is matched.
        mvc.perform(get("/api/featurephone/lookup/model").param("model", "ta-1048"))
                .andExpect(jsonPath("$.matchState").value("MATCHED"));
        // A prefix shared by several models gives AMBIGUOUS rather than a first match.
        mvc.perform(get("/api/featurephone/lookup/model").param("model", "TA-1"))
                .andExpect(jsonPath("$.matchState").value("AMBIGUOUS"));
        // Even with no match, the reply carries an explanation.
        mvc.perform(get("/api/featurephone/lookup/model").param("model", "zz"))
                .andExpect(jsonPath("$.explanation").exists());
    }

    @Test
    void j26DetectsAndIdentifiesUsbDevices() throws Exception {
        // This is a Windows PnP instance id made of vendor, product and serial. The double
        // backslashes are Java escapes for single ones.
        String phone = "USB\\VID_2E04&PID_C025\\" + PHONE;
        // The listing holds the phone first, then a device that is not a phone. contains checks
        // both the states and their order, and the phone's COM port is read from its entry.
        mvc.perform(get("/api/featurephone/detect"))
                .andExpect(jsonPath("$.probeState").value("OK"))
                .andExpect(jsonPath("$.devices[*].matchState").value(contains("MATCHED", "NOT_A_PHONE")))
                .andExpect(jsonPath("$.devices[0].comPort").value("COM5"));
        // The lower-cased instance id still selects the single phone, so identification ignores
        // case.
        mvc.perform(get("/api/featurephone/identify").param("deviceId", phone.toLowerCase()))
                .andExpect(jsonPath("$.devices", hasSize(1)))
                .andExpect(jsonPath("$.devices[0].modelName").value("8110 4G"));

        // A host with so many USB devices that the listing is larger than a pipe buffer.
        Path listing = Path.of("stubs/usb-devices.json");
        String attached = Files.readString(listing);
        StringBuilder many = new StringBuilder("[");
        // Each hub entry is about 100 characters, so 1000 of them make a listing of roughly 100
        // KB. Four backslashes in Java become one after JSON decoding.
        for (int i = 0; i < 1000; i++) {
            many.append(i == 0 ? "" : ",").append("{\"InstanceId\":\"USB\\\\VID_8087&PID_0AAA\\\\HUB").append(i)
                    .append("\",\"Class\":\"USB\",\"FriendlyName\":\"Generic USB Hub\",\"Status\":\"OK\"}");
        }
        try {
            // The shared listing file in the working tree is overwritten. The finally block
            // restores it so later tests still see the phone.
            Files.writeString(listing, many.append("]"));
            // All 1000 hubs must come back, which shows the probe's whole output was read.
            mvc.perform(get("/api/featurephone/detect"))
                    .andExpect(jsonPath("$.probeState").value("OK"))
                    .andExpect(jsonPath("$.devices", hasSize(1000)));
        } finally {
            Files.writeString(listing, attached);
        }
    }

    @Test
    void j27AdbPhonesListedDescribedAndOnlyMatchedOnesRegistered() throws Exception {
        // A JSONPath filter returns a list even for one serial, hence hasItem rather than value.
        mvc.perform(get("/api/featurephone/adb/devices"))
                .andExpect(jsonPath("$[?(@.serial == '" + PHONE + "')].matchState").value(hasItem("MATCHED")));
        mvc.perform(get("/api/featurephone/adb/devices/" + PHONE))
                .andExpect(jsonPath("$.modelProfileIds[0]").value("nokia-8110-4g"));
        // The first listed method for this phone is SUPPORTED.
        mvc.perform(get("/api/featurephone/adb/devices/" + PHONE + "/methods"))
                .andExpect(jsonPath("$[0].state").value("SUPPORTED"));
        mvc.perform(post("/api/featurephone/adb/devices/" + PHONE + "/register"))
                .andExpect(jsonPath("$.deviceState").value("FEATURE_PHONE_REGISTERED"))
                .andExpect(jsonPath("$.model").value("8110 4G"));
        // R58M12ABCDE is an authorised Android phone that no catalog profile names.
        assertThatThrownBy(() -> mvc.perform(post("/api/featurephone/adb/devices/R58M12ABCDE/register")))
                .isInstanceOf(java.io.IOException.class)
                .hasMessageStartingWith("Device not confirmed as a supported feature phone (UNKNOWN)");
    }

    @Test
    void j14FeaturePhoneCaptureStoresDeviceInfo() throws Exception {
        JsonNode session = acquire("FEATURE_PHONE_ADB_LOGICAL", "adb://" + PHONE, registerPhone());
        assertThat(session.get("status").asText()).isEqualTo("COMPLETED");
        // destination is the path of the single stored file, named device-info.txt.
        Path stored = Path.of(session.get("destination").asText());
        assertThat(stored.getFileName()).hasToString("device-info.txt");
        // The stored file holds both the matched catalog profile and the raw getprop line for the
        // model.
        assertThat(Files.readString(stored)).contains("catalog_profile: nokia-8110-4g", "[ro.product.model]: [TA-1048]");
        // The hash recorded on the evidence equals the session's sha256, and the integrity reply
        // reports it as stable.
        mvc.perform(get("/api/evidence/" + session.get("evidenceId").asLong() + "/integrity"))
                .andExpect(jsonPath("$.recordedHash").value(session.get("sha256").asText()))
                .andExpect(jsonPath("$.stable").value(true));
    }

    @Test
    void j28ReportOverParsedFeaturePhoneRecords() throws Exception {
        long phoneEvidence = acquire("FEATURE_PHONE_ADB_LOGICAL", "adb://" + PHONE, registerPhone())
                .get("evidenceId").asLong();
        // Passing no parser leaves the registration inventoried but unparsed.
        long registration = investigate(phoneEvidence, null);
        // A report over a registration with no parsed records is refused with 400.
        mvc.perform(post("/api/featurephone/report/" + registration)).andExpect(status().isBadRequest());
        postJson("/api/investigation/evidences/" + registration + "/parse/feature-phone-device-info", "");
        JsonNode report = json(mvc.perform(post("/api/featurephone/report/" + registration))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.deviceInfo[0].sourcePath").value("device-info.txt"))
                .andExpect(jsonPath("$.deviceInfo[0].catalogProfiles[0]").value("nokia-8110-4g")));
        Path reportPath = Path.of(report.get("reportPath").asText());
        // The report is written under derived/featurephone.
        assertThat(reportPath.getParent()).endsWith(Path.of("derived", "featurephone"));
        // A sidecar file with the .sha256 suffix begins with the report hash; startsWith allows
        // more text after it on the line.
        assertThat(Files.readString(Path.of(reportPath + ".sha256")))
                .startsWith(report.get("reportSha256").asText());

        // This is a one-row contacts CSV with a header, written to the per-test directory.
        Path csv = Files.writeString(dir.resolve("contacts.csv"), "Name,Mobile Number\nAnna,+4915100000001\n");
        // A file import needs no device, so deviceId is null.
        long csvEvidence = acquire("IMPORT_FILE", csv.toString(), null).get("evidenceId").asLong();
        // The counts per source are keyed by the file name, contacts.csv.
        mvc.perform(post("/api/featurephone/report/" + investigate(csvEvidence, "feature-phone-contact-csv")))
                .andExpect(jsonPath("$.contacts.totalRecords").value(1))
                .andExpect(jsonPath("$.contacts.sampleRows[0].numbers[0]").value("+4915100000001"))
                .andExpect(jsonPath("$.contacts.sourceCounts['contacts.csv']").value(1));
    }
}
