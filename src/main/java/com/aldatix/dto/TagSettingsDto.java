package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tag settings together with the time and author of their last change.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TagSettingsDto {

    /**
     * Boxed type, so an unset value stays null rather than defaulting to false.
     */
    private Boolean shortcutsEnabled;

    private String updatedAt;

    private String updatedBy;
}
