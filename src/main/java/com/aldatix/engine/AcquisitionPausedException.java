package com.aldatix.engine;

/**
 * Signals that an acquisition paused (typically on a device disconnect) or was
 * aborted after too many pauses, rather than failing in the ordinary way. The
 * reason is already recorded on the session.
 */
public class AcquisitionPausedException extends RuntimeException {

    /**
     * This is unchecked, so it passes through engine methods without being declared. Callers catch
     * it to tell a pause from a failure.
     */
    public AcquisitionPausedException(String message) {
        super(message);
    }

    public AcquisitionPausedException(String message, Throwable cause) {
        super(message, cause);
    }
}
