/*
 * Carries an evidence item's content profile: file and byte totals, per-type rows, hints and an
 * optional archive summary. Each nested type is a static Lombok bean built the same way as the
 * outer one.
 */
package com.aldatix.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EvidenceProfileDto {

    /**
     * The ids are boxed and stay null when the builder omits them.
     */
    private Long registrationId;
    private Long evidenceId;
    /**
     * Primitive counts and flags default to 0 or false instead.
     */
    private long files;
    private long bytes;
    private boolean inventoryMissing;

    /**
     * Collections and the archive summary are not defaulted, so unset ones remain null rather than
     * empty.
     */
    private List<TypeRow> types;
    private List<Hint> hints;
    private Archive archive;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TypeRow {
        private String magicType;
        private String label;
        private long files;
        private long bytes;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Hint {
        private String key;
        private String label;
        private long files;
        private long bytes;
        private String note;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ArchiveEntry {
        private String path;
        private String name;
        private long sizeBytes;
        private long compressedBytes;
        private int method;
        private long timeMillis;
        private boolean directory;
        private String category;
        private String detection;
        private boolean extensionMismatch;
        private boolean nestedArchive;
        private int occurrence;
        private String status;
        private String detail;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Archive {
        private String status;
        private long entryCount;
        private long directoryCount;
        private long fileCount;
        private long totalUncompressedBytes;
        /**
         * Counts are keyed by the same category strings that an ArchiveEntry carries.
         */
        private Map<String, Long> categoryCounts;
        private long nestedArchiveCount;
        private long skippedCount;
        private List<String> warnings;
        private long durationMillis;
    }
}
