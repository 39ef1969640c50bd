/*
 * JPA entity for one parsed record, pointing at the parsing job that produced it, the registration
 * it belongs to and, when known, the discovered file it came from. All three links load lazily, so
 * reading them after the persistence context has closed raises a lazy-initialization error in
 * Hibernate. Equality is object identity, since no equals is generated.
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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One record a parsing job produced for a registration; the parsed data is kept as JSON text.
 * The source file is optional.
 */
@Entity
@Table(name = "artifact_record")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArtifactRecord {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "record_id")
  private Long recordId;

  /**
   * Job and registration are both mandatory, enforced by optional=false and by NOT NULL join
   * columns.
   */
  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  @JoinColumn(name = "job_id", nullable = false)
  private ParsingJob job;

  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  @JoinColumn(name = "registration_id", nullable = false)
  private InvestigationEvidence registration;

  /**
   * Required text of up to 100 characters; a value is not checked against any fixed list here.
   */
  @Column(name = "category", nullable = false, length = 100)
  private String category;

  /**
   * The parsed data is a JSON string in a TEXT column; nothing here checks that it is valid JSON.
   */
  @Column(name = "record_json", columnDefinition = "TEXT")
  private String recordJson;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "source_file_id")
  private DiscoveredFile sourceFile;

  /**
   * Locator allows 2000 characters and confidence 20; both are nullable.
   */
  @Column(name = "locator", length = 2000)
  private String locator;

  @Column(name = "confidence", length = 20)
  private String confidence;
}
