/*
 * JPA entity for one row of the discovered_file table, each row tied to a parent evidence record,
 * with Lombok generating accessors, equals/hashCode, toString, a builder and both constructors.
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

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** Arquivo descoberto dentro de uma evidência. */
@Entity
@Table(name = "discovered_file")
@Data @Builder @NoArgsConstructor @AllArgsConstructor
public class DiscoveredFile {

  /**
   * The database identity column assigns the key on insert, so a newly built instance has a null
   * id until it is persisted.
   */
  @Id @GeneratedValue(strategy = GenerationType.IDENTITY) @Column(name = "file_id")
  private Long fileId;

  /**
   * Loaded lazily and left out of toString and equals/hashCode, so those methods do not load the
   * parent evidence.
   */
  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  @JoinColumn(name = "registration_id", nullable = false)
  @ToString.Exclude
  @EqualsAndHashCode.Exclude
  private InvestigationEvidence registration;

  @Column(name = "rel_path", nullable = false, length = 2000)
  private String relPath;

  @Column(name = "file_size")
  private Long fileSize;

  @Column(name = "modified_at")
  private OffsetDateTime modifiedAt;

  @Column(name = "magic_type", length = 50)
  private String magicType;

  @Column(name = "detection", length = 20)
  private String detection;

  @Column(name = "sha256", length = 128)
  private String sha256;

  /**
   * Required, but it is a plain string with no fixed set of values in this mapping.
   */
  @Column(name = "status", nullable = false, length = 30)
  private String status;
}
