/*
 * Spring Data repository for the timeline events of one run. It gives the whole paged timeline,
 * with undated events placed where the caller's sentinel instant falls, or a window bounded at
 * both ends. It also offers a count and a bulk delete per run. Ties in time break by event id so
 * pages stay stable.
 */
package com.aldatix.repository;

import com.aldatix.domain.TimelineEvent;

import java.time.OffsetDateTime;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface TimelineEventRepository extends JpaRepository<TimelineEvent, Long> {

    /** The whole run in time order; undated events sort as the sentinel instant, i.e. last. */
    @Query(value = "select e from TimelineEvent e where e.run.runId = :runId"
            + " order by coalesce(e.eventAt, :undated) asc, e.eventId asc",
            countQuery = "select count(e) from TimelineEvent e where e.run.runId = :runId")
    Page<TimelineEvent> findForTimeline(@Param("runId") Long runId,
                                        @Param("undated") OffsetDateTime undated, Pageable pageable);

    /** Dated events from {@code from} to {@code to}, both inclusive, in time order. */
    @Query(value = "select e from TimelineEvent e where e.run.runId = :runId"
            + " and e.eventAt >= :from and e.eventAt <= :to order by e.eventAt asc, e.eventId asc",
            countQuery = "select count(e) from TimelineEvent e where e.run.runId = :runId"
            + " and e.eventAt >= :from and e.eventAt <= :to")
    Page<TimelineEvent> findInWindow(@Param("runId") Long runId, @Param("from") OffsetDateTime from,
                                     @Param("to") OffsetDateTime to, Pageable pageable);

    /**
     * Counts every event of the run, dated or not.
     */
    long countByRun_RunId(Long runId);

    /**
     * As a derived delete, Spring Data loads the run's events and removes them one by one, so the
     * call must run inside a transaction.
     */
    void deleteByRun_RunId(Long runId);
}
