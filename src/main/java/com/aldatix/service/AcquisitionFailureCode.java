/*
 * Lists the reasons an acquisition can fail, each with a fixed retryable flag that only TIMEOUT
 * and IO_ERROR set. AcquisitionFailureClassifier produces these codes and falls back to UNEXPECTED
 * when nothing in the chain matches and no IOException appears.
 */
package com.aldatix.service;

/**
 * Why one acquisition step or a whole acquisition failed. Retryable codes are
 * transient conditions that {@link AcquisitionRetryPolicy} tries again.
 */
public enum AcquisitionFailureCode {
    /** The device went away (adb reports it missing or offline); the session pauses. */
    DEVICE_DISCONNECTED(false),
    /** The device is attached but has not accepted USB debugging. */
    DEVICE_UNAUTHORIZED(false),
    /** A command or transfer ran past its timeout. */
    TIMEOUT(true),
    /** The device or host refused access to a path. */
    PERMISSION_DENIED(false),
    /** The source path does not exist. */
    NOT_FOUND(false),
    /** The destination has no space left. */
    INSUFFICIENT_SPACE(false),
    /** The stored copy does not match the source hash. */
    HASH_MISMATCH(false),
    /** Any other I/O or adb transfer error. */
    IO_ERROR(true),
    /** The job was cancelled. */
    CANCELLED(false),
    /** Anything not recognised. */
    UNEXPECTED(false);

    private final boolean retryable;

    AcquisitionFailureCode(boolean retryable) {
        this.retryable = retryable;
    }

    /**
     * The flag is set by the constant's constructor argument and cannot change afterwards.
     */
    public boolean isRetryable() {
        return retryable;
    }
}
