/*
 * Tests the forensic insight endpoints against the insights the seeder stores when the context
 * starts. The call helper requires a 200 reply and parses its body. The tests check the daily
 * banner, detail lookups by UUID and by id, the published count, and that seeding again adds
 * nothing. They also check that the daily pick stays the same for one date, that rotation moves
 * away from the current insight, and that unknown ids give 404.
 */
package com.aldatix.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.greaterThan;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.aldatix.repository.ForensicInsightRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/** J9: forensic insights seeded at start and served as banner, rotation, detail and stats. */
@SpringBootTest
@AutoConfigureMockMvc
class VulninsightsForensicInsightTest {

    @Autowired MockMvc mvc;
    @Autowired ObjectMapper json;
    @Autowired ForensicInsightRepository repository;
    @Autowired ForensicInsightSeeder seeder;

    /**
     * Asserts status 200 before parsing, so every lookup through this helper is expected to
     * succeed.
     */
    private JsonNode call(org.springframework.test.web.servlet.RequestBuilder request) throws Exception {
        return json.readTree(mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    @Test
    void seededInsightsAreServedAsBannerDetailAndStats() throws Exception {
        // Without a date the daily endpoint still finds a seeded insight, which the positive
        // insightId shows.
        JsonNode daily = call(get("/api/forensic-insights/daily"));
        assertThat(daily.path("insightId").asLong()).isPositive();
        String uuid = daily.path("insightUuid").asText();
        // The detail found by UUID must carry the same banner text as the daily reply, plus a
        // non-empty explanation. Looking up the numeric id must give back the same UUID.
        mvc.perform(get("/api/forensic-insights/detail/" + uuid)).andExpect(status().isOk())
                .andExpect(jsonPath("$.bannerText").value(daily.path("bannerText").asText()))
                .andExpect(jsonPath("$.detailExplanation").isNotEmpty());
        mvc.perform(get("/api/forensic-insights/detail/id/" + daily.path("insightId").asLong()))
                .andExpect(status().isOk()).andExpect(jsonPath("$.insightUuid").value(uuid));
        // Five insights are seeded, and the stats report all five as published.
        mvc.perform(get("/api/forensic-insights/stats")).andExpect(jsonPath("$.publishedCount").value(5));

        // a second seeding run (as at the next start) adds nothing
        seeder.seed();
        // seed is called directly a second time. The repository count staying at 5 shows that
        // seeding skips insights already stored.
        assertThat(repository.count()).isEqualTo(5);
    }

    @Test
    void dailyPickIsStableRotationLeavesCurrentAndUnknownIsNotFound() throws Exception {
        // publishedAt is the seeding moment, so only a later date sees the seeded insights
        long first = call(get("/api/forensic-insights/daily/2099-01-01")).path("insightId").asLong();
        assertThat(first).isPositive();
        // Asking twice for the same date returns the same insight, while the next day returns a
        // different one. The pick depends on the date, not on chance.
        assertThat(call(get("/api/forensic-insights/daily/2099-01-01")).path("insightId").asLong()).isEqualTo(first);
        assertThat(call(get("/api/forensic-insights/daily/2099-01-02")).path("insightId").asLong()).isNotEqualTo(first);

        // Ten rotations from the same current id never return that id. A random choice alone would
        // be unlikely to pass this, so the exclusion is firm.
        for (int i = 0; i < 10; i++) {
            JsonNode rotated = call(post("/api/forensic-insights/rotate").param("currentInsightId", String.valueOf(first)));
            assertThat(rotated.path("rotated").asBoolean()).isTrue();
            assertThat(rotated.path("insightId").asLong()).isNotEqualTo(first);
        }
        // Without currentInsightId, rotate still returns some insight.
        mvc.perform(post("/api/forensic-insights/rotate")).andExpect(jsonPath("$.insightId", greaterThan(0)));

        // A random UUID and an id of 999999 both give 404.
        mvc.perform(get("/api/forensic-insights/detail/" + UUID.randomUUID())).andExpect(status().isNotFound());
        mvc.perform(get("/api/forensic-insights/detail/id/999999")).andExpect(status().isNotFound());
    }
}
