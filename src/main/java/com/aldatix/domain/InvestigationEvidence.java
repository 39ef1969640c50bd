/*
 * JPA entity that registers an evidence item as an investigation source, copying the manifest hash
 * and verification status at that moment; later changes to the evidence do not update these
 * copies. ArtifactRecord rows refer to it through registration_id.
 */
package com.aldatix.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;

/**
 * One registration of an evidence item as an investigation source, with the manifest hash and
 * integrity status copied at registration time. An evidence item is registered at most once.
 */
@Entity
@Table(name = "investigation_evidence")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InvestigationEvidence {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "registration_id")
  private Long registrationId;

  /**
   * The unique join column enforces one registration per evidence item at the database, so a
   * second insert for the same item fails; the link loads lazily.
   */
  @OneToOne(fetch = FetchType.LAZY, optional = false)
  @JoinColumn(name = "evidence_id", nullable = false, unique = true)
  private Evidence evidenceEntity;

  /**
   * 128 characters, twice the length of a hex SHA-256 digest.
   */
  @Column(name = "manifest_sha256", length = 128)
  private String manifestSha256;

  @Column(name = "verification_status", length = 50)
  private String verificationStatus;

  @Column(name = "registered_by", length = 255)
  private String registeredBy;

  /**
   * Hibernate fills this on insert, and updatable=false keeps later updates from changing it.
   */
  @CreationTimestamp
  @Column(name = "registered_at", nullable = false, updatable = false)
  private OffsetDateTime registeredAt;
}
