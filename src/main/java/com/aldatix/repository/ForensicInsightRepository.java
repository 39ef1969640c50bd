package com.aldatix.repository;

import com.aldatix.domain.ForensicInsight;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ForensicInsightRepository extends JpaRepository<ForensicInsight, Long> {

    Optional<ForensicInsight> findByInsightUuid(UUID insightUuid);

    boolean existsByInsightUuid(UUID insightUuid);

    @Query("select count(i) from ForensicInsight i where i.reviewStatus = 'PUBLISHED' and i.publishedAt <= :asOf")
    long countPublished(@Param("asOf") OffsetDateTime asOf);

    @Query("select i from ForensicInsight i where i.reviewStatus = 'PUBLISHED' and i.publishedAt <= :asOf order by i.insightId")
    List<ForensicInsight> findPublished(@Param("asOf") OffsetDateTime asOf, Pageable page);

    @Query(value = "select * from forensic_insight where review_status = 'PUBLISHED' and published_at <= :asOf"
            + " and insight_id <> :excludeId order by rand() limit 1", nativeQuery = true)
    Optional<ForensicInsight> findRandomOtherPublished(@Param("excludeId") Long excludeId, @Param("asOf") OffsetDateTime asOf);

    /**
     * The yyyyMMdd key, taken as a number modulo the published count, indexes the published
     * insights in id order: the same date always gives the same insight, the next day the next one.
     */
    default Optional<ForensicInsight> findDailyInsight(String dateKey, OffsetDateTime asOf) {
        long count = countPublished(asOf);
        if (count == 0) {
            return Optional.empty();
        }
        int index = (int) (Long.parseLong(dateKey) % count);
        return findPublished(asOf, PageRequest.of(index, 1)).stream().findFirst();
    }
}
