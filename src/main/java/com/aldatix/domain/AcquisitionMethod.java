/*
 * Stored rows hold these codes as text, so renaming a constant leaves old rows with unknown codes,
 * while reordering is harmless.
 */
package com.aldatix.domain;

/** Acquisition method codes; sessions and evidence items store the code as text. */
public enum AcquisitionMethod {
    ADB_PULL_FILE,
    ADB_PULL_DIRECTORY,
    ADB_LOGICAL_ACQUISITION,
    ADB_FILESYSTEM_ACQUISITION,
    ADB_FULL_FILESYSTEM_ACQUISITION,
    IMPORT_FILE,
    IMPORT_DIRECTORY,
    IMPORT_FORENSIC_IMAGE
}
