/*
 * Stored by constant name in Case.status, so renaming a constant breaks existing rows.
 */
package com.aldatix.domain;

/** Lifecycle status of a case. */
public enum CaseStatus {
    OPEN,
    IN_PROGRESS
}
