/*
 * JPA entity for one practice insight: a required title and banner text, optional longer sections
 * in TEXT columns, a review status and a publish time. Each row has a database-generated id and a
 * separately stored unique UUID. Only getters, setters and a no-args constructor are generated,
 * with no builder, so rows are filled through setters.
 */
package com.aldatix.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One forensic-practice insight shown as the dashboard banner; only PUBLISHED rows whose
 * publishedAt has passed are served.
 */
@Entity
@Table(name = "forensic_insight")
@Getter
@Setter
@NoArgsConstructor
public class ForensicInsight {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "insight_id")
    private Long insightId;

    /**
     * Required and unique but not generated, so the creator must assign it, for example with
     * UUID.randomUUID().
     */
    @Column(name = "insight_uuid", nullable = false, unique = true)
    private UUID insightUuid;

    @Column(name = "category", nullable = false)
    private String category;

    @Column(name = "subcategory")
    private String subcategory;

    @Column(name = "title", nullable = false, length = 500)
    private String title;

    @Column(name = "banner_text", nullable = false, columnDefinition = "TEXT")
    private String bannerText;

    @Column(name = "detail_explanation", columnDefinition = "TEXT")
    private String detailExplanation;

    @Column(name = "acquisition_considerations", columnDefinition = "TEXT")
    private String acquisitionConsiderations;

    @Column(name = "validation_techniques", columnDefinition = "TEXT")
    private String validationTechniques;

    @Column(name = "limitations_cautions", columnDefinition = "TEXT")
    private String limitationsCautions;

    /**
     * The field is named references while its column is reference_text; queries in SQL must use
     * the column name.
     */
    @Column(name = "reference_text", columnDefinition = "TEXT")
    private String references;

    /**
     * All tags sit in one TEXT value; any separator format is up to whoever writes it.
     */
    @Column(name = "tags", columnDefinition = "TEXT")
    private String tags;

    /**
     * Plain text of up to 30 characters, so the PUBLISHED filter compares strings and a different
     * spelling or case would not match.
     */
    @Column(name = "review_status", nullable = false, length = 30)
    private String reviewStatus;

    /**
     * Nullable; a row without a publish time has no publishedAt to have passed.
     */
    @Column(name = "published_at")
    private OffsetDateTime publishedAt;
}
