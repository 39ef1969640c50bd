package com.aldatix.service;

/**
 * The examiner attributed to an action.
 *
 * <p>{@link #authenticated()} reports whether the identity is authenticated.
 * An unauthenticated identity is still accepted, but its
 * {@link #actorLabel()} carries an {@code UNAUTHENTICATED} marker.</p>
 */
public record ExaminerIdentity(String identityId, String displayName, boolean authenticated) {

    /**
     * Both fields must be non-blank, so actorLabel never prints null or an empty name.
     */
    public ExaminerIdentity {
        if (identityId == null || identityId.isBlank()) {
            throw new IllegalArgumentException("identityId is required");
        }
        if (displayName == null || displayName.isBlank()) {
            throw new IllegalArgumentException("displayName is required");
        }
    }

    /** A short, log-friendly actor label. */
    public String actorLabel() {
        // Example: ("ex-1", "Examiner", false) gives "Examiner [ex-1, UNAUTHENTICATED]".
        return authenticated
                ? displayName + " [" + identityId + "]"
                : displayName + " [" + identityId + ", UNAUTHENTICATED]";
    }
}
