/*
 * Maps the record_tag table, which joins an artifact record to a tag definition and adds an
 * optional note and assigner. Both links are required and lazy, and are left out of equals,
 * hashCode and toString.
 */
package com.aldatix.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The unique constraint allows one row per record and tag pair, so inserting the same tag twice on
 * one record fails in the database.
 */
@Entity
@Table(name = "record_tag",
    uniqueConstraints = @UniqueConstraint(name = "uq_record_tag", columnNames = {"artifact_record_id", "tag_id"}))
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Builder
public class RecordTag {

  // Identity key, null until the row is inserted.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "record_tag_id")
  private Long recordTagId;

  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  @JoinColumn(name = "artifact_record_id", nullable = false)
  @ToString.Exclude
  @EqualsAndHashCode.Exclude
  private ArtifactRecord artifactRecord;

  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  @JoinColumn(name = "tag_id", nullable = false)
  @ToString.Exclude
  @EqualsAndHashCode.Exclude
  private TagDefinition tag;

  @Column(name = "note", columnDefinition = "TEXT")
  private String note;

  @Column(name = "assigned_by", length = 255)
  private String assignedBy;

  // Both timestamps are non-null columns, but this class fills in neither, so the caller must set
  // them before saving.
  @Column(name = "created_at", nullable = false)
  private OffsetDateTime createdAt;

  @Column(name = "updated_at", nullable = false)
  private OffsetDateTime updatedAt;
}
