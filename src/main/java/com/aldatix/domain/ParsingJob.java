/*
 * Maps one row of the parsing_job table, which records a single parser run against an evidence
 * registration: the parser's id and version, a status string, file and record counts, error text,
 * warnings as JSON text, and start and finish times. Lombok generates the accessors, constructors
 * and builder. The lazy registration link is left out of equals, hashCode and toString, so those
 * methods never touch the association.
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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "parsing_job")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Builder
public class ParsingJob {

  /**
   * The database assigns the key on insert, so it stays null until the row is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "job_id")
  private Long jobId;

  /**
   * Required and loaded lazily; a job cannot be saved without a registration.
   */
  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  @JoinColumn(name = "registration_id", nullable = false)
  @ToString.Exclude
  @EqualsAndHashCode.Exclude
  private InvestigationEvidence registration;

  @Column(name = "parser_id", nullable = false, length = 100)
  private String parserId;

  @Column(name = "parser_version", nullable = false, length = 50)
  private String parserVersion;

  @Column(name = "status", nullable = false, length = 30)
  private String status;

  /**
   * Primitive counters default to 0 when omitted from the builder; nothing here checks that
   * succeeded plus failed equals attempted.
   */
  @Column(name = "files_attempted", nullable = false)
  private int filesAttempted;

  @Column(name = "files_succeeded", nullable = false)
  private int filesSucceeded;

  @Column(name = "files_failed", nullable = false)
  private int filesFailed;

  @Column(name = "records_produced", nullable = false)
  private int recordsProduced;

  @Column(name = "error", columnDefinition = "TEXT")
  private String error;

  /**
   * Kept as raw JSON text; this class does not parse or validate it.
   */
  @Column(name = "warnings_json", columnDefinition = "TEXT")
  private String warningsJson;

  @Column(name = "started_at", nullable = false)
  private OffsetDateTime startedAt;

  /**
   * The only nullable timestamp; startedAt must be set before insert.
   */
  @Column(name = "finished_at")
  private OffsetDateTime finishedAt;
}
