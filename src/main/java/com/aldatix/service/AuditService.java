/*
 * Appends audit events to a single hash chain, AUDIT, and reads or re-verifies that chain. record
 * takes the newest event's hash, or GENESIS for an empty chain. It hashes a canonical map of the
 * new event's fields together with that value and saves the event carrying both hashes.
 * verifyChain rebuilds the same map from each stored event in audit-id order and recomputes every
 * hash, so the two methods must build identical maps. Every public method runs in a transaction,
 * read-only for the queries.
 */
package com.aldatix.service;

import com.aldatix.domain.AuditEvent;
import com.aldatix.repository.AuditEventRepository;

import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records system audit events into the {@code AUDIT} hash chain.
 * {@link #verifyChain()} walks the whole chain and names the first event
 * whose stored hash or link does not recompute.
 */
@Service
@Transactional
public class AuditService {

    /** Chain scope for system audit events. */
    public static final String SCOPE = "AUDIT";

    private final AuditEventRepository repository;
    private final HashChainService hashChainService;
    private final ExaminerIdentityProvider identityProvider;

    public AuditService(AuditEventRepository repository,
                        HashChainService hashChainService,
                        ExaminerIdentityProvider identityProvider) {
        this.repository = repository;
        this.hashChainService = hashChainService;
        this.identityProvider = identityProvider;
    }

    /** Appends an audit event, linking it to the tail of the AUDIT chain. */
    public AuditEvent record(String action, String entityType, Long entityId,
                             Map<String, String> metadata) {
        ExaminerIdentity actor = identityProvider.currentIdentity();
        hashChainService.lockTailUntilCompletion();
        // The tail is looked up only after lockTailUntilCompletion. An empty chain links its first
        // event to the literal GENESIS, which is also where verifyChain starts its walk.
        String previousHash = repository
                .findFirstByChainScopeOrderByAuditIdDesc(SCOPE)
                .map(AuditEvent::getEventHash)
                .orElse("GENESIS");
        OffsetDateTime now = HashChainService.utcNow();
        String eventUuid = UUID.randomUUID().toString();

        // Insertion order here fixes the field order passed to canonicalize. verifyChain rebuilds
        // the map in the same order, so adding, removing or reordering a field in one place but
        // not the other makes newly recorded events fail to recompute.
        Map<String, String> signed = new LinkedHashMap<>();
        signed.put("scope", SCOPE);
        signed.put("eventUuid", eventUuid);
        signed.put("timestamp", HashChainService.canonicalInstant(now));
        signed.put("actor", actor.identityId());
        signed.put("action", action);
        signed.put("entityType", entityType);
        signed.put("entityId", entityId == null ? null : entityId.toString());
        if (metadata != null) {
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                // The meta. prefix keeps a caller key such as scope or actor from overwriting a
                // core field in the hashed map.
                signed.put("meta." + entry.getKey(), entry.getValue());
            }
        }
        String eventHash = hashChainService.chainHash(
                hashChainService.canonicalize(signed), previousHash);

        // The stored metadata is the canonical text of the raw map, without the meta. prefix;
        // verifyChain adds the prefix back when it parses that text.
        AuditEvent event = AuditEvent.builder()
                .eventUuid(eventUuid)
                .occurredAt(now)
                .actorIdentityId(actor.identityId())
                .actorLabel(actor.actorLabel())
                .action(action)
                .entityType(entityType)
                .entityId(entityId)
                .metadata(metadata == null ? null : hashChainService.canonicalize(metadata))
                .chainScope(SCOPE)
                .previousHash(previousHash)
                .eventHash(eventHash)
                .build();
        return repository.save(event);
    }

    @Transactional(readOnly = true)
    public List<AuditEvent> all() {
        return repository.findByChainScopeOrderByAuditIdAsc(SCOPE);
    }

    /**
     * How many {@code CUSTODY_EVENT_CREATED} audit events were recorded for one
     * custody chain.
     */
    @Transactional(readOnly = true)
    public long countCustodyCreations(String custodyScope) {
        // Loads the whole AUDIT chain and matches the custody scope against the canonical metadata
        // text, either as a scope=<scope> line followed by a newline or as the end of the text.
        // Because && binds tighter than ||, each side checks for null metadata on its own.
        return repository.findByChainScopeOrderByAuditIdAsc(SCOPE).stream()
                .filter(event -> "CUSTODY_EVENT_CREATED".equals(event.getAction()))
                .filter(event -> event.getMetadata() != null
                        && event.getMetadata().contains("scope=" + custodyScope + "\n")
                                || event.getMetadata() != null
                                        && event.getMetadata().endsWith("scope=" + custodyScope))
                .count();
    }

    // Walk the AUDIT chain in audit order, recomputing every hash.
    @Transactional(readOnly = true)
    public ChainVerificationResult verifyChain() {
        List<AuditEvent> events = repository.findByChainScopeOrderByAuditIdAsc(SCOPE);
        String previous = "GENESIS";
        int checked = 0;
        for (AuditEvent event : events) {
            Map<String, String> signed = new LinkedHashMap<>();
            signed.put("scope", SCOPE);
            signed.put("eventUuid", event.getEventUuid());
            signed.put("timestamp", HashChainService.canonicalInstant(event.getOccurredAt()));
            signed.put("actor", event.getActorIdentityId());
            signed.put("action", event.getAction());
            signed.put("entityType", event.getEntityType());
            signed.put("entityId", event.getEntityId() == null ? null : event.getEntityId().toString());
            if (event.getMetadata() != null) {
                // Metadata is read back as newline-separated key=value lines. A line with no '='
                // or starting with '=' is skipped, and the value keeps everything after the first
                // '='.
                for (String line : event.getMetadata().split("\n")) {
                    int separator = line.indexOf('=');
                    if (separator > 0) {
                        signed.put("meta." + line.substring(0, separator),
                                line.substring(separator + 1));
                    }
                }
            }
            String recomputed = hashChainService.chainHash(
                    hashChainService.canonicalize(signed), previous);
            // The hash comparison catches edited fields. The link comparison also requires the
            // stored previousHash to equal the running value, which for the first event is
            // GENESIS.
            if (!recomputed.equals(event.getEventHash())
                    || !previous.equals(event.getPreviousHash())) {
                // checked counts the events verified before this one, so a break at the first
                // event reports 0.
                return ChainVerificationResult.broken(SCOPE, checked,
                        event.getEventUuid(),
                        "link mismatch (stored hash or previous hash does not recompute)");
            }
            // At this point the stored hash equals the recomputed one, and the next event's link
            // is checked against it.
            previous = event.getEventHash();
            checked++;
        }
        return ChainVerificationResult.ok(SCOPE, checked);
    }
}
