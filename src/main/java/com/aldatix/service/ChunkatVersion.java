package com.aldatix.service;

/** Canonical ChunKat version identifiers. */
public final class ChunkatVersion {
    /**
     * Holds constants only; not instantiable.
     */
    private ChunkatVersion() {}

    /** Backend version. */
    public static final String BACKEND = "0.1.0";

    /** Tool label, e.g. "chunkat-backend/0.1.0 + adb/34.0.5". */
    public static String toolLabel(String adbVersion) {
        // A null adbVersion gives "chunkat-backend/0.1.0 + adb/unknown".
        return "chunkat-backend/" + BACKEND + " + adb/" + (adbVersion == null ? "unknown" : adbVersion);
    }
}
