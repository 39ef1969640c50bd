/*
 * Fixed catalogue of recovery categories offered to the examiner, each with a code, a label, the
 * sources it draws on and what it cannot prove. RecoveryCapabilityService returns the whole list
 * in its assessment, and isKnown checks a code against it.
 */
package com.aldatix.service.recovery;

import java.util.List;

/** The recovery categories an examiner may select. */
public final class RecoveryCategory {

    /** One category: its code, label, the sources examined and what it cannot do. */
    public record Definition(String code, String label, String sources, String limitation) {}

    /**
     * An immutable list whose order is the order clients receive. Codes must stay unique because
     * isKnown matches by code alone.
     */
    public static final List<Definition> ALL = List.of(
            new Definition("MESSAGES", "Messages", "SMS/MMS and chat SQLite databases with -wal/-journal siblings; attachment copies",
                    "Remnants only; rows removed by VACUUM or checkpoint are gone."),
            new Definition("CALLS", "Call logs", "Call log SQLite databases with siblings",
                    "Remnants only; no proof of deletion without a live-query comparison."),
            new Definition("CONTACTS", "Contacts", "Contacts SQLite databases with siblings",
                    "Remnants only; synced accounts may hold the surviving copy instead."),
            new Definition("BROWSER", "Browser", "Browser history SQLite databases; cached files",
                    "Remnants and cache copies only; cleared caches cannot be restored."),
            new Definition("APP_DATA", "App data", "App SQLite databases; app caches",
                    "Unknown app schemas yield POTENTIAL or UNSUPPORTED results only."),
            new Definition("PHOTOS_VIDEO_AUDIO", "Photos, video, audio", "Thumbnails, caches and duplicate copies of media files",
                    "A surviving copy is not the deleted original; no block carving."),
            new Definition("DOCUMENTS_DOWNLOADS", "Documents, downloads", "Duplicate and cached copies of documents",
                    "A surviving copy is not the deleted original; no block carving."),
            new Definition("BACKUPS_EXPORTS", "Backups, exports", "ZIP, TAR and Android backup (.ab) containers, listed not extracted",
                    "Encrypted backups are not opened; inner databases need a separate import."));

    private RecoveryCategory() {
    }

    public static boolean isKnown(String code) {
        // The match is exact and case-sensitive: "messages" is unknown, and a null code gives
        // false.
        return ALL.stream().anyMatch(d -> d.code().equals(code));
    }
}
