/*
 * Spring Data repository for forensic insights that picks published ones as of a given moment. It
 * gives a count, a random insight other than a given id, and a choice per day. The default methods
 * build on countByStatus and findByStatus, which both need the status and a publishedAt no later
 * than asOf.
 */
package com.aldatix.repository;

import com.aldatix.domain.ForensicInsight;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ForensicInsightRepository extends JpaRepository<ForensicInsight, Long> {

    Optional<ForensicInsight> findByInsightUuid(UUID insightUuid);

    boolean existsByInsightUuid(UUID insightUuid);

    /**
     * An interface constant, so it is implicitly public static final; the default methods pass it
     * as the status.
     */
    String PUBLISHED = "PUBLISHED";

    @Query("select count(i) from ForensicInsight i where i.reviewStatus = :status and i.publishedAt <= :asOf")
    long countByStatus(@Param("status") String status, @Param("asOf") OffsetDateTime asOf);

    @Query("select i from ForensicInsight i where i.reviewStatus = :status and i.publishedAt <= :asOf order by i.insightId")
    List<ForensicInsight> findByStatus(@Param("status") String status, @Param("asOf") OffsetDateTime asOf, Pageable page);

    default long countPublished(OffsetDateTime asOf) {
        return countByStatus(PUBLISHED, asOf);
    }

    /** Any published insight but the excluded one, each equally likely. */
    default Optional<ForensicInsight> findRandomOtherPublished(Long excludeId, OffsetDateTime asOf) {
        // Loads every matching insight unpaged and filters in memory; a null excludeId excludes
        // nothing, because equals with null is false.
        List<ForensicInsight> others = findByStatus(PUBLISHED, asOf, Pageable.unpaged()).stream()
                .filter(insight -> !insight.getInsightId().equals(excludeId)).toList();
        return others.isEmpty() ? Optional.empty()
                : Optional.of(others.get(ThreadLocalRandom.current().nextInt(others.size())));
    }

    /**
     * The yyyyMMdd key, taken as a number modulo the published count, indexes the published
     * insights in id order: the same date always gives the same insight, the next day the next one.
     */
    default Optional<ForensicInsight> findDailyInsight(String dateKey, OffsetDateTime asOf) {
        long count = countPublished(asOf);
        if (count == 0) {
            return Optional.empty();
        }
        // dateKey must be all digits or parseLong throws; for example key 100 with 7 published
        // gives index 100 % 7 = 2.
        int index = (int) (Long.parseLong(dateKey) % count);
        // With page size 1, the page number equals the row offset, so page 2 is the third
        // published insight by id.
        return findByStatus(PUBLISHED, asOf, PageRequest.of(index, 1)).stream().findFirst();
    }
}
