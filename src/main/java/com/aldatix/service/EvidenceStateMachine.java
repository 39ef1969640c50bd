/*
 * Guards status changes for two lifecycles: evidence integrity, kept as upper-case strings, and
 * acquisition sessions, kept as AcquisitionStatus values. Each lifecycle has an immutable table
 * that maps a current status to the statuses it may move to. The matching assert method throws
 * IllegalStateException when the requested target is not in that set, so callers check a move
 * before saving the new status. isTerminal names the session statuses whose tables are empty.
 */
package com.aldatix.service;

import com.aldatix.domain.AcquisitionStatus;

import java.util.Map;
import java.util.Set;

/**
 * Centralized state transition rules. Status changes are checked against these
 * validators so an illegal jump (e.g. COMPLETED -> PREPARING) is rejected.
 */
public final class EvidenceStateMachine {

    /**
     * Holds only static tables and checks, so no instance is ever created.
     */
    private EvidenceStateMachine() {
    }

    /** Evidence integrity status values. */
    public static final String PENDING = "PENDING";
    public static final String VERIFYING = "VERIFYING";
    public static final String VERIFIED = "VERIFIED";
    public static final String FAILED_VERIFICATION = "FAILED_VERIFICATION";
    public static final String ACQUISITION_FAILED = "ACQUISITION_FAILED";

    /**
     * Evidence integrity moves. No set lists PENDING as a target, so PENDING is only a starting
     * state. VERIFIED may still be re-checked (to VERIFYING) or marked FAILED_VERIFICATION, and
     * both failure states can only go back to VERIFYING.
     */
    private static final Map<String, Set<String>> EVIDENCE_TRANSITIONS = Map.of(
            PENDING, Set.of(VERIFYING, ACQUISITION_FAILED),
            VERIFYING, Set.of(VERIFIED, FAILED_VERIFICATION, ACQUISITION_FAILED),
            FAILED_VERIFICATION, Set.of(VERIFYING),
            ACQUISITION_FAILED, Set.of(VERIFYING),
            VERIFIED, Set.of(VERIFYING, FAILED_VERIFICATION)
    );

    /**
     * Session moves. CREATED and QUEUED never appear as targets, so they only start a session. The
     * four terminal statuses map to empty sets, so every move out of them is rejected. A status
     * with no entry here is rejected the same way, because the lookup returns null.
     */
    private static final Map<AcquisitionStatus, Set<AcquisitionStatus>> SESSION_TRANSITIONS = Map.ofEntries(
            Map.entry(AcquisitionStatus.CREATED,
                    Set.of(AcquisitionStatus.PREPARING, AcquisitionStatus.CANCELLED)),
            Map.entry(AcquisitionStatus.QUEUED,
                    Set.of(AcquisitionStatus.PREPARING, AcquisitionStatus.CANCELLED)),
            Map.entry(AcquisitionStatus.PREPARING,
                    Set.of(AcquisitionStatus.CAPABILITY_CHECK, AcquisitionStatus.ACQUIRING,
                            AcquisitionStatus.FAILED, AcquisitionStatus.CANCELLED, AcquisitionStatus.ABORTED)),
            Map.entry(AcquisitionStatus.CAPABILITY_CHECK,
                    Set.of(AcquisitionStatus.ACQUIRING, AcquisitionStatus.FAILED,
                            AcquisitionStatus.CANCELLED, AcquisitionStatus.ABORTED)),
            Map.entry(AcquisitionStatus.ACQUIRING,
                    Set.of(AcquisitionStatus.HASHING, AcquisitionStatus.FAILED,
                            AcquisitionStatus.CANCELLED, AcquisitionStatus.PAUSED_DISCONNECTED,
                            AcquisitionStatus.ABORTED)),
            Map.entry(AcquisitionStatus.HASHING,
                    Set.of(AcquisitionStatus.VERIFYING, AcquisitionStatus.FAILED, AcquisitionStatus.CANCELLED)),
            Map.entry(AcquisitionStatus.VERIFYING,
                    Set.of(AcquisitionStatus.FINALIZING, AcquisitionStatus.COMPLETED,
                            AcquisitionStatus.FAILED, AcquisitionStatus.CANCELLED)),
            Map.entry(AcquisitionStatus.FINALIZING,
                    Set.of(AcquisitionStatus.COMPLETED, AcquisitionStatus.FAILED, AcquisitionStatus.CANCELLED)),
            Map.entry(AcquisitionStatus.PAUSED_DISCONNECTED,
                    Set.of(AcquisitionStatus.RESUMING, AcquisitionStatus.CANCELLED,
                            AcquisitionStatus.ABORTED, AcquisitionStatus.FAILED)),
            Map.entry(AcquisitionStatus.RESUMING,
                    Set.of(AcquisitionStatus.CAPABILITY_CHECK, AcquisitionStatus.ACQUIRING,
                            AcquisitionStatus.PAUSED_DISCONNECTED, AcquisitionStatus.FAILED,
                            AcquisitionStatus.CANCELLED, AcquisitionStatus.ABORTED)),
            Map.entry(AcquisitionStatus.COMPLETED, Set.of()),
            Map.entry(AcquisitionStatus.FAILED, Set.of()),
            Map.entry(AcquisitionStatus.CANCELLED, Set.of()),
            Map.entry(AcquisitionStatus.ABORTED, Set.of())
    );

    /**
     * A null current status is read as PENDING and the current status is upper-cased, but the
     * target is matched exactly. So a move from "verifying" to "VERIFIED" passes, while a move to
     * "verified" throws. A current status that is not in the table finds no set and throws.
     */
    public static void assertEvidenceTransition(String from, String to) {
        Set<String> allowed = EVIDENCE_TRANSITIONS.get(from == null ? PENDING : from.toUpperCase());
        if (allowed == null || !allowed.contains(to)) {
            throw new IllegalStateException("Illegal evidence integrity transition: " + from + " -> " + to);
        }
    }

    public static void assertSessionTransition(AcquisitionStatus from, AcquisitionStatus to) {
        // For example, ACQUIRING to HASHING passes, while COMPLETED to PREPARING finds an empty
        // set and throws.
        Set<AcquisitionStatus> allowed = SESSION_TRANSITIONS.get(from);
        if (allowed == null || !allowed.contains(to)) {
            throw new IllegalStateException("Illegal acquisition session transition: " + from + " -> " + to);
        }
    }

    /**
     * Lists the same four statuses that have empty transition sets, so the two must be changed
     * together; null gives false.
     */
    public static boolean isTerminal(AcquisitionStatus status) {
        return status == AcquisitionStatus.COMPLETED
                || status == AcquisitionStatus.FAILED
                || status == AcquisitionStatus.CANCELLED
                || status == AcquisitionStatus.ABORTED;
    }
}
