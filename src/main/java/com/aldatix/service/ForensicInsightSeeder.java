/*
 * At startup, reads a classpath manifest that lists JSON batch files, and inserts each batch
 * record whose UUID is valid and not yet stored, marking each new row as published. seed runs once
 * after dependency injection and delegates to seedInternal; both catch and log every exception, so
 * a broken manifest or batch never stops application startup. Batches are imported in manifest
 * order, and importBatch returns imported and skipped counts for each one, which seedInternal
 * sums. validate is separate from seeding: it reads the whole table and reports completeness,
 * duplicates and category counts without writing anything.
 */
package com.aldatix.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldatix.domain.ForensicInsight;
import com.aldatix.repository.ForensicInsightRepository;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Seeds the forensic_insight table from JSON batch files on startup.
 *
 * <p>The batch files are listed in {@code db/seed/forensic_insights/manifest.json}.
 * Records whose insight UUID already exists are skipped, as are records with an
 * invalid UUID.
 */
@Slf4j
@RequiredArgsConstructor
@Service
public class ForensicInsightSeeder {

    private final ForensicInsightRepository repository;
    /**
     * Deserialises both the manifest map and the per-batch record lists.
     */
    private final ObjectMapper objectMapper;

    /**
     * Batch file names in the manifest are resolved relative to this classpath prefix.
     */
    private static final String SEED_DIR = "db/seed/forensic_insights/";
    private static final String MANIFEST_FILE = SEED_DIR + "manifest.json";

    @PostConstruct
    public void seed() {
        log.info("Starting forensic insights seeding process...");
        try {
            seedInternal();
        } catch (Exception e) {
            // Only the exception message is logged here, without the stack trace.
            log.error("Forensic insights seeding skipped due to error: {}", e.getMessage());
            // Non-fatal: startup continues without seeding.
        }
    }

    @Transactional
    public void seedInternal() {
        try {
            // The manifest is read as a generic map, and only its "batches" key is used.
            Map<String, Object> manifest = loadManifest();
            @SuppressWarnings("unchecked")
            List<String> batchFiles = (List<String>) manifest.get("batches");
            if (batchFiles == null || batchFiles.isEmpty()) {
                log.warn("No batch files found in manifest, skipping seeding");
                return;
            }

            long totalImported = 0;
            long totalSkipped = 0;

            // An exception thrown while importing one batch ends the loop, so the batches after it
            // in the list are not attempted.
            for (String batchFile : batchFiles) {
                SeedResult result = importBatch(batchFile);
                totalImported += result.imported();
                totalSkipped += result.skipped();
                log.info("Batch {}: imported={}, skipped={}",
                        batchFile, result.imported(), result.skipped());
            }

            // The final count covers all rows in the table, including rows that existed before
            // this run.
            long finalCount = repository.count();
            log.info("Seeding complete. Total imported: {}, total skipped: {}, DB total: {}",
                    totalImported, totalSkipped, finalCount);

        } catch (Exception e) {
            log.error("Seeding failed: {}", e.getMessage(), e);
        }
    }

    private Map<String, Object> loadManifest() throws IOException {
        Resource resource = new ClassPathResource(MANIFEST_FILE);
        if (!resource.exists()) {
            // This is thrown as an unchecked exception and reaches seedInternal's catch, which
            // logs it as a seeding failure.
            throw new IllegalStateException("Seed manifest not found: " + MANIFEST_FILE);
        }
        try (InputStream is = resource.getInputStream()) {
            return objectMapper.readValue(is, new TypeReference<>() {});
        }
    }

    private SeedResult importBatch(String batchFile) throws IOException {
        // A missing batch file yields a result of zero imported and zero skipped, rather than an
        // error.
        Resource resource = new ClassPathResource(SEED_DIR + batchFile);
        if (!resource.exists()) {
            log.warn("Batch file not found, skipping: {}", batchFile);
            return new SeedResult(0, 0);
        }

        try (InputStream is = resource.getInputStream()) {
            // The whole batch file is parsed into memory before any record is saved.
            List<SeedRecord> records = objectMapper.readValue(is, new TypeReference<>() {});

            int imported = 0;
            int skipped = 0;

            for (SeedRecord record : records) {
                UUID uuid;
                try {
                    // A missing or malformed UUID string counts as skipped rather than aborting
                    // the batch.
                    uuid = UUID.fromString(record.insightUuid());
                } catch (IllegalArgumentException | NullPointerException badUuid) {
                    log.warn("Batch {}: skipping record with invalid UUID: {}",
                            batchFile, record.insightUuid());
                    skipped++;
                    continue;
                }

                // Skip if record already exists
                if (repository.existsByInsightUuid(uuid)) {
                    skipped++;
                    continue;
                }

                // Map seed record to entity
                ForensicInsight entity = toEntity(record);
                // Each record is saved on its own as soon as it passes both checks.
                repository.save(entity);
                imported++;
            }

            return new SeedResult(imported, skipped);
        }
    }

