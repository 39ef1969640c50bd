/*
 * Immutable outcome of verifying one chain scope. ok leaves the invalid event null; broken carries
 * the failing event's UUID and puts a fixed failure header before the reason. checkedEvents counts
 * the events that passed before the result was built.
 */
package com.aldatix.service;

public record ChainVerificationResult(
        boolean valid,
        String chainScope,
        int checkedEvents,
        String firstInvalidEvent,
        String message) {

    public static ChainVerificationResult ok(String scope, int checked) {
        return new ChainVerificationResult(true, scope, checked, null,
                "Chain valid: " + checked + " event(s) verified in scope " + scope + ".");
    }

    public static ChainVerificationResult broken(String scope, int checked, String firstInvalidEvent,
                                                  String reason) {
        return new ChainVerificationResult(false, scope, checked, firstInvalidEvent,
                "CHAIN INTEGRITY FAILURE in scope " + scope + " at event " + firstInvalidEvent + ": " + reason);
    }
}
