/*
 * Eight capability-state constants, with no fields or methods of their own.
 */
package com.aldatix.dto;

/**
 * Capability states.
 */
public enum CapabilityState {
    SUPPORTED,
    PARTIALLY_SUPPORTED,
    UNSUPPORTED,
    NOT_SUPPORTED,
    UNKNOWN,
    REQUIRES_AUTHORIZATION,
    NOT_IMPLEMENTED,
    UNAVAILABLE
}
