/*
 * Reads forensic insights from the repository and turns them into banner, rotation and detail DTOs
 * for a dashboard. Date-based lookups build a UTC key of eight digits (year, month, day) and pass
 * it, together with an instant, to the repository's daily query. The instant sets the point in
 * time at which publication is judged. When a daily lookup finds nothing, a fixed banner built in
 * code is returned, so the banner methods always return a value. Every method runs in a read-only
 * transaction except rotation, which declares its own. The service keeps no state besides the
 * repository and the shared formatter.
 */
package com.aldatix.service;

import com.aldatix.domain.ForensicInsight;
import com.aldatix.dto.ForensicInsightBannerDto;
import com.aldatix.dto.ForensicInsightDetailDto;
import com.aldatix.dto.ForensicInsightRotationDto;
import com.aldatix.repository.ForensicInsightRepository;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serves daily forensic-expertise insights for dashboard consumption.
 *
 * <p>Daily assignment is keyed by the UTC date ({@code yyyyMMdd}); when no
 * insight is available a fixed fallback banner is returned.</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class ForensicInsightService {

    private final ForensicInsightRepository repository;
    /**
     * DateTimeFormatter is immutable and thread-safe, so one static instance serves all calls; the
     * pattern yields eight digits with no separators, the form given to the repository's daily
     * query as its key.
     */
    private static final DateTimeFormatter DATE_KEY_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * Daily banner for the dashboard, chosen by today's UTC date key.
     */
    public ForensicInsightBannerDto getDailyInsight() {
        // The key and the instant both use UTC, so the day changes at UTC midnight whatever the
        // server's default zone is.
        String todayKey = LocalDate.now(ZoneOffset.UTC).format(DATE_KEY_FORMATTER);
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);

        Optional<ForensicInsight> daily = repository.findDailyInsight(todayKey, now);
        // An empty result falls back to the fixed banner; orElseGet builds it only when it is
        // needed.
        return daily.map(this::toBannerDto)
                .orElseGet(this::fallbackBanner);
    }

    /**
     * Banner for an explicit UTC calendar date.
     */
    public ForensicInsightBannerDto getDailyInsightForDate(LocalDate date) {
        // A null date fails here with a NullPointerException before any query runs.
        String dateKey = date.format(DATE_KEY_FORMATTER);
        // Evaluate effective publication as of start of that UTC day
        OffsetDateTime effectiveAt = date.atStartOfDay(ZoneOffset.UTC).toOffsetDateTime();

        // Unlike the daily method, the instant passed is midnight at the start of the requested
        // day rather than the current time, so the lookup is judged as of that moment.
        Optional<ForensicInsight> daily = repository.findDailyInsight(dateKey, effectiveAt);
        return daily.map(this::toBannerDto)
                .orElseGet(this::fallbackBanner);
    }

    /**
     * Picks a random other published insight, excluding the currently displayed
     * one; without a current id, today's daily insight is returned.
     */
    @Transactional
    public ForensicInsightRotationDto rotateInsight(Long currentInsightId) {
        // Runs in a read-write transaction, because the method-level annotation overrides the
        // class's read-only default.
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        String todayKey = LocalDate.now(ZoneOffset.UTC).format(DATE_KEY_FORMATTER);

        Optional<ForensicInsight> next;
        // With an id, the repository picks another published insight as of now. Without one,
        // today's daily insight is used, and a hit is still reported as rotated=true.
        if (currentInsightId != null) {
            next = repository.findRandomOtherPublished(currentInsightId, now);
        } else {
            next = repository.findDailyInsight(todayKey, now);
        }

        // When nothing is found, the response carries only the caller's id, which may be null, and
        // rotated=false; the fallback banner is not used on this path.
        if (next.isEmpty()) {
            log.warn("No alternative insight available for rotation");
            return ForensicInsightRotationDto.builder()
                    .insightId(currentInsightId)
                    .rotated(false)
                    .build();
        }

        ForensicInsight selected = next.get();
        // Logs the previous id, which is null when no current id was given.
        log.info("Manual insight rotation: {} -> {}", currentInsightId, selected.getInsightId());
        return ForensicInsightRotationDto.builder()
                .insightId(selected.getInsightId())
                .insightUuid(selected.getInsightUuid())
                .category(selected.getCategory())
                .title(selected.getTitle())
                .bannerText(selected.getBannerText())
                .rotated(true)
                .build();
    }

    /**
     * An unknown UUID comes back as an empty Optional; unlike the banner methods, there is no
     * fallback.
     */
    public Optional<ForensicInsightDetailDto> getDetailByUuid(UUID insightUuid) {
        return repository.findByInsightUuid(insightUuid)
                .map(this::toDetailDto);
    }

    /**
     * Looks up by primary key. No publication instant is passed, unlike the other queries.
     */
    public Optional<ForensicInsightDetailDto> getDetailById(Long insightId) {
        return repository.findById(insightId)
                .map(this::toDetailDto);
    }

    /**
     * Total number of currently published insights.
     */
    public long getPublishedCount() {
        // The current UTC instant is passed to the repository as the point at which publication is
        // counted, so the result can differ between calls.
        return repository.countPublished(OffsetDateTime.now(ZoneOffset.UTC));
    }

    /**
     * The banner view copies only id, UUID, category, title and banner text; the long detail
     * fields stay out of dashboard payloads.
     */
    private ForensicInsightBannerDto toBannerDto(ForensicInsight insight) {
        return ForensicInsightBannerDto.builder()
                .insightId(insight.getInsightId())
                .insightUuid(insight.getInsightUuid())
                .category(insight.getCategory())
                .title(insight.getTitle())
                .bannerText(insight.getBannerText())
                .build();
    }

    /**
     * The detail view adds the subcategory, the explanatory sections, references, tags and
     * publication time to the banner fields.
     */
    private ForensicInsightDetailDto toDetailDto(ForensicInsight insight) {
        return ForensicInsightDetailDto.builder()
                .insightId(insight.getInsightId())
                .insightUuid(insight.getInsightUuid())
                .category(insight.getCategory())
                .subcategory(insight.getSubcategory())
                .title(insight.getTitle())
                .bannerText(insight.getBannerText())
                .detailExplanation(insight.getDetailExplanation())
                .acquisitionConsiderations(insight.getAcquisitionConsiderations())
                .validationTechniques(insight.getValidationTechniques())
                .limitationsCautions(insight.getLimitationsCautions())
                .references(insight.getReferences())
                .tags(insight.getTags())
                .publishedAt(insight.getPublishedAt())
                .build();
    }

    /**
     * Built on each call from constants only, with id -1, and never touches the repository.
     */
    private ForensicInsightBannerDto fallbackBanner() {
        return ForensicInsightBannerDto.builder()
                .insightId(-1L)
                .insightUuid(UUID.fromString("00000000-0000-0000-0000-000000000000"))
                .category("System")
                .title("No Insights Available")
                .bannerText(
                        "Preserve the original evidence, document every handling action, "
                        + "and verify integrity hashes before and after forensic processing."
                )
                .build();
    }
}
