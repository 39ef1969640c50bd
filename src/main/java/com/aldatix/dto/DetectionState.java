/*
 * Lists the six detection states a value of this type can take.
 */
package com.aldatix.dto;

public enum DetectionState {
    DETECTED,
    READY,
    UNAUTHORIZED,
    OFFLINE,
    DISCONNECTED,
    ERROR
}
