/*
 * JPA entity for one tag in the tag library; RecordTag rows refer back through their tag field.
 * The REMOVE cascade deletes those assignments only when the tag is removed through the
 * EntityManager; a bulk JPQL or SQL delete bypasses it. Timestamps and flags are required columns
 * that are not filled automatically.
 */
package com.aldatix.domain;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** An examiner tag in the library; deleting it removes its record assignments with it. */
@Entity
@Table(name = "tag_definition")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TagDefinition {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "tag_id")
    private Long tagId;

    /**
     * Required, up to 80 characters, with no unique constraint here, so two tags may share a name.
     */
    @Column(name = "name", nullable = false, length = 80)
    private String name;

    @Column(name = "description", length = 500)
    private String description;

    @Column(name = "color", length = 20)
    private String color;

    /**
     * Shortcut and shortcutMode are optional text with no format check here.
     */
    @Column(name = "shortcut", length = 60)
    private String shortcut;

    /**
     * Boolean wrappers over NOT NULL columns: a builder call that omits enabled or suggested
     * leaves null, and the insert fails.
     */
    @Column(name = "enabled", nullable = false)
    private Boolean enabled;

    @Column(name = "shortcut_mode", length = 20)
    private String shortcutMode;

    @Column(name = "suggested", nullable = false)
    private Boolean suggested;

    /**
     * Neither timestamp is set automatically; the caller must set both before insert, and refresh
     * updatedAt on every change.
     */
    @Column(name = "created_at", nullable = false)
    private OffsetDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private OffsetDateTime updatedAt;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "updated_by", length = 255)
    private String updatedBy;

    /** The records carrying this tag; removed together with the tag. */
    @OneToMany(mappedBy = "tag", cascade = CascadeType.REMOVE)
    private List<RecordTag> assignments;
}
