package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Summary of a case's stored acquisition inventory: the totals and flags plus
 * an optional {@code detail} note.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class InventorySummaryDto {
    /**
     * The ids are boxed and may be null. The primitive counts and flags default to 0 and false
     * when unset, builder included.
     */
    private Long registrationId;
    private Long evidenceId;
    private long files;
    private long bytes;
    /** Number of entries that could not be read. */
    private long unreadable;
    private boolean truncated;
    /** True when there is no stored inventory artefact. */
    private boolean noArtefact;
    /** Optional context note. */
    private String detail;
}
