/*
 * JPA entity for a note attached to exactly one artifact record. Only getters and setters are
 * generated, not equals or hashCode, so two instances are equal only when they are the same
 * object.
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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** An examiner BOOKMARK, NOTE or TAG on one artifact record. */
@Entity
@Table(name = "annotation")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Annotation {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "annotation_id")
    private Long annotationId;

    /**
     * Lazy and required: loading an annotation does not fetch its record until accessed, and every
     * row must reference a record.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "artifact_record_id", nullable = false)
    private ArtifactRecord artifactRecord;

    /**
     * Plain text of at most 20 characters rather than an enum, so nothing in this mapping limits
     * it to the three kinds.
     */
    @Column(name = "type", nullable = false, length = 20)
    private String type;

    @Column(name = "body", length = 4000)
    private String body;

    @Column(name = "author", length = 255)
    private String author;

    /**
     * Not filled automatically; the creator must set it, or the NOT NULL column rejects the
     * insert.
     */
    @Column(name = "created_at", nullable = false)
    private OffsetDateTime createdAt;
}
