/*
 * Imports the CISA Known Exploited Vulnerabilities catalog into the vulnerability store. After
 * markStarted, run fetches the catalog JSON and, unless a full run is requested, stops early when
 * the catalog version matches the saved checkpoint. Otherwise each entry is mapped by toDraft,
 * upserted and counted as imported, updated, skipped or failed. The checkpoint advances only when
 * a version is present and no entry failed. The run ends by calling markFinished with SUCCESS or
 * FAILED, and a failure is rethrown after it is recorded.
 */
package com.aldatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.aldatix.config.ForensicProperties;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CisaKevImporter {
    public static final String SOURCE_KEY = "CISA_KEV";
    private static final Logger logger = LoggerFactory.getLogger(CisaKevImporter.class);
    private final HttpFetchService http;
    private final ForensicProperties properties;
    private final VulnerabilityStoreService store;

    public CisaKevImporter(HttpFetchService http, ForensicProperties properties, VulnerabilityStoreService store) {
        this.http = http;
        this.properties = properties;
        this.store = store;
    }

    /**
     * After the loop, seen equals imported + updated + failed + skipped, since each entry lands in
     * exactly one of those.
     */
    public record Counters(long seen, long imported, long updated, long failed, long skipped) {}

    /**
     * Defaults to incremental mode, which honours the catalog-version checkpoint.
     */
    public Counters run() throws Exception { return run(false); }

    public Counters run(boolean full) throws Exception {
        ForensicProperties.Vulnerability config = properties.getVulnerability();
        store.markStarted(SOURCE_KEY, "CISA Known Exploited Vulnerabilities Catalog", config.getKevUrl());
        long seen = 0, imported = 0, updated = 0, failed = 0, skipped = 0;
        try {
            JsonNode catalog = http.getJson(config.getKevUrl());
            JsonNode entries = catalog.path("vulnerabilities");
            if (!entries.isArray()) {
                throw new IllegalStateException("KEV catalog did not contain a vulnerabilities array");
            }
            // asText(null) gives null when the field is missing, so a catalog without a version
            // never matches the checkpoint and is never checkpointed.
            String catalogVersion = catalog.path("catalogVersion").asText(null);
            String lastVersion = asString(store.loadCheckpointData(SOURCE_KEY).get("catalogVersion"));
            // On this early return, the whole catalog size is reported as seen, with zero changes.
            if (!full && catalogVersion != null && catalogVersion.equals(lastVersion)) {
                store.markFinished(SOURCE_KEY, "SUCCESS", entries.size(), 0L, 0L, 0L,
                        "Catalog version " + catalogVersion + " already imported; no changes since the last run.");
                return new Counters(entries.size(), 0L, 0L, 0L, 0L);
            }
            for (JsonNode entry : entries) {
                seen++;
                // Errors are counted and logged per entry, so one bad entry does not abort the
                // remaining ones.
                try {
                    VulnerabilityDraft draft = toDraft(entry);
                    if (draft == null) {
                        skipped++;
                        continue;
                    }
                    if (store.upsert(draft, SOURCE_KEY).created()) {
                        imported++;
                    } else {
                        updated++;
                    }
                } catch (Exception ex) {
                    failed++;
                    logger.warn("[vuln] KEV entry skipped ({}): {}", ex.getMessage(), entry.path("cveID").asText());
                }
            }
            // Any failed entry leaves the old checkpoint in place, so the next incremental run
            // reprocesses the same catalog version instead of skipping it.
            if (catalogVersion != null && failed == 0) {
                store.saveCheckpointData(SOURCE_KEY, Map.of("catalogVersion", catalogVersion,
                        "releasedAt", catalog.path("dateReleased").asText("")));
            }
            store.markFinished(SOURCE_KEY, "SUCCESS", seen, imported, updated, failed,
                    "Catalog version " + catalog.path("catalogVersion").asText("unknown")
                            + " released " + catalog.path("dateReleased").asText("unknown") + ".");
            return new Counters(seen, imported, updated, failed, skipped);
        } catch (Exception ex) {
            logger.error("[vuln] KEV import failed: {}", ex.getMessage(), ex);
            store.markFinished(SOURCE_KEY, "FAILED", seen, imported, updated, failed, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Blank values count as absent, so an empty stored version never matches a real one.
     */
    private static String asString(Object value) {
        if (value == null) {
            return null;
        }
        String string = value.toString();
        return string.isBlank() ? null : string;
    }

    /**
     * Returns null, counted as skipped, when the id is missing or does not start with "CVE-" in
     * any letter case; "cve-2023-1234" is accepted.
     */
    VulnerabilityDraft toDraft(JsonNode entry) {
        String cveId = entry.path("cveID").asText(null);
        if (cveId == null || !cveId.toUpperCase(Locale.ROOT).startsWith("CVE-")) {
            return null;
        }
        VulnerabilityDraft draft = new VulnerabilityDraft(cveId);
        draft.title = entry.path("vulnerabilityName").asText(null);
        draft.description = entry.path("shortDescription").asText(null);
        draft.exploitedInWild = true; // KEV membership is the exploitation assertion
        draft.cisaKev = true;
        // Only the value "Known", in any letter case, sets the ransomware flag; any other value or
        // a missing field leaves it false.
        draft.cisaKevRansomware = "Known".equalsIgnoreCase(entry.path("knownRansomwareCampaignUse").asText());
        draft.cisaKevDueDate = parseDate(entry.path("dueDate").asText(null));
        draft.rawJson = entry.toString();

        String vendor = entry.path("vendorProject").asText(null);
        String product = entry.path("product").asText(null);
        draft.component = product;
        // KEV carries no version data; the affected entry records vendor, product and derived platform.
        draft.affected.add(new VulnerabilityDraft.Affected(vendor, product, platformFor(vendor, product), null, null, null, null));

        // Each draft gets two references: the NVD detail page built from the CVE id, and the
        // configured catalog URL.
        draft.references.add(new VulnerabilityDraft.Reference("https://nvd.nist.gov/vuln/detail/" + cveId,
                "NVD", "", "NVD"));
        draft.references.add(new VulnerabilityDraft.Reference(config().getKevUrl(),
                "CISA KEV catalog", "", SOURCE_KEY));
        return draft;
    }

    private ForensicProperties.Vulnerability config() { return properties.getVulnerability(); }

    /**
     * Checks run in this order and the first hit wins, so vendor "Samsung" with product "Android"
     * yields ANDROID. Because vendor and product are joined with a space, vendor "Linux" with
     * product "Kernel" matches LINUX_KERNEL.
     */
    private String platformFor(String vendor, String product) {
        String haystack = ((vendor == null ? "" : vendor) + " " + (product == null ? "" : product)).toLowerCase(Locale.ROOT);
        if (haystack.contains("android")) return "ANDROID";
        if (haystack.contains("linux kernel") || haystack.contains("linux_kernel")) return "LINUX_KERNEL";
        if (haystack.contains("qualcomm")) return "QUALCOMM";
        if (haystack.contains("mediatek")) return "MEDIATEK";
        if (haystack.contains("samsung")) return "SAMSUNG";
        if (haystack.contains("oppo")) return "OPPO";
        if (haystack.contains("xiaomi")) return "XIAOMI";
        if (haystack.contains("oneplus")) return "ONEPLUS";
        if (haystack.contains("vivo")) return "VIVO";
        if (haystack.contains("motorola")) return "MOTOROLA";
        return null;
    }

    /**
     * Accepts ISO-8601 yyyy-MM-dd text; blank or unparseable due dates become null instead of
     * failing the entry.
     */
    private LocalDate parseDate(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return LocalDate.parse(value);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns a one-element list whose element is null when the catalog has no version field.
     */
    List<String> readCatalogVersions(JsonNode catalog) {
        List<String> versions = new ArrayList<>();
        versions.add(catalog.path("catalogVersion").asText(null));
        return versions;
    }
}
