/*
 * Tests the investigation tags, annotations and timeline through the running context. @BeforeAll
 * writes SMS, call-log and calendar capture files once, then imports, registers, inventories and
 * parses that folder twice. This gives two registrations with identical records, so records from
 * one can be offered under the other. All tests share these registrations and the one database, so
 * tags, assignments and runs made by one test are visible to the others. Each test therefore makes
 * its tags with unique names and checks only counts that other tests cannot change.
 */
package com.aldatix.tags;

import com.aldatix.repository.DiscoveredFileRepository;
import com.aldatix.repository.ParsingJobRepository;
import com.aldatix.repository.RecordTagRepository;
import com.aldatix.repository.TimelineEventRepository;
import com.aldatix.repository.TimelineRunRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** J35-J38 through the running context, over SMS, call-log and calendar records parsed through J32. */
@SpringBootTest
@AutoConfigureMockMvc
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TagsTimelineJobsTest {

    /**
     * Base path of every investigation endpoint used below.
     */
    private static final String API = "/api/investigation";

    @Autowired
    MockMvc mvc;

    @Autowired
    ObjectMapper mapper;

    @Autowired
    ParsingJobRepository jobs;
    @Autowired
    DiscoveredFileRepository files;
    @Autowired
    RecordTagRepository recordTags;
    @Autowired
    TimelineRunRepository runs;
    @Autowired
    TimelineEventRepository events;

    @TempDir
    static Path phone;

    /**
     * Both are filled once by parsedRecords and read by every test. They are instance fields,
     * which works because the class runs with one instance for all tests.
     */
    long registration;
    long otherRegistration;

    /**
     * Sends a JSON body and leaves status checks to the caller.
     */
    private ResultActions send(MockHttpServletRequestBuilder request, String body) throws Exception {
        return mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private JsonNode json(ResultActions result) throws Exception {
        return mapper.readTree(result.andReturn().getResponse().getContentAsString());
    }

    /**
     * Eight characters of a random UUID keep case numbers and tag names apart across tests and
     * repeated runs against the same database.
     */
    private static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Imports a capture folder as a new evidence item, registers, inventories and parses it. */
    private long parsedRegistration(Path folder) throws Exception {
        long caseId = json(send(post("/api/cases"), "{\"caseNumber\":\"" + unique("TAG") + "\",\"title\":\"T\"}"))
                .get("caseId").asLong();
        long evidenceId = json(send(post("/api/evidence"), "{\"caseId\":" + caseId + "}")).get("evidenceId").asLong();
        long session = json(send(post("/api/acquisition"), "{\"caseId\":" + caseId + ",\"evidenceId\":" + evidenceId
                + ",\"acquisitionMethod\":\"IMPORT_DIRECTORY\",\"source\":\"" + folder + "\"}")).get("acquisitionId").asLong();
        // The acquisition must finish before registration, so wait=true makes execute return only
        // once the import is done.
        mvc.perform(post("/api/acquisition/" + session + "/execute?wait=true")).andExpect(status().isOk());
        long id = json(send(post(API + "/evidences/register"), "{\"evidenceId\":" + evidenceId + "}"))
                .get("registrationId").asLong();
        mvc.perform(post(API + "/evidences/" + id + "/inventory")).andExpect(status().isOk());
        // Each parser must report COMPLETED, or the tests that count records would start from
        // partial data.
        for (String parser : List.of("android-sms-mms", "android-call-log", "android-calendar")) {
            mvc.perform(post(API + "/evidences/" + id + "/parse/" + parser)).andExpect(jsonPath("$.status").value("COMPLETED"));
        }
        return id;
    }

    /**
     * Collects the recordId of every artifact in one category of one registration, in the order
     * the endpoint returns them.
     */
    private List<Long> recordIds(long registrationId, String category) throws Exception {
        List<Long> ids = new ArrayList<>();
        json(mvc.perform(get(API + "/artifacts").param("registrationId", "" + registrationId)
                .param("category", category))).forEach(r -> ids.add(r.get("recordId").asLong()));
        return ids;
    }

    private long createTag(String body) throws Exception {
        // Requires 201 Created and returns the new tagId.
        return json(send(post(API + "/tags"), body).andExpect(status().isCreated())).get("tagId").asLong();
    }

    @BeforeAll
    void parsedRecords() throws Exception {
        Files.createDirectories(phone.resolve("_captures/sms"));
        Files.createDirectories(phone.resolve("_captures/call-log"));
        Files.createDirectories(phone.resolve("_captures/calendar"));
        // The second SMS body runs onto a new line that is not a Row line. The timeline later
        // shows it as "Meeting moved to Friday", so the continuation is joined with a space. The
        // third row has NULL address and date.
        Files.writeString(phone.resolve("_captures/sms/sms.txt"), """
                Row: 0 _id=1, address=+15550001, date=1700000300000, type=1, body=Hi there, see you at 5
                Row: 1 _id=2, address=+15550001, date=1700000100000, type=2, body=Meeting moved
                to Friday
                Row: 2 _id=3, address=NULL, date=NULL, type=1, body=undated
                """);
        Files.writeString(phone.resolve("_captures/call-log/calls.txt"), """
                Row: 0 _id=1, number=+15550001, name=Alice, date=1700000200000, duration=125, type=2
                Row: 1 _id=2, number=+15550002, name=NULL, date=1700000400000, duration=0, type=3
                """);
        // Standup uses millisecond values, while Holiday uses ten-digit second values. The Holiday
        // row names allDay twice, first 0 then 1, and is summarised as all-day, so the later value
        // applies.
        Files.writeString(phone.resolve("_captures/calendar/events.txt"), """
                Row: 0 _id=1, title=Standup, dtstart=1700000000000, dtend=1700002700000, allDay=0, calendar_timezone=Europe/Berlin
                Row: 1 _id=2, title=Holiday, dtstart=1700006400, dtend=1700179200, allDay=0, calendar_timezone=GMT+2, mutators=com.x, allDay=1
                """);
        // Parsed twice from the same folder, so otherRegistration holds copies of the same records
        // under different record ids.
        registration = parsedRegistration(phone);
        otherRegistration = parsedRegistration(phone);
    }

    @Test
    void tagLibraryShortcutsAndSettings() throws Exception {
        // The suggested tags Confidential and Requires Review are in the library without any test
        // creating them.
        mvc.perform(get(API + "/tags")).andExpect(jsonPath("$[*].name", hasItems("Confidential", "Requires Review")));
        String name = unique("Budget");
        // The color is trimmed and lower-cased, and the shortcut has its spaces removed and each
        // part capitalised. The update below shows both stored forms.
        long id = createTag("{\"name\":\"" + name + "\",\"color\":\" #2F81F7 \",\"shortcut\":\"ctrl + shift + q\"}");
        // The same name in lower case is refused, so tag names are unique without regard to case.
        send(post(API + "/tags"), "{\"name\":\"" + name.toLowerCase() + "\"}").andExpect(status().isBadRequest());
        send(post(API + "/tags"), "{\"name\":\"" + unique("C") + "\",\"color\":\"blue\"}").andExpect(status().isBadRequest());
        // This update sends neither color nor shortcut, and both keep their stored values.
        send(put(API + "/tags/" + id), "{\"name\":\"" + name + " 2\",\"enabled\":false}")
                .andExpect(jsonPath("$.color").value("#2f81f7"))
                .andExpect(jsonPath("$.shortcut").value("Ctrl+Shift+Q"))
                .andExpect(jsonPath("$.enabled").value(false));
        // The dedicated shortcut endpoint normalizes the same way: alt+f5 becomes Alt+F5.
        send(put(API + "/tags/" + id + "/shortcut"), "{\"shortcut\":\"alt+f5\"}").andExpect(jsonPath("$.shortcut").value("Alt+F5"));
        // Resetting shortcuts gives Confidential back Ctrl+Alt+1.
        mvc.perform(post(API + "/tags/shortcuts/reset"))
                .andExpect(jsonPath("$[?(@.name=='Confidential')].shortcut").value("Ctrl+Alt+1"));
        // The settings flag persists, and the GET that follows reads it back.
        send(put(API + "/tags/settings"), "{\"shortcutsEnabled\":false}").andExpect(jsonPath("$.shortcutsEnabled").value(false));
        mvc.perform(get(API + "/tags/settings")).andExpect(jsonPath("$.shortcutsEnabled").value(false));
        mvc.perform(delete(API + "/tags/" + id)).andExpect(status().isNoContent());
        // Deleting an id that is already gone gives 400, not 404.
        mvc.perform(delete(API + "/tags/" + id)).andExpect(status().isBadRequest());
    }

    @Test
    void shortcutClashOnCreateAndUpdateIsRefusedButOwnShortcutIsNot() throws Exception {
        // Shortcuts are compared after normalization: ctrl+shift+f9 and shift+ctrl+f9 both clash
        // with Ctrl+Shift+F9. The clash is refused on create, on general update and on the
        // shortcut endpoint.
        long first = createTag("{\"name\":\"" + unique("A") + "\",\"shortcut\":\"Ctrl+Shift+F9\"}");
        send(post(API + "/tags"), "{\"name\":\"" + unique("C") + "\",\"shortcut\":\"ctrl+shift+f9\"}")
                .andExpect(status().isBadRequest());
        long second = createTag("{\"name\":\"" + unique("B") + "\"}");
        send(put(API + "/tags/" + second), "{\"shortcut\":\"shift+ctrl+f9\"}").andExpect(status().isBadRequest());
        send(put(API + "/tags/" + second + "/shortcut"), "{\"shortcut\":\"Ctrl+Shift+F9\"}").andExpect(status().isBadRequest());
        // Setting a tag's own shortcut again in different case is not a clash with itself.
        send(put(API + "/tags/" + first), "{\"shortcut\":\"ctrl+shift+F9\"}").andExpect(status().isOk());
    }

    /** A suggested tag seeded again after its deletion passes over Ctrl+Alt+7 when another tag holds it. */
    @Test
    void reseededSuggestedTagTakesAFreeShortcut() throws Exception {
        // The reply is not checked, because the PUT may be refused when another tag already holds
        // Ctrl+Alt+7.
        long holder = createTag("{\"name\":\"" + unique("Hold") + "\"}");
        // Afterwards Ctrl+Alt+7 is held: by this tag, or else by the tag that already had it.
        send(put(API + "/tags/" + holder + "/shortcut"), "{\"shortcut\":\"Ctrl+Alt+7\"}");
        // Deletes only the first suggested tag that does not hold Ctrl+Alt+7.
        for (JsonNode tag : json(mvc.perform(get(API + "/tags")))) {
            if (tag.get("suggested").asBoolean() && !"Ctrl+Alt+7".equals(tag.path("shortcut").asText())) {
                mvc.perform(delete(API + "/tags/" + tag.get("tagId").asLong())).andExpect(status().isNoContent());
                break;
            }
        }
        List<String> shortcuts = new ArrayList<>();
        // asText(null) turns a missing or null shortcut into null, so tags without a shortcut are
        // left out of the duplicate check.
        json(mvc.perform(get(API + "/tags"))).forEach(t -> shortcuts.add(t.path("shortcut").asText(null)));
        assertThat(shortcuts.stream().filter(s -> s != null)).doesNotHaveDuplicates();
    }

    @Test
    void tagsAreAssignedWithinOneRegistrationListedFilteredAndRemoved() throws Exception {
        long tag = createTag("{\"name\":\"" + unique("Rel") + "\"}");
        List<Long> sms = recordIds(registration, "sms");
        // The first SMS record of the other registration, which has the same content but a
        // different record id.
        long foreign = recordIds(otherRegistration, "sms").get(0);
        // A record of another registration is rejected and never tagged.
        send(post(API + "/tags/assign"), "{\"registrationId\":" + registration + ",\"recordIds\":[" + sms.get(0) + ","
                + sms.get(0) + "," + foreign + "],\"tagIds\":[" + tag + "]}")
                .andExpect(jsonPath("$.recordsInScope").value(1))
                .andExpect(jsonPath("$.recordsOutsideScopeRejected").value(1));
        // When every record given is out of scope, the whole request is refused.
        send(post(API + "/tags/assign"), "{\"registrationId\":" + registration + ",\"recordIds\":[" + foreign
                + "],\"tagIds\":[" + tag + "]}").andExpect(status().isBadRequest());
        // Giving a category instead of record ids tags every record of that category. The two
        // call-log rows give two assignments with scope ARTIFACT.
        send(post(API + "/tags/assign"), "{\"registrationId\":" + registration + ",\"category\":\"call-logs\",\"tagIds\":["
                + tag + "]}").andExpect(jsonPath("$.scope").value("ARTIFACT")).andExpect(jsonPath("$.assignmentsCreated").value(2));
        // One SMS plus two calls make three assignments of this tag, and the other registration
        // has none.
        mvc.perform(get(API + "/tags/assignments").param("registrationId", "" + registration))
                .andExpect(jsonPath("$[?(@.tagId==" + tag + ")]", hasSize(3)));
        mvc.perform(get(API + "/tags/assignments").param("registrationId", "" + otherRegistration))
                .andExpect(jsonPath("$[?(@.tagId==" + tag + ")]", hasSize(0)));
        JsonNode onRecord = json(mvc.perform(get(API + "/artifacts/" + sms.get(0) + "/tags")));
        assertThat(onRecord).hasSize(1);
        // Filtering by tag returns only the tagged SMS. untaggedOnly leaves the other two of the
        // three SMS.
        mvc.perform(get(API + "/artifacts").param("registrationId", "" + registration).param("category", "sms")
                .param("tagIds", "" + tag)).andExpect(jsonPath("$[*].recordId", contains(sms.get(0).intValue())));
        mvc.perform(get(API + "/artifacts").param("registrationId", "" + registration).param("category", "sms")
                .param("untaggedOnly", "true")).andExpect(jsonPath("$", hasSize(2)));
        // Unassigning removes only the pair given, and removed counts 1.
        send(post(API + "/tags/unassign"), "{\"registrationId\":" + registration + ",\"recordIds\":[" + sms.get(0)
                + "],\"tagIds\":[" + tag + "]}").andExpect(jsonPath("$.removed").value(1));
        // Takes the first recordTagId in this registration's list and deletes that assignment
        // directly by its id.
        long callAssignment = json(mvc.perform(get(API + "/tags/assignments").param("registrationId", "" + registration)))
                .findValues("recordTagId").get(0).asLong();
        mvc.perform(delete(API + "/tags/assignments/" + callAssignment)).andExpect(status().isNoContent());
        // Deleting a tag still assigned to records removes those assignments with it.
        mvc.perform(delete(API + "/tags/" + tag)).andExpect(status().isNoContent());
        mvc.perform(get(API + "/tags/assignments").param("registrationId", "" + registration))
                .andExpect(jsonPath("$[?(@.tagId==" + tag + ")]", hasSize(0)));
    }

    @Test
    void annotationsAreAddedListedAndDeleted() throws Exception {
        // The first calendar record is Standup, created by the shared @BeforeAll.
        long record = recordIds(registration, "calendar").get(0);
        // The type is trimmed and upper-cased and the body is trimmed.
        long note = json(send(post(API + "/artifacts/" + record + "/annotations"), "{\"type\":\" note \",\"body\":\" check \"}")
                .andExpect(status().isCreated()).andExpect(jsonPath("$.type").value("NOTE"))
                .andExpect(jsonPath("$.body").value("check"))).get("annotationId").asLong();
        // A NOTE needs a body, while a BOOKMARK is accepted without one.
        send(post(API + "/artifacts/" + record + "/annotations"), "{\"type\":\"NOTE\"}").andExpect(status().isBadRequest());
        send(post(API + "/artifacts/" + record + "/annotations"), "{\"type\":\"BOOKMARK\"}").andExpect(status().isCreated());
        // Annotations of one record come back in creation order.
        mvc.perform(get(API + "/artifacts/" + record + "/annotations")).andExpect(jsonPath("$[*].type", contains("NOTE", "BOOKMARK")));
        mvc.perform(get(API + "/annotations").param("registrationId", "" + registration))
                .andExpect(jsonPath("$[*].recordId", hasItems((int) record)));
        mvc.perform(delete(API + "/annotations/" + note)).andExpect(status().isNoContent());
        mvc.perform(get(API + "/artifacts/" + record + "/annotations")).andExpect(jsonPath("$[*].type", contains("BOOKMARK")));
    }

    /** A source whose events cannot be stored becomes a warning; the run keeps the other sources' events. */
    @Test
    void aSourceThatCannotBeStoredLeavesTheRestOfTheRun() throws Exception {
        // A separate folder and registration, so the failing row does not touch the shared
        // records.
        Path folder = Files.createTempDirectory("timeline-phone");
        Files.createDirectories(folder.resolve("_captures/sms"));
        Files.createDirectories(folder.resolve("_captures/call-log"));
        // The date text is longer than the 120 characters an event keeps of it.
        Files.writeString(folder.resolve("_captures/sms/sms.txt"),
                "Row: 0 _id=1, address=+15550001, date=" + "x".repeat(130) + ", type=1, body=Hi\n");
        Files.writeString(folder.resolve("_captures/call-log/calls.txt"),
                "Row: 0 _id=1, number=+15550002, date=1700000400000, duration=0, type=3\n");
        // Only the call-log row becomes an event, so eventsCreated is 1. The failing SMS source
        // shows up as the first warning, and the run is still created with 201.
        send(post(API + "/timeline/runs"), "{\"registrationId\":" + parsedRegistration(folder)
                + ",\"sources\":[\"sms\",\"call-logs\"]}")
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.eventsCreated").value(1))
                .andExpect(jsonPath("$.warnings[0]", startsWith("sms: extraction failed")));
    }

    /** Rows printed or hashed after their session has closed leave their lazy links unread. */
    @Test
    void loadedRowsPrintAndHashAfterTheirSession() throws Exception {
        // Tagging the calendar records and creating a run make sure the record tag, run and event
        // tables each hold at least one row to load.
        send(post(API + "/tags/assign"), "{\"registrationId\":" + registration + ",\"category\":\"calendar\",\"tagIds\":["
                + createTag("{\"name\":\"" + unique("Row") + "\"}") + "]}").andExpect(status().isOk());
        send(post(API + "/timeline/runs"), "{\"registrationId\":" + registration + "}").andExpect(status().isCreated());
        List<JpaRepository<?, Long>> repositories = List.of(jobs, files, recordTags, runs, events);
        for (JpaRepository<?, Long> repository : repositories) {
            // findAll returns entities whose session is already closed when the assertions run.
            // hashCode and toString must not touch lazy associations, or they would fail here.
            Object row = repository.findAll().get(0);
            // The entity class name labels the assertion, so a failure shows which repository's
            // row broke.
            assertThatCode(() -> row.hashCode()).as(row.getClass().getSimpleName()).doesNotThrowAnyException();
            assertThatCode(row::toString).as(row.getClass().getSimpleName()).doesNotThrowAnyException();
        }
    }

    @Test
    void timelineRunGivesEventsInTimeOrder() throws Exception {
        mvc.perform(get(API + "/timeline/sources")).andExpect(jsonPath("$.sources", hasItems("sms", "call-logs", "calendar")));
        // An unknown source name is refused with 400.
        send(post(API + "/timeline/runs"), "{\"registrationId\":" + registration + ",\"sources\":[\"bogus\"]}")
                .andExpect(status().isBadRequest());
        // Three SMS, two calls and two calendar rows make 7 events. One record is counted as
        // skipped.
        long run = json(send(post(API + "/timeline/runs"), "{\"registrationId\":" + registration
                + ",\"sources\":[\"sms\",\"call-logs\",\"calendar\"]}")
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.eventsCreated").value(7))
                .andExpect(jsonPath("$.recordsSkipped").value(1))).get("runId").asLong();
        // The earliest event is Standup at dtstart 1700000000000 ms.
        mvc.perform(get(API + "/timeline/runs/" + run)).andExpect(jsonPath("$.earliestEventAt").value("2023-11-14T22:13:20Z"));
        // Expects this run at the head of the registration's run list, even when another test has
        // made a run for it earlier.
        mvc.perform(get(API + "/timeline/evidences/" + registration + "/runs")).andExpect(jsonPath("$[0].runId").value(run));
        // Events are sorted by time. Standup is at 1700000000000, then the SMS at +100000, the
        // call at +200000, the SMS at +300000 and the missed call at +400000. Holiday's 1700006400
        // seconds comes after them, and the undated SMS sorts last. Standup lasts 2700000 ms,
        // which is 45 min, Alice's call lasts 125 s, which is 2m 5s, and Holiday lasts 172800 s,
        // which is 2 days.
        mvc.perform(get(API + "/timeline/runs/" + run + "/events")).andExpect(jsonPath("$[*].summary", contains(
                "[event] Standup \u2014 45 min",
                "[out] +15550001: Meeting moved to Friday",
                "[outgoing] Alice (+15550001) \u2014 2m 5s",
                "[in] +15550001: Hi there, see you at 5",
                "[missed] +15550002",
                "[all-day] Holiday \u2014 2 days",
                "[in] (no address): undated")))
                .andExpect(jsonPath("$[0].eventTimezone").value("Europe/Berlin"))
                .andExpect(jsonPath("$[5].timestampUnit").value("SECONDS"))
                .andExpect(jsonPath("$[6].timestampPrecision").value("NONE"));
        // The window runs from 1700000100000 to 1700000400000 ms and holds the two SMS and two
        // calls. The count is four only if both bounds are included.
        mvc.perform(get(API + "/timeline/runs/" + run + "/events").param("from", "2023-11-14T22:15:00Z")
                .param("to", "2023-11-14T22:20:00Z")).andExpect(jsonPath("$", hasSize(4)));
        // A from value without a zone or offset is refused with 400.
        mvc.perform(get(API + "/timeline/runs/" + run + "/events").param("from", "2023-11-14T22:15:00"))
                .andExpect(status().isBadRequest());
        // Eligibility counts the same 7 records that the full run turned into events.
        mvc.perform(get(API + "/evidences/" + registration + "/timeline-eligibility"))
                .andExpect(jsonPath("$.eligible").value(true))
                .andExpect(jsonPath("$.availableRecords").value(7));
    }
}
