/*
 * Runs the investigation endpoints through the full application against evidence that the test
 * acquires itself. Setup builds a phone-like folder of captures, a SQLite database and a ZIP. It
 * acquires the folder with IMPORT_DIRECTORY and the ZIP with IMPORT_FILE, then registers both and
 * inventories the folder. Tests then check registration lookups, file listings and Range previews,
 * profiles, parser runs and their jobs, extraction of archive entries, artifact queries, and the
 * sweep when inventory runs again. A few tests build their own folder or ZIP and register it
 * through the same acquire and register helpers. The expected counts follow directly from the
 * files written here.
 */
package com.aldatix;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * J29-J34 through the running context, on evidence acquired by J11 (IMPORT_DIRECTORY of a folder
 * made here, IMPORT_FILE of a ZIP).
 */
@SpringBootTest
@AutoConfigureMockMvc
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InvestigationJobsTest {

    /**
     * 56 characters holding two URLs. j30 expects bytes 4 to 8 to be "https", and the Range cases
     * are counted on this text, so changing it changes those expectations.
     */
    private static final String LINKS = "see https://example.org/a and http://test.example.net/b\n";
    private static final String I = "/api/investigation";

    @Autowired
    MockMvc mvc;
    @Autowired
    ObjectMapper om;

    /**
     * Instance fields work because the PER_CLASS lifecycle shares one instance across all tests,
     * so values set in setup stay for every test.
     */
    long caseId;
    long folderEvidence;
    long folderReg;
    long zipReg;
    /**
     * Destination folder of the ZIP acquisition; j33 finds the extraction folder from it.
     */
    Path zipStored;
    /**
     * Overwritten by every call to acquire, so it must be read right after the call it belongs to.
     */
    Path lastStored;

    @BeforeAll
    void acquireAndRegister() throws Exception {
        Path src = Files.createTempDirectory("inv-src").resolve("phone");
        // Captures use the "Row: N key=value" text form under _captures, one file for each parser
        // the tests run on them.
        write(src, "_captures/sms/sms.txt", "Row: 0 _id=1, address=+15550100, date=1700000000000, type=1, body=Hi\n");
        write(src, "_captures/call-log/calls.txt", "Row: 0 _id=1, number=+15550100, date=1700000300000, duration=65, type=1\n"
                + "Row: 1 _id=2, number=+15550101, date=1700000400000, duration=0, type=3\n");
        write(src, "_captures/calendar/events.txt", "Row: 0 _id=1, title=Dentist, dtstart=1700100000000, dtend=1700103600000\n");
        write(src, "_captures/contacts/contacts.txt", "Row: 0 _id=1, display_name=Alice, has_phone_number=1\n");
        write(src, "system/build.prop", "ro.product.manufacturer=Acme\nro.product.model=Phone 1\n");
        write(src, "notes/links.txt", LINKS);
        write(src, "notes/empty.txt", "");
        // Only the opening bytes of a PNG, which is enough for the type check in j30 to list it
        // under IMAGES.
        Files.write(Files.createDirectories(src.resolve("DCIM")).resolve("a.png"),
                new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'});
        Files.createDirectories(src.resolve("databases"));
        // Two sms rows. Together with the one row in sms.txt, the android-sms-mms parser gives the
        // 3 records that j32 expects.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + src.resolve("databases/mmssms.db"))) {
            c.createStatement().executeUpdate("CREATE TABLE sms(_id INTEGER PRIMARY KEY, address TEXT, date INTEGER, type INTEGER, body TEXT)");
            c.createStatement().executeUpdate("INSERT INTO sms(address, date, type, body) VALUES ('+15550100', 1700000000000, 1, 'a'), ('+15550101', 1700000100000, 2, 'b')");
        }
        // Three entries, which j31's profile and j32's archive-list both count. The ZIP lies
        // inside the folder, so it is a file of the folder evidence and, on its own, the ZIP
        // evidence too.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(src.resolve("backup.zip")))) {
            for (String[] e : new String[][]{{"_captures/sms/sms.txt", "Row: 0 _id=9, address=+1555, date=1700000900000, type=1, body=zip\n"},
                    {"system/build.prop", "ro.product.model=Zipped\n"}, {"docs/readme.txt", "readme\n"}}) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // nanoTime keeps the case number different between runs that share a store.
        caseId = json(send(post("/api/cases"), "{\"caseNumber\":\"INV-" + System.nanoTime() + "\",\"title\":\"t\"}")).get("caseId").asLong();
        folderEvidence = acquire("IMPORT_DIRECTORY", src);
        long zipEvidence = acquire("IMPORT_FILE", src.resolve("backup.zip"));
        // Read at once, before any other call to acquire overwrites lastStored.
        zipStored = lastStored;
        folderReg = register(folderEvidence);
        zipReg = register(zipEvidence);
        // Inventory runs in setup so that fileId and the file listings find rows whichever test
        // runs first; j30 runs it again.
        mvc.perform(post(I + "/evidences/" + folderReg + "/inventory")).andExpect(status().isOk());
    }

    @Test
    void j29RegistrationListLookupAndVerify() throws Exception {
        // Registering the same evidence a second time is answered with 409.
        send(post(I + "/evidences/register"), "{\"evidenceId\":" + folderEvidence + "}")
                .andExpect(status().isConflict());
        mvc.perform(get(I + "/evidences")).andExpect(jsonPath("$[*].registrationId", hasItems((int) folderReg, (int) zipReg)));
        mvc.perform(get(I + "/evidences").param("caseId", "" + caseId))
                .andExpect(jsonPath("$[*].registrationId", hasItems((int) folderReg, (int) zipReg)));
        // caseId + 1000 is used as a case that holds none of these registrations: the list comes
        // back empty, and the lookup by evidence below gets 400.
        mvc.perform(get(I + "/evidences").param("caseId", "" + (caseId + 1000))).andExpect(jsonPath("$.length()").value(0));
        mvc.perform(get(I + "/evidences/" + folderReg)).andExpect(jsonPath("$.evidenceId").value(folderEvidence));
        mvc.perform(get(I + "/evidences/by-evidence/" + folderEvidence).param("caseId", "" + caseId))
                .andExpect(jsonPath("$.registrationId").value(folderReg));
        mvc.perform(get(I + "/evidences/by-evidence/" + folderEvidence).param("caseId", "" + (caseId + 1000)))
                .andExpect(status().isBadRequest());
        // The stored copy has not changed since acquisition, so verification matches and the
        // snapshot is VERIFIED.
        mvc.perform(post(I + "/evidences/" + folderReg + "/verify"))
                .andExpect(jsonPath("$.matches").value(true)).andExpect(jsonPath("$.snapshotStatus").value("VERIFIED"));
    }

    @Test
    void j30InventoryFilesCountsAndPreview() throws Exception {
        // 10 files: the four captures, build.prop, the two notes, a.png, mmssms.db and backup.zip.
        mvc.perform(post(I + "/evidences/" + folderReg + "/inventory"))
                .andExpect(jsonPath("$.files").value(10)).andExpect(jsonPath("$.noArtefact").value(false));
        mvc.perform(get(I + "/evidences/" + folderReg + "/files").param("magicType", "IMAGES"))
                .andExpect(jsonPath("$[0].relPath").value("DCIM/a.png")).andExpect(jsonPath("$.length()").value(1));
        // The single database is mmssms.db.
        mvc.perform(get(I + "/evidences/" + folderReg + "/files/counts"))
                .andExpect(jsonPath("$[?(@.category=='DATABASES')].count").value(hasItem(1)));
        long links = fileId("notes/links.txt");
        mvc.perform(get(I + "/evidences/" + folderReg + "/files/" + links + "/content"))
                .andExpect(status().isOk()).andExpect(content().string(LINKS));
        // The range 4-8 includes both ends, so it returns five bytes, "https", with 206.
        // Content-Range gives the total length 56.
        mvc.perform(get(I + "/evidences/" + folderReg + "/files/" + links + "/content").header("Range", "bytes=4-8"))
                .andExpect(status().isPartialContent()).andExpect(content().string("https"))
                .andExpect(header().string("Content-Range", "bytes 4-8/" + LINKS.length()));
        // A file id belongs to one registration, so asking for the folder's file under the ZIP
        // registration gets 400.
        mvc.perform(get(I + "/evidences/" + zipReg + "/files/" + links + "/content")).andExpect(status().isBadRequest());
    }

    /** The Range rules of the preview: suffix, open end, clamp; fallbacks serve the whole file; an empty file sends 0 bytes. */
    @Test
    void previewRangeParsing() throws Exception {
        String url = I + "/evidences/" + folderReg + "/files/" + fileId("notes/links.txt") + "/content";
        int n = LINKS.length();
        // With n = 56: "-3" gives the last three characters "/b\n", and "50-" gives characters 50
        // to 55, "net/b\n". An end of 9999 is clamped to 55. A start past the end, a reversed
        // range, two ranges or a unit other than bytes all fall back to the whole file with 200.
        String[][] cases = {{"bytes=-3", "206", LINKS.substring(n - 3)}, {"bytes=50-", "206", LINKS.substring(50)},
                {"bytes=50-9999", "206", LINKS.substring(50)}, {"bytes=9999-", "200", LINKS},
                {"bytes=5-2", "200", LINKS}, {"bytes=0-1,4-5", "200", LINKS}, {"items=0-1", "200", LINKS}};
        for (String[] c : cases) {
            mvc.perform(get(url).header("Range", c[0]))
                    .andExpect(status().is(Integer.parseInt(c[1]))).andExpect(content().string(c[2]));
        }
        // An empty file is sent as 200 with Content-Length 0 rather than as a range.
        mvc.perform(get(I + "/evidences/" + folderReg + "/files/" + fileId("notes/empty.txt") + "/content"))
                .andExpect(status().isOk()).andExpect(header().longValue("Content-Length", 0)).andExpect(content().string(""));
    }

    @Test
    void j31ProfileAndZipEntries() throws Exception {
        // The folder profile counts the same 10 files, and its first hint is messaging-db.
        mvc.perform(get(I + "/evidences/" + folderReg + "/profile"))
                .andExpect(jsonPath("$.files").value(10)).andExpect(jsonPath("$.hints[0].key").value("messaging-db"));
        // Only archive evidence has entries, so the entry listing for the folder registration gets
        // 400.
        mvc.perform(get(I + "/evidences/" + zipReg + "/profile")).andExpect(jsonPath("$.archive.fileCount").value(3));
        mvc.perform(get(I + "/evidences/" + zipReg + "/profile/entries"))
                .andExpect(jsonPath("$[*].path", hasItems("_captures/sms/sms.txt", "docs/readme.txt")));
        mvc.perform(get(I + "/evidences/" + folderReg + "/profile/entries")).andExpect(status().isBadRequest());
    }

    @Test
    void j32ParsersRunAndJobs() throws Exception {
        // Exactly 17 parsers are registered; adding one changes this count.
        mvc.perform(get(I + "/parsers")).andExpect(jsonPath("$.length()").value(17))
                .andExpect(jsonPath("$[*].parserId", hasItems("android-sms-mms", "android-sim", "url-extract")));
        // The SMS count is 1 from sms.txt plus 2 from mmssms.db. Call log has two rows, and
        // calendar, contacts and device-info give one record each.
        String[][] expected = {{"android-sms-mms", "3"}, {"android-call-log", "2"}, {"android-calendar", "1"},
                {"android-contacts", "1"}, {"device-info", "1"}};
        // Keeps the last job id, which is device-info, for the single-job lookup at the end.
        long jobId = 0;
        for (String[] e : expected) {
            jobId = json(mvc.perform(post(I + "/evidences/" + folderReg + "/parse/" + e[0]))
                    .andExpect(jsonPath("$.status").value("COMPLETED"))
                    .andExpect(jsonPath("$.recordsProduced").value(Integer.parseInt(e[1])))).get("jobId").asLong();
        }
        // On the folder, archive-list finds backup.zip and lists its three entries.
        mvc.perform(post(I + "/evidences/" + folderReg + "/parse/archive-list")).andExpect(jsonPath("$.recordsProduced").value(3));
        // Evidence stored as one file: the parser reads that file.
        mvc.perform(post(I + "/evidences/" + zipReg + "/inventory")).andExpect(jsonPath("$.files").value(1));
        // The ZIP registration is one stored file, and archive-list reads that same file, so it
        // also gives 3 records.
        mvc.perform(post(I + "/evidences/" + zipReg + "/parse/archive-list")).andExpect(jsonPath("$.recordsProduced").value(3));
        // An unknown parser id gets 400.
        mvc.perform(post(I + "/evidences/" + folderReg + "/parse/no-such-parser")).andExpect(status().isBadRequest());
        mvc.perform(get(I + "/jobs").param("registrationId", "" + folderReg))
                .andExpect(jsonPath("$[*].parserId", hasItems("android-sms-mms", "archive-list")));
        mvc.perform(get(I + "/jobs/" + jobId)).andExpect(jsonPath("$.parserId").value("device-info"));
    }

    /**
     * Detection parsers on plain files: an app whose manifest is compiled binary XML, a database
     * SQLCipher encrypted (random bytes), a script, plain RAR 5 and RAR 4 archives, a gradient PNG
     * with a zip appended, a photo with a thumbnail, a name with "su" inside a word, a file
     * without extension in a dotted folder, a Latin-1 log.
     */
    @Test
    void j32DetectionParsersReadPlainFiles() throws Exception {
        // A separate folder, so the detection files do not change the counts of the shared folder
        // evidence.
        Path src = Files.createTempDirectory("inv-detect").resolve("phone");
        // An APK here is a ZIP holding only the compiled manifest built by binaryManifest.
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(apk)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(binaryManifest());
        }
        put(src, "app/app.apk", apk.toByteArray());
        byte[] random = new byte[4096];
        // Seed 7 gives the same 4096 bytes on every run. Bytes with no recognisable header are
        // what crypto-detect has to report as SQLCipher.
        new Random(7).nextBytes(random);
        put(src, "databases/secure.db", random);
        write(src, "www/app.js", "console.log('hi');\n");
        // Small RAR 5 and RAR 4 archives. crypto-detect must report both as clean, not encrypted.
        put(src, "archives/plain.rar", new byte[]{'R', 'a', 'r', '!', 0x1A, 7, 1, 0, 0, 0, 0, 0, 3, 1, 0, 0,
                0, 0, 0, 0, 11, 2, 2, 5, 0, 5, 0x20, 0, 1, 2, 'a', 'b', 'h', 'e', 'l', 'l', 'o'});
        put(src, "archives/plain4.rar", new byte[]{'R', 'a', 'r', '!', 0x1A, 7, 0, 0, 0, 0x73, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0x74, 0, 0, 32, 0});
        ByteArrayOutputStream polyglot = new ByteArrayOutputStream();
        // put writes the gradient PNG as a file of its own and returns its bytes, which also begin
        // polyglot.png. A ZIP with one empty entry is then appended to them.
        polyglot.write(put(src, "DCIM/gradient.png", image("png", 300, false)));
        try (ZipOutputStream zip = new ZipOutputStream(polyglot)) {
            zip.putNextEntry(new ZipEntry("a.txt"));
        }
        put(src, "DCIM/polyglot.png", polyglot.toByteArray());
        byte[] thumb = image("jpg", 16, false);
        byte[] photo = image("jpg", 200, true);
        // Layout: the first two bytes of the photo, a segment marked 0xFFE1 whose length field
        // counts itself, the six "Exif\0\0" bytes and the thumbnail, then the rest of the photo.
        // The size photo + thumb + 10 fits exactly: 2 + 2 + 2 + 6 + thumb + (photo - 2).
        put(src, "DCIM/photo.jpg", ByteBuffer.allocate(photo.length + thumb.length + 10).put(photo, 0, 2)
                .putShort((short) 0xFFE1).putShort((short) (thumb.length + 8)).put("Exif\0\0".getBytes(StandardCharsets.US_ASCII))
                .put(thumb).put(photo, 2, photo.length - 2).array());
        // "su" appears inside the word "results". The file must still come out clean from
        // file-anomaly.
        write(src, "notes/results.txt", "all fine\n");
        // A PNG with no extension in a folder whose name has dots; file-anomaly must report it
        // clean.
        put(src, "data/com.example.cam/cover", image("png", 300, false));
        // Encoded as ISO-8859-1, so the é byte is not valid UTF-8, and the URL must still be
        // extracted.
        put(src, "logs/latin1.log", "caf\u00e9 https://example.org/menu\n".getBytes(StandardCharsets.ISO_8859_1));
        long reg = register(acquire("IMPORT_DIRECTORY", src));
        // The 11 files written above.
        mvc.perform(post(I + "/evidences/" + reg + "/inventory")).andExpect(jsonPath("$.files").value(11));
        for (String parser : List.of("apk-permissions", "crypto-detect", "file-anomaly", "steg-detect", "url-extract")) {
            mvc.perform(post(I + "/evidences/" + reg + "/parse/" + parser)).andExpect(jsonPath("$.status").value("COMPLETED"));
        }
        // The first record of the APK must carry the package, version code and permission written
        // by binaryManifest.
        JsonNode app = data(reg, "apk-permissions", "app/app.apk").get(0);
        assertThat(app.get("status").asText()).isEqualTo("ok");
        assertThat(app.get("packageName").asText()).isEqualTo("com.example.app");
        assertThat(app.get("versionCode").asText()).isEqualTo("7");
        assertThat(app.get("permissions").toString()).isEqualTo("[\"android.permission.CAMERA\"]");
        assertThat(data(reg, "crypto-detect", "databases/secure.db").get(0).path("sqlcipher").asBoolean()).isTrue();
        // A script and the two RAR archives must not be taken for encrypted data.
        for (String plain : List.of("www/app.js", "archives/plain.rar", "archives/plain4.rar")) {
            assertThat(data(reg, "crypto-detect", plain).get(0).get("status").asText()).as(plain).isEqualTo("clean");
        }
        assertThat(data(reg, "file-anomaly", "DCIM/polyglot.png")).anyMatch(d -> d.path("anomalyType").asText().equals("POLYGLOT"));
        for (String plain : List.of("notes/results.txt", "data/com.example.cam/cover")) {
            assertThat(data(reg, "file-anomaly", plain).get(0).get("status").asText()).as(plain).isEqualTo("clean");
        }
        // Neither the gradient, which has an alpha band, nor the photo with its thumbnail may get
        // an LSB anomaly or an appended-data length.
        for (String image : List.of("DCIM/gradient.png", "DCIM/photo.jpg")) {
            JsonNode steg = data(reg, "steg-detect", image).get(0);
            assertThat(steg.has("lsbAnomaly") || steg.has("appendedDataLength")).as(image).isFalse();
        }
        assertThat(data(reg, "url-extract", "logs/latin1.log").get(0).path("url").asText()).isEqualTo("https://example.org/menu");
    }

    @Test
    void j33ParseEntriesTwiceKeepsBothCopies() throws Exception {
        // Of the two entries, only sms.txt gives an SMS record, so each run produces 1.
        String body = "{\"parserId\":\"android-sms-mms\",\"entries\":[\"_captures/sms/sms.txt\",\"system/build.prop\"]}";
        for (int i = 0; i < 2; i++) {
            send(post(I + "/evidences/" + zipReg + "/parse-entries"), body)
                    .andExpect(jsonPath("$.status").value("COMPLETED")).andExpect(jsonPath("$.recordsProduced").value(1));
        }
        // Entries are extracted to derived/zip-extract, two levels above the stored file. Names
        // carry a running number, so the second run adds 002 and 003 rather than overwriting 000
        // and 001.
        Path derived = zipStored.getParent().getParent().resolve("derived/zip-extract");
        try (var files = Files.list(derived)) {
            assertThat(files.map(p -> p.getFileName().toString()).sorted().toList())
                    .containsExactly("000-sms.txt", "001-build.prop", "002-sms.txt", "003-build.prop");
        }
    }

    /** An entry whose data runs past the size the archive declares for it is skipped, not written out whole. */
    @Test
    void j33EntryPastItsDeclaredSizeIsSkipped() throws Exception {
        // The entry holds LINKS 20 times, 1120 bytes, far more than the 10 bytes declared below.
        Path zip = Files.createTempDirectory("inv-zip").resolve("declared.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("notes/links.txt"));
            out.write(LINKS.repeat(20).getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = Files.readAllBytes(zip);
        // The central directory declares 10 bytes for the entry.
        int central = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("PK\1\2");
        // Writes 10, little-endian, 24 bytes into the first central directory record. Nothing else
        // in the file changes.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(central + 24, 10);
        Files.write(zip, bytes);
        // The entry is skipped, so the run produces no records and a warning names the declared
        // size 10.
        send(post(I + "/evidences/" + register(acquire("IMPORT_FILE", zip)) + "/parse-entries"),
                "{\"parserId\":\"url-extract\",\"entries\":[\"notes/links.txt\"]}")
                .andExpect(jsonPath("$.recordsProduced").value(0))
                .andExpect(jsonPath("$.warnings", hasItem(containsString("past its declared size 10"))));
    }

    @Test
    void j34ArtifactsByCategoryAndCounts() throws Exception {
        // Runs the calendar parser itself, so this test does not depend on j32 having run first.
        mvc.perform(post(I + "/evidences/" + folderReg + "/parse/android-calendar")).andExpect(status().isOk());
        mvc.perform(get(I + "/artifacts").param("registrationId", "" + folderReg).param("category", "calendar"))
                .andExpect(jsonPath("$[0].data.fields.title").value("Dentist"))
                .andExpect(jsonPath("$[0].sourceRelPath").value("_captures/calendar/events.txt"));
        // Counts are filtered by both registration and case. A case that does not own the
        // registration gets 400.
        mvc.perform(get(I + "/artifacts/counts").param("registrationId", "" + folderReg).param("caseId", "" + caseId))
                .andExpect(jsonPath("$[?(@.category=='calendar')].count", hasItem(org.hamcrest.Matchers.greaterThan(0))));
        mvc.perform(get(I + "/artifacts/counts").param("registrationId", "" + folderReg).param("caseId", "" + (caseId + 1000)))
                .andExpect(status().isBadRequest());
    }

    /** A re-run sweeps rows of files gone from disk, except rows a parsed record points to. */
    @Test
    void inventoryRerunKeepsRowsThatRecordsPointTo() throws Exception {
        Path src = Files.createTempDirectory("inv-sweep").resolve("phone");
        // The call log has one row, which the parser below turns into a record that points at this
        // file.
        write(src, "_captures/call-log/calls.txt", "Row: 0 _id=1, number=1, date=1700000300000, type=1\n");
        write(src, "notes/other.txt", "x\n");
        long reg = register(acquire("IMPORT_DIRECTORY", src));
        Path stored = lastStored;
        mvc.perform(post(I + "/evidences/" + reg + "/inventory")).andExpect(jsonPath("$.files").value(2));
        mvc.perform(post(I + "/evidences/" + reg + "/parse/android-call-log")).andExpect(jsonPath("$.recordsProduced").value(1));
        List<String> rels = new ArrayList<>();
        // Deletes every listed file from the stored copy, not from the source. The order check
        // confirms that both files were listed.
        for (JsonNode f : json(mvc.perform(get(I + "/evidences/" + reg + "/files")))) {
            rels.add(f.get("relPath").asText());
            Files.delete(stored.resolve(f.get("relPath").asText()));
        }
        assertThat(rels).containsExactly("_captures/call-log/calls.txt", "notes/other.txt");
        // The rerun finds no files on disk. The row for notes/other.txt is swept, while the
        // call-log row stays because the record made above points to it.
        mvc.perform(post(I + "/evidences/" + reg + "/inventory")).andExpect(jsonPath("$.files").value(0));
        mvc.perform(get(I + "/evidences/" + reg + "/files"))
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].relPath").value("_captures/call-log/calls.txt"));
    }

    /**
     * Creates evidence and an acquisition session for it, then executes the session with
     * wait=true, so the call returns only once the status is COMPLETED. The source path goes into
     * the JSON as it is.
     */
    private long acquire(String method, Path source) throws Exception {
        long evidenceId = json(send(post("/api/evidence"), "{\"caseId\":" + caseId + ",\"evidenceType\":\"MOBILE_DEVICE\"}"))
                .get("evidenceId").asLong();
        long sessionId = json(send(post("/api/acquisition"), "{\"caseId\":" + caseId + ",\"evidenceId\":" + evidenceId
                + ",\"acquisitionMethod\":\"" + method + "\",\"source\":\"" + source + "\"}")).get("acquisitionId").asLong();
        // The destination of the acquired copy is kept in lastStored for the caller.
        lastStored = Path.of(json(mvc.perform(post("/api/acquisition/" + sessionId + "/execute").param("wait", "true"))
                .andExpect(jsonPath("$.status").value("COMPLETED"))).get("destination").asText());
        return evidenceId;
    }

    /**
     * A first registration must be answered with 201; the new registration id is returned.
     */
    private long register(long evidenceId) throws Exception {
        return json(send(post(I + "/evidences/register"), "{\"evidenceId\":" + evidenceId + "}")
                .andExpect(status().isCreated())).get("registrationId").asLong();
    }

    /**
     * Always searches the files of folderReg, whichever registration a test is using. A missing
     * path ends in an AssertionError naming it.
     */
    private long fileId(String relPath) throws Exception {
        for (JsonNode f : json(mvc.perform(get(I + "/evidences/" + folderReg + "/files")))) {
            if (f.get("relPath").asText().equals(relPath)) {
                return f.get("fileId").asLong();
            }
        }
        throw new AssertionError(relPath);
    }

    /** The data of the records one parser run made for one file of the registration. */
    private List<JsonNode> data(long reg, String parserId, String relPath) throws Exception {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode r : json(mvc.perform(get(I + "/artifacts").param("registrationId", "" + reg)
                .param("category", parserId).param("limit", "1000")))) {
            if (r.path("sourceRelPath").asText().equals(relPath)) {
                found.add(r.get("data"));
            }
        }
        return found;
    }

    /**
     * A compiled AndroidManifest.xml: file chunk, UTF-16 string pool, android namespace, then
     * manifest (package, android:versionCode 7) holding uses-permission (android:name).
     */
    private static byte[] binaryManifest() {
        // Index positions matter: the chunks below refer to strings by index, for example 2 for
        // manifest and 8 for versionCode.
        String[] pool = {"android", "http://schemas.android.com/apk/res/android", "manifest", "package", "com.example.app",
                "uses-permission", "name", "android.permission.CAMERA", "versionCode"};
        // 1024 bytes is room enough; the result is cut to the bytes actually written.
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // The second int is the total size, filled in at the end.
        b.putInt(0x00080003).putInt(0);
        // The pool header is seven ints, 28 bytes, so the strings start 28 + 4 per string after
        // the chunk start. The chunk size is filled in after the strings.
        b.putInt(0x001C0001).putInt(0).putInt(pool.length).putInt(0).putInt(0).putInt(28 + 4 * pool.length).putInt(0);
        int offset = 0;
        for (String s : pool) {
            b.putInt(offset);
            // Each string takes 2 bytes of length, 2 per character and 2 for the terminator, which
            // is 4 + 2 * length. "android" has 7 characters and takes 18, so the second string
            // starts at 18.
            offset += 4 + 2 * s.length();
        }
        for (String s : pool) {
            b.putShort((short) s.length()).put((s + "\0").getBytes(StandardCharsets.UTF_16LE));
        }
        // Pads the pool to a multiple of four bytes before the next chunk.
        while (b.position() % 4 != 0) {
            b.put((byte) 0);
        }
        // Pool size is the current position minus the 8 bytes before the pool.
        b.putInt(12, b.position() - 8);
        // Namespace chunk of 24 bytes, referring to pool strings 0 and 1.
        b.putInt(0x00100100).putInt(24).putInt(1).putInt(-1).putInt(0).putInt(1);
        // Attributes: namespace, name, raw string (-1: none), value size and type (0x03 string, 0x10 int), value
        startElement(b, 2, new int[]{-1, 3, 4, 0x03000008, 4}, new int[]{1, 8, -1, 0x10000008, 7});
        // uses-permission (5) with name (6) set to android.permission.CAMERA (7) in namespace 1.
        startElement(b, 5, new int[]{1, 6, 7, 0x03000008, 7});
        // End elements close in reverse order: uses-permission, then manifest.
        for (int name : new int[]{5, 2}) {
            b.putInt(0x00100103).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(name);
        }
        // Total file size goes into the second int of the file header.
        b.putInt(4, b.position());
        return Arrays.copyOf(b.array(), b.position());
    }

    private static void startElement(ByteBuffer b, int name, int[]... attributes) {
        // Element chunk size is 36 bytes of header plus 20 for each attribute of five ints.
        b.putInt(0x00100102).putInt(36 + 20 * attributes.length).putInt(1).putInt(-1)
                .putInt(-1).putInt(name).putInt(0x00140014).putShort((short) attributes.length).putShort((short) 0).putInt(0);
        for (int[] attribute : attributes) {
            for (int v : attribute) {
                b.putInt(v);
            }
        }
    }

    /** A square image: a left-to-right gradient, or random noise. */
    private static byte[] image(String format, int size, boolean noise) throws Exception {
        // PNGs carry an opaque alpha band, as screenshots do.
        BufferedImage image = new BufferedImage(size, size, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        // Seed 3 makes the noise image the same on every run.
        Random random = new Random(3);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // For size 300 and x = 150, v = 127, giving red 127, green 128 and blue 127 / 2 +
                // 64 = 127.
                int v = x * 255 / size;
                image.setRGB(x, y, 0xFF000000 | (noise ? random.nextInt(1 << 24) : v << 16 | (255 - v) << 8 | (v / 2 + 64)));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private ResultActions send(MockHttpServletRequestBuilder request, String body) throws Exception {
        // Every JSON request body goes through here with the JSON content type.
        return mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private JsonNode json(ResultActions result) throws Exception {
        // Parses the response body into a tree, whatever the status was.
        return om.readTree(result.andReturn().getResponse().getContentAsString());
    }

    private static void write(Path root, String rel, String text) throws Exception {
        // Creates the parent folders first, so nested relative paths can be written in one call.
        Files.createDirectories(root.resolve(rel).getParent());
        Files.writeString(root.resolve(rel), text);
    }

    private static byte[] put(Path root, String rel, byte[] bytes) throws Exception {
        Files.createDirectories(root.resolve(rel).getParent());
        Files.write(root.resolve(rel), bytes);
        // Returns the bytes it wrote so the caller can reuse them, as the polyglot image does.
        return bytes;
    }
}
