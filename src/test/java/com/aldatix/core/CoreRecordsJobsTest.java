/*
 * Drives the case, evidence, audit, custody and dashboard endpoints through MockMvc against one
 * Spring Boot context that all tests share. Because records from other tests are present, numbers
 * are made unique and counts are checked as lower bounds, except where a new case scopes the
 * query. The helpers post JSON built by string concatenation and read ids from the replies for
 * later calls. The last two tests go below the HTTP layer: one records audit events from two
 * concurrent transactions and expects the audit chain to still verify, and the other edits stored
 * audit and custody rows and expects verification to name the edited event.
 */
package com.aldatix.core;

import com.aldatix.domain.AuditEvent;
import com.aldatix.domain.ChainOfCustodyEvent;
import com.aldatix.repository.AuditEventRepository;
import com.aldatix.repository.ChainOfCustodyEventRepository;
import com.aldatix.service.AuditService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** J1-J6 through the running context, and the audit and custody hash-chain rules. */
@SpringBootTest
@AutoConfigureMockMvc
class CoreRecordsJobsTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    ObjectMapper mapper;

    @Autowired
    AuditEventRepository auditRepository;

    @Autowired
    ChainOfCustodyEventRepository custodyRepository;

    @Autowired
    AuditService auditService;

    @Autowired
    PlatformTransactionManager transactionManager;

    /** Numbers unique across the tests that share this context. */
    private static String unique(String prefix) {
        // The first 8 characters of a random UUID are hex digits, so the result looks like
        // "C-1a2b3c4d". A repeat is unlikely but not excluded, and a duplicate would make
        // createCase fail, because it expects 201.
        return prefix + "-" + java.util.UUID.randomUUID().toString().substring(0, 8);
    }

    private ResultActions postJson(String url, String body) throws Exception {
        // The ResultActions is returned without any assertion so that each caller chooses the
        // status it expects.
        return mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private long createCase(String number) throws Exception {
        // The number is spliced into the JSON without escaping, so it must not contain quotes or
        // backslashes. Any reply other than 201 Created fails the test here.
        String body = postJson("/api/cases", "{\"caseNumber\":\"" + number + "\",\"title\":\"T\"}")
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        // If the reply has no caseId field, get returns null and the test fails with a
        // NullPointerException instead of a clear assertion.
        return mapper.readTree(body).get("caseId").asLong();
    }

    private JsonNode createEvidence(long caseId, String number) throws Exception {
        String body = postJson("/api/evidence", "{\"caseId\":" + caseId + ",\"evidenceNumber\":\"" + number + "\"}")
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        // The whole node is returned because callers need evidenceId, and for an empty number they
        // also need the evidenceNumber the server allocated.
        return mapper.readTree(body);
    }

    @Test
    void casesAreCreatedListedUpdatedAndRefusedWhenBlankOrDuplicate() throws Exception {
        String number = unique("C");
        long id = createCase(number);
        // A second case gives the list check two known numbers to find among other tests' cases.
        createCase(number + "b");
        // A number made only of whitespace is refused, so blankness is judged on the content, not
        // only on emptiness.
        postJson("/api/cases", "{\"caseNumber\":\" \"}").andExpect(status().isBadRequest());
        // Reusing an existing case number is answered with 400, the same status as a blank number.
        postJson("/api/cases", "{\"caseNumber\":\"" + number + "\"}").andExpect(status().isBadRequest());
        mvc.perform(get("/api/cases")).andExpect(jsonPath("$[*].caseNumber", hasItems(number, number + "b")));
        // The status is sent in lower case and comes back as IN_PROGRESS, so the update accepts
        // any case and returns the upper-case form.
        mvc.perform(put("/api/cases/" + id).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"title\":\"Renamed\",\"status\":\"in_progress\"}"))
                .andExpect(jsonPath("$.status").value("IN_PROGRESS"));
        // A separate GET shows the title was stored, not just echoed back in the PUT reply.
        mvc.perform(get("/api/cases/" + id)).andExpect(jsonPath("$.title").value("Renamed"));
    }

    @Test
    void evidenceNumbersAreAllocatedAndUniqueAndIntegrityStartsEmpty() throws Exception {
        long caseId = createCase(unique("C"));
        // An empty evidenceNumber makes the server allocate one. The allocated number is checked
        // below as EVD- followed by four digits.
        JsonNode first = createEvidence(caseId, "");
        String own = unique("OWN");
        createEvidence(caseId, own);
        // Posting the caller-chosen number again for the same case is refused with 400.
        postJson("/api/evidence", "{\"caseId\":" + caseId + ",\"evidenceNumber\":\"" + own + "\"}")
                .andExpect(status().isBadRequest());
        long evidenceId = first.get("evidenceId").asLong();
        assertThat(first.get("evidenceNumber").asText()).matches("EVD-\\d{4}");

        // The case is new, so exactly the two items created above come back.
        mvc.perform(get("/api/evidence").param("caseId", String.valueOf(caseId)))
                .andExpect(jsonPath("$.length()").value(2));
        mvc.perform(get("/api/evidence/" + evidenceId)).andExpect(jsonPath("$.integrityStatus").value("PENDING"));
        // Only the prefix is checked, because the digits depend on how many items already exist.
        mvc.perform(get("/api/evidence/next-number/" + caseId))
                .andExpect(jsonPath("$.evidenceNumber", startsWith("EVD-")));
        // Before any acquisition, there is no recorded hash and the integrity state is PENDING.
        mvc.perform(get("/api/evidence/" + evidenceId + "/integrity"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.recordedHash").value(nullValue()))
                .andExpect(jsonPath("$.integrityStatus").value("PENDING"));
    }

    @Test
    void auditTrailCustodyChainAndDashboardReflectTheRecords() throws Exception {
        long caseId = createCase(unique("C"));
        long evidenceId = createEvidence(caseId, unique("E")).get("evidenceId").asLong();
        createEvidence(caseId, unique("E"));

        // One evidence creation leaves both an EVIDENCE_CREATED and a CUSTODY_EVENT_CREATED entry
        // in the audit trail.
        mvc.perform(get("/api/audit/records"))
                .andExpect(jsonPath("$[*].action", hasItems("EVIDENCE_CREATED", "CUSTODY_EVENT_CREATED")));
        // The lower bound of 4 matches two evidence items writing the two actions each. Events
        // from other tests only raise the count.
        mvc.perform(get("/api/audit/records/verify"))
                .andExpect(jsonPath("$.valid").value(true))
                .andExpect(jsonPath("$.checkedEvents", greaterThanOrEqualTo(4)));
        mvc.perform(get("/api/audit/chain-of-custody")).andExpect(jsonPath("$.length()", greaterThanOrEqualTo(2)));
        // Exactly two custody events exist for this new case, one for each evidence item.
        mvc.perform(get("/api/audit/chain-of-custody/case/" + caseId)).andExpect(jsonPath("$.length()").value(2));
        // The earliest custody event of an evidence item is its creation.
        mvc.perform(get("/api/audit/chain-of-custody/evidence/" + evidenceId))
                .andExpect(jsonPath("$[0].action").value("EVIDENCE_CREATED"));
        mvc.perform(get("/api/audit/chain-of-custody/verify").param("evidenceId", String.valueOf(evidenceId)))
                .andExpect(jsonPath("$.valid").value(true));

        // All dashboard figures are lower bounds, because the database is shared.
        mvc.perform(get("/api/dashboard/summary"))
                .andExpect(jsonPath("$.totalCases", greaterThanOrEqualTo(1)))
                .andExpect(jsonPath("$.totalEvidence", greaterThanOrEqualTo(2)))
                .andExpect(jsonPath("$.evidenceRepositoryFreeBytes", greaterThanOrEqualTo(0L)));
        mvc.perform(get("/api/dashboard/recent-acquisitions")).andExpect(jsonPath("$.sessions").isArray());
    }

    /** A record made while another transaction's record is not yet committed links to that record. */
    @Test
    void twoTransactionsRecordingAtOnceKeepOneChain() throws Exception {
        // Each record call runs in its own transaction, so the first can stay uncommitted while
        // the second records.
        TransactionTemplate tx = new TransactionTemplate(transactionManager);
        // The two latches order the steps: the first transaction records and waits, then the main
        // thread records and releases it.
        CountDownLatch firstRecorded = new CountDownLatch(1);
        CountDownLatch secondRecorded = new CountDownLatch(1);
        CompletableFuture<Void> first = CompletableFuture.runAsync(() -> tx.executeWithoutResult(status -> {
            auditService.record("TEST_RECORDED", "Test", 1L, Map.of("order", "first"));
            firstRecorded.countDown();
            try {
                // The second record goes in now, unless it waits for this transaction to commit.
                secondRecorded.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
        }));
        // The await result is ignored, so after 10 s the main thread records even if the first
        // record never happened.
        firstRecorded.await(10, TimeUnit.SECONDS);
        // If recording waits for the first transaction to commit, this call returns only after the
        // first thread's 2 s wait has ended and it has committed.
        tx.executeWithoutResult(status -> auditService.record("TEST_RECORDED", "Test", 2L, Map.of("order", "second")));
        secondRecorded.countDown();
        // get rethrows a failure in the first transaction as an ExecutionException, or throws a
        // TimeoutException after 10 s.
        first.get(10, TimeUnit.SECONDS);
        // A valid result means the two concurrent records ended up linked in one chain rather than
        // both pointing to the same predecessor.
        mvc.perform(get("/api/audit/records/verify")).andExpect(jsonPath("$.valid").value(true));
    }

    @Test
    void aChangedStoredEventBreaksTheChainAtThatEvent() throws Exception {
        long caseId = createCase(unique("C"));
        String number = unique("E");
        // This creates evidence numbers ending in 1, 2 and 3, so the middle one can be picked out
        // below.
        for (int i = 1; i <= 3; i++) {
            createEvidence(caseId, number + i);
        }
        // The chain must be valid before the edit, so the failure that follows can only come from
        // the edit.
        mvc.perform(get("/api/audit/records/verify")).andExpect(jsonPath("$.valid").value(true));
        // The audit event is chosen by searching its stored metadata text for "evidenceNumber="
        // followed by the second number.
        AuditEvent tampered = auditRepository.findByChainScopeOrderByAuditIdAsc("AUDIT").stream()
                .filter(e -> e.getMetadata().contains("evidenceNumber=" + number + "2")).findFirst().orElseThrow();
        String original = tampered.getMetadata();
        tampered.setMetadata(original.replace(number + "2", number + "9"));
        // The repository writes the changed row directly, so the stored hash still belongs to the
        // old content.
        auditRepository.save(tampered);
        try {
            // The reported event is the edited one itself, not a later event whose link to it
            // still holds.
            mvc.perform(get("/api/audit/records/verify"))
                    .andExpect(jsonPath("$.valid").value(false))
                    .andExpect(jsonPath("$.firstInvalidEvent").value(tampered.getEventUuid()));
        } finally {
            // The old metadata is put back even if the assertion fails, so later verify calls in
            // the shared database see a valid audit chain.
            tampered.setMetadata(original);
            auditRepository.save(tampered);
        }

        // This takes the custody event with the highest id.
        ChainOfCustodyEvent custody = custodyRepository.findAllByOrderByEventIdDesc().get(0);
        custody.setDescription("rewritten");
        custodyRepository.save(custody);
        // Verification is scoped to the evidence item the edited custody event belongs to.
        mvc.perform(get("/api/audit/chain-of-custody/verify")
                        .param("evidenceId", String.valueOf(custody.getEvidenceEntity().getEvidenceId())))
                .andExpect(jsonPath("$.valid").value(false))
                .andExpect(jsonPath("$.firstInvalidEvent").value(custody.getEventUuid()));
    }
}