    /**
     * Map JSON record to entity.
     * Note: review_status is always set to PUBLISHED for seeded records.
     */
    private ForensicInsight toEntity(SeedRecord record) {
        ForensicInsight entity = new ForensicInsight();
        // The UUID string is parsed again here; importBatch has already confirmed that it parses.
        entity.setInsightUuid(UUID.fromString(record.insightUuid()));
        entity.setCategory(record.category());
        entity.setSubcategory(record.subcategory());
        entity.setTitle(record.title());
        entity.setBannerText(record.bannerText());
        entity.setDetailExplanation(record.detailExplanation());
        entity.setAcquisitionConsiderations(record.acquisitionConsiderations());
        entity.setValidationTechniques(record.validationTechniques());
        entity.setLimitationsCautions(record.limitationsCautions());
        entity.setReferences(record.references());
        entity.setTags(record.tags());

        // Seeded records are always PUBLISHED
        entity.setReviewStatus("PUBLISHED");
        // publishedAt is the moment of import, so records imported on different startups carry
        // different timestamps.
        entity.setPublishedAt(OffsetDateTime.now());

        return entity;
    }

    /**
     * Reports seeded-table counts so a caller can verify the import: the row count,
     * per-field completeness, duplicate UUID and banner-text counts, and a
     * per-category breakdown.
     *
     * <p>Read-only: this never modifies data.
     */
    @Transactional(readOnly = true)
    public ValidationReport validate() {
        // Every row is loaded into memory, and each count below is a separate pass over that list.
        List<ForensicInsight> all = repository.findAll();
        long total = all.size();
        long published = all.stream().filter(i -> "PUBLISHED".equals(i.getReviewStatus())).count();
        long withDetail = all.stream().filter(i -> i.getDetailExplanation() != null && !i.getDetailExplanation().isBlank()).count();
        long withAcq = all.stream().filter(i -> i.getAcquisitionConsiderations() != null && !i.getAcquisitionConsiderations().isBlank()).count();
        long withValidation = all.stream().filter(i -> i.getValidationTechniques() != null && !i.getValidationTechniques().isBlank()).count();
        long withLimitations = all.stream().filter(i -> i.getLimitationsCautions() != null && !i.getLimitationsCautions().isBlank()).count();
        long withRefs = all.stream().filter(i -> i.getReferences() != null && !i.getReferences().isBlank()).count();

        // Integrity checks (read-only): duplicate insight UUIDs and banner_text collisions.
        Set<UUID> uuids = all.stream().map(ForensicInsight::getInsightUuid)
                .collect(Collectors.toSet());
        // Duplicates are rows minus distinct UUIDs: 10 rows holding 8 distinct UUIDs give 2.
        long dupUuids = total - uuids.size();
        // Collectors.groupingBy throws a NullPointerException if any row's banner text is null;
        // the same holds for category below.
        Map<String, Long> bannerCounts = all.stream().map(ForensicInsight::getBannerText)
                .collect(Collectors.groupingBy(b -> b, Collectors.counting()));
        // This counts distinct banner texts that appear more than once, not the extra rows: three
        // rows sharing one text give 1.
        long dupBanners = bannerCounts.values().stream().filter(c -> c > 1).count();

        Map<String, Long> byCategory = all.stream()
                .collect(Collectors.groupingBy(ForensicInsight::getCategory,
                        Collectors.counting()));

        return new ValidationReport(
                total, published,
                withDetail, withAcq, withValidation, withLimitations, withRefs,
                dupUuids, dupBanners, byCategory);
    }

    /** Read-only snapshot of the seeded forensic-insight corpus. */
    public record ValidationReport(
            long totalRecords,
            long publishedRecords,
            long withDetailExplanation,
            long withAcquisitionConsiderations,
            long withValidationTechniques,
            long withLimitationsCautions,
            long withReferences,
            long duplicateUuids,
            long duplicateBannerTexts,
            Map<String, Long> byCategory
    ) {}

    /** Represents a single record in a seed batch file. */
    private record SeedRecord(
            String insightUuid,
            String category,
            String subcategory,
            String title,
            String bannerText,
            String detailExplanation,
            String acquisitionConsiderations,
            String validationTechniques,
            String limitationsCautions,
            String references,
            String tags
    ) {}

    /**
     * These counts are per batch and are summed across batches by seedInternal.
     */
    private record SeedResult(int imported, int skipped) {}
}
