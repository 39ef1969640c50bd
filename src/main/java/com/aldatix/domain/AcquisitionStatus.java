/*
 * Stored by constant name in AcquisitionSession.status, so renaming a constant breaks existing
 * rows; AcquisitionJobState.from maps each to a coarse state.
 */
package com.aldatix.domain;

/** Acquisition session states; the allowed moves are in service.EvidenceStateMachine. */
public enum AcquisitionStatus {
    CREATED,
    QUEUED,
    PREPARING,
    CAPABILITY_CHECK,
    ACQUIRING,
    HASHING,
    VERIFYING,
    FINALIZING,
    PAUSED_DISCONNECTED,
    RESUMING,
    COMPLETED,
    FAILED,
    CANCELLED,
    ABORTED
}
