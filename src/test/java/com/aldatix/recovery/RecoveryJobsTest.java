/*
 * Tests the recovery API end to end through MockMvc on a phone folder that each test imports
 * again. importedEvidence builds the folder, creates a case and an evidence item, then runs an
 * IMPORT_DIRECTORY acquisition synchronously and returns the evidence id. The tests then read the
 * method, category and capability listings, run the analysis, check the report file with its hash
 * sidecar, and check how requested categories are normalized and rejected. The id helper posts
 * JSON and reads one numeric field from the reply, which links the case, evidence and acquisition
 * calls.
 */
package com.aldatix.recovery;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.hasItems;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** J39 (methods, categories, capability) and J40 (analysis) over evidence imported through J11. */
@SpringBootTest
@AutoConfigureMockMvc
class RecoveryJobsTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    ObjectMapper mapper;

    /**
     * JUnit gives each test method its own temporary folder, and each test calls importedEvidence
     * once, so every test imports a fresh phone tree.
     */
    @TempDir
    Path dir;

    @Test
    void methodsCategoriesAndCapabilityOfImportedFolder() throws Exception {
        // The import holds mmssms.db and its -wal file, which count as two database files but form
        // one sibling group, plus a single ZIP. The capability and analysis numbers below follow
        // from that layout.
        long evidenceId = importedEvidence();
        // Only the first listed method is pinned, so changing the order of the methods list breaks
        // this assertion.
        mvc.perform(get("/api/recovery/methods"))
                .andExpect(jsonPath("$[0].code").value("RECOVER_DELETED_DATA_ONLY"));
        mvc.perform(get("/api/recovery/categories"))
                .andExpect(jsonPath("$[*].code", hasItems("MESSAGES", "PHOTOS_VIDEO_AUDIO", "BACKUPS_EXPORTS")));
        // The first root ends in /original/phone, which shows the capability check reads the
        // imported copy of the folder and not the source path given to the acquisition.
        mvc.perform(get("/api/recovery/capability").param("evidenceId", String.valueOf(evidenceId)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.sourcesAvailable").value(true))
                .andExpect(jsonPath("$.roots[0]", endsWith("/original/phone")))
                .andExpect(jsonPath("$.databaseFiles").value(2))
                .andExpect(jsonPath("$.backupContainers").value(1));
    }

    @Test
    void analyzeWritesHashedReportUnderDerivedRecovery() throws Exception {
        long evidenceId = importedEvidence();
        // The same request without acknowledgeLimitations set to true is refused with 400. The
        // flag is required before a report is produced.
        analyze("{\"evidenceId\":" + evidenceId + "}").andExpect(status().isBadRequest());

        // databasesExamined is 1 because the database and its WAL are examined as one group. The
        // thumbnail in DCIM/.thumbnails shares its file name with the camera picture and is
        // reported as a secondary copy linked to it. The ZIP is reported with its entry list.
        JsonNode report = mapper.readTree(analyze("{\"evidenceId\":" + evidenceId + ",\"acknowledgeLimitations\":true}")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.databasesExamined").value(1))
                .andExpect(jsonPath("$.candidates[?(@.artifactType=='SQLITE_REMNANT')].status").value("DELETED_RECORD_REMANT"))
                .andExpect(jsonPath("$.candidates[?(@.artifactType=='SECONDARY_COPY')].details.linkedName")
                        .value("DCIM/Camera/IMG_0001.png"))
                .andExpect(jsonPath("$.candidates[?(@.artifactType=='BACKUP_CONTAINER')].details.entries[0].name")
                        .value("contacts2.db"))
                .andReturn().getResponse().getContentAsString());
        Path reportPath = Path.of(report.get("reportPath").asText());
        // Backslashes are turned into slashes so the suffix check also passes when the path uses
        // Windows separators.
        assertThat(reportPath.getParent().toString().replace('\\', '/')).endsWith("/derived/recovery");
        // The sidecar line starts with the hex digest returned in the response, then two spaces,
        // then the report's bare file name. This is the layout of a sha256sum line.
        assertThat(Files.readString(Path.of(reportPath + ".sha256")))
                .startsWith(report.get("reportSha256").asText() + "  " + reportPath.getFileName());
    }

    @Test
    void categoriesAreNormalizedAndValidated() throws Exception {
        long evidenceId = importedEvidence();
        String prefix = "{\"evidenceId\":" + evidenceId + ",\"acknowledgeLimitations\":true,\"categories\":";
        // " backups_exports" and "BACKUPS_EXPORTS" both normalize to the same code after trimming
        // and upper-casing, so the duplicate collapses and only one category is kept.
        analyze(prefix + "[\" backups_exports\",\"BACKUPS_EXPORTS\"]}")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.categories.length()").value(1))
                .andExpect(jsonPath("$.categories[0]").value("BACKUPS_EXPORTS"));
        // One unknown code rejects the whole request even though MESSAGES is valid, and the error
        // text names the rejected code.
        analyze(prefix + "[\"MESSAGES\",\"LOCATION\"]}")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error", containsString("LOCATION")));
        // A category that is blank after trimming is rejected, not silently dropped.
        analyze(prefix + "[\" \"]}").andExpect(status().isBadRequest());
    }

    private ResultActions analyze(String body) throws Exception {
        return mvc.perform(post("/api/recovery/analyze").contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /** A phone folder (SQLite database with a -wal file, a picture and its thumbnail, a ZIP) imported through J11. */
    private long importedEvidence() throws Exception {
        // Builds the folder layout the scanners look at: databases, DCIM/Camera, DCIM/.thumbnails
        // and backup.
        Path phone = dir.resolve("phone");
        Files.createDirectories(phone.resolve("databases"));
        Files.createDirectories(phone.resolve("DCIM/Camera"));
        Files.createDirectories(phone.resolve("DCIM/.thumbnails"));
        Files.createDirectories(phone.resolve("backup"));
        // Creating a table makes the SQLite driver write a real database file with a header. The
        // -wal written next is only plain text for the string scan to find.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + phone.resolve("databases/mmssms.db"))) {
            c.createStatement().execute("create table sms(body text)");
        }
        Files.writeString(phone.resolve("databases/mmssms.db-wal"), "Meet at the harbour gate");
        // The picture and its thumbnail start with the same bytes but differ in length, so they
        // are not byte-identical copies.
        Files.write(phone.resolve("DCIM/Camera/IMG_0001.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        Files.write(phone.resolve("DCIM/.thumbnails/IMG_0001.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1});
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(phone.resolve("backup/backup.zip")))) {
            zip.putNextEntry(new ZipEntry("contacts2.db"));
            zip.write("SQLite format 3".getBytes());
            zip.closeEntry();
        }
        // System.nanoTime keeps case numbers distinct across tests, which all share one Spring
        // context and database.
        long caseId = id(post("/api/cases"), "{\"caseNumber\":\"REC-" + System.nanoTime() + "\",\"title\":\"t\"}", "caseId");
        long evidenceId = id(post("/api/evidence"), "{\"caseId\":" + caseId + ",\"evidenceType\":\"FOLDER\"}", "evidenceId");
        // Backslashes in the source path are doubled so that a Windows path stays valid inside the
        // JSON string.
        long sessionId = id(post("/api/acquisition"), "{\"caseId\":" + caseId + ",\"evidenceId\":" + evidenceId
                + ",\"acquisitionMethod\":\"IMPORT_DIRECTORY\",\"source\":\"" + phone.toString().replace("\\", "\\\\") + "\"}",
                "acquisitionId");
        // wait=true makes execute return only after the import has run, so the evidence is in
        // place when the caller starts its checks.
        mvc.perform(post("/api/acquisition/" + sessionId + "/execute").param("wait", "true"))
                .andExpect(status().isOk());
        return evidenceId;
    }

    /**
     * Posts the JSON body and reads the named field from the reply as a long. Case, evidence and
     * acquisition ids are passed between calls this way.
     */
    private long id(org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request, String body,
                    String field) throws Exception {
        String json = mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getContentAsString();
        return mapper.readTree(json).get(field).asLong();
    }
}
