/*
 * Entity for the global tag settings. The id has no generator, so code must set it, and saving
 * with another id would create a second row.
 */
package com.aldatix.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The single row (id 1) of global tag settings. */
@Entity
@Table(name = "tag_settings")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TagSettings {

    @Id
    @Column(name = "settings_id")
    private Integer settingsId;

    /**
     * A Boolean wrapper over a NOT NULL column, so it must be set before saving.
     */
    @Column(name = "shortcuts_enabled", nullable = false)
    private Boolean shortcutsEnabled;

    @Column(name = "updated_at")
    private OffsetDateTime updatedAt;

    @Column(name = "updated_by", length = 255)
    private String updatedBy;
}
