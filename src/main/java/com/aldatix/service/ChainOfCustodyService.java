/*
 * Appends custody events to per-scope hash chains and later checks those chains. logEvent derives
 * the scope from the event's subject and reads the newest event hash for that scope, or GENESIS if
 * there is none. It hashes the canonicalized fields together with that previous hash, saves the
 * event and writes a matching audit record. verifyChain replays a scope through the same
 * canonicalFields layout, so both methods depend on that layout staying identical. It then checks
 * that the number of creation audit records equals the number of events.
 */
package com.aldatix.service;

import com.aldatix.domain.Case;
import com.aldatix.domain.ChainOfCustodyEvent;
import com.aldatix.domain.Evidence;
import com.aldatix.repository.ChainOfCustodyEventRepository;

import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ChainOfCustodyService {
    private static final Logger logger = LoggerFactory.getLogger(ChainOfCustodyService.class);

    private final ChainOfCustodyEventRepository repository;
    private final HashChainService hashChainService;
    private final ExaminerIdentityProvider identityProvider;
    private final AuditService auditService;

    @Autowired
    public ChainOfCustodyService(ChainOfCustodyEventRepository repository,
                                  HashChainService hashChainService,
                                  ExaminerIdentityProvider identityProvider,
                                  AuditService auditService) {
        this.repository = repository;
        this.hashChainService = hashChainService;
        this.identityProvider = identityProvider;
        this.auditService = auditService;
    }

    /** Chain scope derived deterministically from the event's subject. */
    public static String scopeFor(Evidence evidence, Case caseEntity) {
        // Evidence takes precedence over case: an event with evidence id 7 and case id 3 goes to
        // "EVIDENCE:7", and one with neither id set goes to "GLOBAL". The string is stored as
        // chainScope and is the key that both the tail lookup and verifyChain query by.
        if (evidence != null && evidence.getEvidenceId() != null) return "EVIDENCE:" + evidence.getEvidenceId();
        if (caseEntity != null && caseEntity.getCaseId() != null) return "CASE:" + caseEntity.getCaseId();
        return "GLOBAL";
    }

    /**
     * Appends a custody event after the scope's last event (or GENESIS for an
     * empty scope) and writes the CUSTODY_EVENT_CREATED audit record in the
     * same transaction.
     */
    public ChainOfCustodyEvent logEvent(Evidence evidenceEntity, Case caseEntity, String action, String source,
                                        String destination, String hash, String result, String description) {
        // The actor is resolved once, and its label goes both into the hash input and into the
        // stored examiner field that verifyChain reads back.
        ExaminerIdentity actor = identityProvider.currentIdentity();
        String scope = scopeFor(evidenceEntity, caseEntity);

        hashChainService.lockTailUntilCompletion();
        // The newest event by id is the chain tail; an empty scope links to the literal "GENESIS",
        // which is also where verifyChain starts.
        String previousHash = repository.findFirstByChainScopeOrderByEventIdDesc(scope)
                .map(ChainOfCustodyEvent::getEventHash).orElse("GENESIS");

        // Timestamp and UUID are generated once and used both in the hash input and on the saved
        // entity, so the stored values feed the same fields back in during verification.
        OffsetDateTime timestamp = HashChainService.utcNow();
        String eventUuid = UUID.randomUUID().toString();

        String canonical = hashChainService.canonicalize(canonicalFields(
                scope, eventUuid, timestamp, actor.actorLabel(),
                evidenceEntity, caseEntity, action, source, destination, hash, result, description));
        String eventHash = hashChainService.chainHash(canonical, previousHash);

        ChainOfCustodyEvent event = ChainOfCustodyEvent.builder()
                .evidenceEntity(evidenceEntity)
                .caseEntity(caseEntity)
                .timestamp(timestamp)
                .eventUuid(eventUuid)
                .chainScope(scope)
                .previousHash(previousHash)
                .eventHash(eventHash)
                .examiner(actor.actorLabel())
                .action(action)
                .source(source)
                .destination(destination)
                .hash(hash)
                .result(result)
                .description(description)
                .build();

        // The audit record is written after save because it needs the generated event id. Map.of
        // rejects null values, which is why a null action is passed as "".
        ChainOfCustodyEvent saved = repository.save(event);
        auditService.record("CUSTODY_EVENT_CREATED", "ChainOfCustodyEvent", saved.getEventId(),
                Map.of("scope", scope, "action", action == null ? "" : action,
                        "eventUuid", eventUuid, "eventHash", eventHash));
        return saved;
    }

    /**
     * Read-only verification of one chain scope: recomputes every canonical
     * hash and link and reports the first invalid event. A successful link
     * walk is additionally reconciled against the audit records: the number of
     * {@code CUSTODY_EVENT_CREATED} audit records for this scope must equal the
     * number of chain events.
     */
    @Transactional(readOnly = true)
    public ChainVerificationResult verifyChain(String scope) {
        // Ascending id order replays the events in the order logEvent appended them.
        List<ChainOfCustodyEvent> events = repository.findByChainScopeOrderByEventIdAsc(scope);
        String previous = "GENESIS";
        int checked = 0;
        for (ChainOfCustodyEvent event : events) {
            String canonical = hashChainService.canonicalize(canonicalFields(
                    scope, event.getEventUuid(), event.getTimestamp(), event.getExaminer(),
                    event.getEvidenceEntity(), event.getCaseEntity(), event.getAction(),
                    event.getSource(), event.getDestination(), event.getHash(),
                    event.getResult(), event.getDescription()));
            String recomputed = hashChainService.chainHash(canonical, previous);
            // Both the recomputed hash and the stored previous-hash link must match. checked
            // counts the events that passed before this one, so a failure on the third event
            // reports checked = 2 and that event's UUID.
            if (!recomputed.equals(event.getEventHash()) || !previous.equals(event.getPreviousHash())) {
                return ChainVerificationResult.broken(scope, checked, event.getEventUuid(),
                        "link mismatch (stored hash or previous hash does not recompute)");
            }
            // The next link uses the stored hash, which at this point equals the recomputed one.
            previous = event.getEventHash();
            checked++;
        }
        // Reconciliation against the audit records: every chain event must have
        // exactly one matching CUSTODY_EVENT_CREATED audit record.
        long creations = auditService.countCustodyCreations(scope);
        // This catches losses the link walk cannot see, such as events removed from the end of the
        // chain, which leave a valid shorter chain. For example, 3 events and 4 audit records give
        // a broken result with checked = 3 and the third event's UUID; an empty scope that has
        // audit records reports "<empty>".
        if (creations != events.size()) {
            String tail = events.isEmpty() ? "<empty>" : events.get(events.size() - 1).getEventUuid();
            return ChainVerificationResult.broken(scope, checked, tail,
                    "event count " + events.size() + " does not match " + creations
                            + " custody-creation audit records - possible deletion");
        }
        return ChainVerificationResult.ok(scope, checked);
    }

    /**
     * A LinkedHashMap fixes the field order by insertion. Ids are passed as strings or null, and
     * the timestamp goes through canonicalInstant, so creation and verification render it the same
     * way.
     */
    private Map<String, String> canonicalFields(String scope, String eventUuid, OffsetDateTime timestamp,
                                                 String examinerLabel, Evidence evidence, Case caseEntity,
                                                 String action, String source, String destination,
                                                 String hash, String result, String description) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("scope", scope);
        fields.put("eventUuid", eventUuid);
        fields.put("timestamp", HashChainService.canonicalInstant(timestamp));
        fields.put("examiner", examinerLabel);
        fields.put("evidenceId", evidence != null && evidence.getEvidenceId() != null
                ? evidence.getEvidenceId().toString() : null);
        fields.put("caseId", caseEntity != null && caseEntity.getCaseId() != null
                ? caseEntity.getCaseId().toString() : null);
        fields.put("action", action);
        fields.put("source", source);
        fields.put("destination", destination);
        fields.put("hash", hash);
        fields.put("result", result);
        fields.put("description", description);
        return fields;
    }
}
