/*
 * Folds the fourteen acquisition statuses into six coarse job states; from is the only conversion,
 * and a null status throws NullPointerException from the switch.
 */
package com.aldatix.domain;

/**
 * Coarse job view of an acquisition session status, for clients that only
 * need to know whether a job waits, runs, is paused or has ended.
 */
public enum AcquisitionJobState {
    QUEUED,
    RUNNING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED;

    public static AcquisitionJobState from(AcquisitionStatus status) {
        return switch (status) {
            case CREATED, QUEUED -> QUEUED;
            case PAUSED_DISCONNECTED -> PAUSED;
            case COMPLETED -> COMPLETED;
            // ABORTED is reported as FAILED, so this view does not tell an abort from a failure.
            case FAILED, ABORTED -> FAILED;
            case CANCELLED -> CANCELLED;
            // PREPARING through FINALIZING and RESUMING land here, and so would any status added
            // later without its own case.
            default -> RUNNING;
        };
    }
}
