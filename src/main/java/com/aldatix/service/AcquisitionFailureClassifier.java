/*
 * Classifies a failure by walking its cause chain from the outside in. For each link, classifyOne
 * checks the exception type, then matches the lower-cased message against known adb and JDK
 * phrases. The first link that yields a code wins. If none does, an IOException anywhere in the
 * chain gives the retryable IO_ERROR, and otherwise UNEXPECTED. The order of checks in classifyOne
 * matters, because one message can hold several phrases.
 */
package com.aldatix.service;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

/**
 * Maps a failure to an {@link AcquisitionFailureCode} from its type and from
 * the messages that AdbCommandRunner (adb's own error text) and the JDK produce.
 * The cause chain is searched, outermost first.
 */
public final class AcquisitionFailureClassifier {

    private AcquisitionFailureClassifier() {
    }

    public static AcquisitionFailureCode classify(Throwable failure) {
        boolean io = false;
        // Outer links are tried first, so a matching outer message beats a more specific inner
        // type: a RuntimeException saying "timed out" around an AccessDeniedException gives
        // TIMEOUT.
        for (Throwable t = failure; t != null; t = t.getCause()) {
            AcquisitionFailureCode code = classifyOne(t);
            if (code != null) {
                return code;
            }
            // Notes an IOException at any depth, for the fallback once no link matched.
            io |= t instanceof IOException;
        }
        // Unrecognised I/O errors (a failed adb command, a short pull) are worth another attempt.
        return io ? AcquisitionFailureCode.IO_ERROR : AcquisitionFailureCode.UNEXPECTED;
    }

    private static AcquisitionFailureCode classifyOne(Throwable t) {
        // Type checks come before message checks, so an AccessDeniedException whose message says
        // "no such file" still maps to PERMISSION_DENIED.
        if (t instanceof InterruptedException || t instanceof CancellationException) {
            return AcquisitionFailureCode.CANCELLED;
        }
        if (t instanceof AccessDeniedException) {
            return AcquisitionFailureCode.PERMISSION_DENIED;
        }
        if (t instanceof NoSuchFileException) {
            return AcquisitionFailureCode.NOT_FOUND;
        }
        if (t instanceof TimeoutException) {
            return AcquisitionFailureCode.TIMEOUT;
        }
        // Locale.ROOT keeps lower-casing the same on any host locale, and a null message becomes
        // empty and matches nothing; the (?s) flag below lets a device-not-found message span
        // several lines.
        String m = t.getMessage() == null ? "" : t.getMessage().toLowerCase(Locale.ROOT);
        // adb: "error: device 'S' not found", "error: device offline", "error: no devices/emulators found",
        // "error: closed" when the transport drops mid-command.
        if (m.matches("(?s).*device '[^']*' not found.*") || m.contains("device offline")
                || m.contains("no devices/emulators found") || m.contains("error: closed")) {
            return AcquisitionFailureCode.DEVICE_DISCONNECTED;
        }
        // This is checked after the disconnect phrases, so a message that has both maps to
        // DEVICE_DISCONNECTED.
        if (m.contains("unauthorized")) {
            return AcquisitionFailureCode.DEVICE_UNAUTHORIZED;
        }
        // Catches a timeout reported only in message text, from an exception that is not a
        // TimeoutException.
        if (m.contains("timed out")) {
            return AcquisitionFailureCode.TIMEOUT;
        }
        // Space is tested before permission, so a message with both "permission denied" and "no
        // space left" gives INSUFFICIENT_SPACE.
        if (m.contains("no space left") || m.contains("not enough space") || m.contains("insufficient disk space")) {
            return AcquisitionFailureCode.INSUFFICIENT_SPACE;
        }
        if (m.contains("permission denied") || m.contains("operation not permitted") || m.contains("access denied")) {
            return AcquisitionFailureCode.PERMISSION_DENIED;
        }
        // Catches missing paths reported as text, from exceptions other than NoSuchFileException.
        if (m.contains("no such file") || m.contains("does not exist")) {
            return AcquisitionFailureCode.NOT_FOUND;
        }
        // Any message containing "does not match" counts as a hash mismatch, but since it is
        // tested last, a message that also says "no such file" maps to NOT_FOUND.
        if (m.contains("does not match")) {
            return AcquisitionFailureCode.HASH_MISMATCH;
        }
        // Null tells classify to move on to the next cause in the chain.
        return null;
    }
}
