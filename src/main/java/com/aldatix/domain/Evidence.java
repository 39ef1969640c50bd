/*
 * JPA entity for an evidence item of a case: its identity, the original file's name, path and
 * size, a SHA-256 value and integrity status, and who acquired and verified it. The sessions list
 * is the inverse side of AcquisitionSession.evidenceEntity and loads lazily by JPA default. Adding
 * a session only to this list writes nothing; the session's own evidenceEntity must be set.
 */
package com.aldatix.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.CreationTimestamp;

/** An evidence item of a case, with its acquisition and integrity state. */
@Entity
@Table(name = "evidence")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Evidence {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long evidenceId;

    /**
     * Unique and required, so a duplicate evidence number fails at insert.
     */
    @Column(unique = true, nullable = false)
    private String evidenceNumber;

    @ManyToOne
    @JoinColumn(name = "case_id")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Case caseEntity;

    private String evidenceType;

    @Column(columnDefinition = "TEXT")
    private String description;

    private String source;

    /**
     * Method code kept as text, like AcquisitionSession.acquisitionMethod, with no enum check.
     */
    private String acquisitionMethod;

    @Column(columnDefinition = "TEXT")
    private String originalFilename;

    @Column(columnDefinition = "TEXT")
    private String originalPath;

    /**
     * Size in bytes as a nullable Long, so an unknown size stays null rather than zero.
     */
    private Long fileSize;

    /**
     * 128 characters allows longer values than the 64 of a hex SHA-256 digest.
     */
    @Column(length = 128)
    private String sha256;

    /**
     * Free text of up to 30 characters; no allowed-value list is enforced here.
     */
    @Column(length = 30)
    private String integrityStatus;

    private OffsetDateTime acquiredAt;

    private String acquiredBy;

    private OffsetDateTime verifiedAt;

    /**
     * Hibernate sets this on insert; it is LocalDateTime, without the offset that acquiredAt and
     * verifiedAt carry.
     */
    @CreationTimestamp
    private LocalDateTime createdAt;

    /** The acquisition sessions of this item; StoredArtefactResolver picks the stored copy from them. */
    @OneToMany(mappedBy = "evidenceEntity")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<AcquisitionSession> acquisitionSessions;
}
