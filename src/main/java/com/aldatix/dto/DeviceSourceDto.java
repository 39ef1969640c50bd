package com.aldatix.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Wire shapes for the device file-source inventory: the preset catalog, the
 * inventory request and the per-root and overall results.
 */
public class DeviceSourceDto {

    /**
     * This class only holds the nested types, so it is never instantiated.
     */
    private DeviceSourceDto() {}

    // ── Catalog (one-tap presets) ────────────────────────────────────────────

    @Data @NoArgsConstructor @AllArgsConstructor @Builder
    public static class Preset {
        /** Absolute path on the device. */
        private String path;
        /** Human label. */
        private String label;
        /** Short explanation of the preset. */
        private String description;
        /** Whether and how the path can be reached. */
        private String availability;
    }

    @Data @NoArgsConstructor @AllArgsConstructor @Builder
    public static class Group {
        /** Group name. */
        private String group;
        /** Optional subgroup label. */
        private String label;
        private List<Preset> presets;
    }

    /**
     * Each nested type uses the same Lombok set, so the builder rule above applies here as well.
     */
    @Data @NoArgsConstructor @AllArgsConstructor @Builder
    public static class Catalog {
        private String serial;
        /** Collection method. */
        private String method;
        /** Default directories to inventory. */
        private List<String> defaultRoots;
        private List<Group> groups;
        /** Free-text note shown with the catalog. */
        private String note;
    }

    // ── Inventory ingestion ──────────────────────────────────────────────────

    @Data @NoArgsConstructor @AllArgsConstructor @Builder
    public static class InventoryRequest {
        /** Directory paths to walk (one or more). */
        private List<String> roots;
        /** Directory names to exclude. */
        private List<String> excludes;
    }

    // ── Result shapes ────────────────────────────────────────────────────────

    @Data @NoArgsConstructor @AllArgsConstructor @Builder
    public static class RootSummary {
        private String root;
        /**
         * Counts files whether or not their size was read, so bytes may sum over fewer files than
         * this.
         */
        private long fileCount;
        /** Byte sum over the files whose size was read (may be partial). */
        private long bytes;
        /** Number of files whose size was successfully read. */
        private int sizedFileCount;
        /** Files in the walk whose size could not be read. */
        private int deniedCount;
        /** True when the root could not be enumerated at all. */
        private boolean enumerationFailed;
        private String error;
        private String metadataNote;
    }

    @Data @NoArgsConstructor @AllArgsConstructor @Builder
    public static class InventoryResponse {
        private String serial;
        private List<RootSummary> roots;
        private long fileCount;
        /** Byte total — partial when {@link #bytesComplete} is false. */
        private long totalBytes;
        /** True only if every file's size was read on every root (then {@link #totalBytes} is the exact total). */
        private boolean bytesComplete;
        private int gapCount;
        /** A small sample of access gaps. */
        private List<String> gapSample;
        /**
         * Kept separate from bytesComplete, which speaks only to sizes.
         */
        private boolean complete;
        /** A small sample of inventoried paths. */
        private List<String> pathSample;
    }
}
