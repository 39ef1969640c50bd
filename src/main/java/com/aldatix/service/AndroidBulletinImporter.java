/*
 * Imports Android Security Bulletin rows into the vulnerability store. run lists bulletin month
 * slugs from the overview page, newest first. It fetches each month page with a conditional
 * request keyed by its checkpointed Last-Modified value, parses the table rows with regexes into
 * BulletinEntry records, turns each into a VulnerabilityDraft and upserts it. Counters and the
 * per-month checkpoint map live for the whole loop. The store is told markStarted first, and the
 * run always ends with markFinished as SUCCESS, PARTIAL or FAILED.
 */
package com.aldatix.service;

import com.aldatix.config.ForensicProperties;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Imports the Android Security Bulletin. Each bulletin month listed on the overview page
 * is fetched and parsed table by table.
 *
 * The bulletin tables name no OEM, model or firmware build — only AOSP versions — so
 * imported Android rows carry AOSP-wide ranges, and each description says so.
 */
@Service
public class AndroidBulletinImporter {

    /**
     * Key used for the store's run markers, the checkpoint data, each upsert and the source of
     * every reference this importer adds.
     */
    public static final String SOURCE_KEY = "ANDROID_ASB";

    private static final Logger logger = LoggerFactory.getLogger(AndroidBulletinImporter.class);

    /**
     * Captures the YYYY-MM-DD slug of each bulletin link; listBulletinMonths parses its first four
     * characters as the year, so the pattern must keep the four-digit year prefix.
     */
    private static final Pattern BULLETIN_LINK =
            Pattern.compile("/docs/security/bulletin/(\\d{4}-\\d{2}-\\d{2})");
    /**
     * Matches h3 elements lazily across lines; only the match start offset and the tag-stripped
     * inner text are used, to attribute rows to sections.
     */
    private static final Pattern HEADING = Pattern.compile("(?is)<h3[^>]*>(.*?)</h3>");
    /**
     * The groups are CVE, references cell (which may hold markup but never runs into the next
     * cell), type, severity and AOSP versions. The last three cells must contain no `<`, so a row
     * with markup in them does not match.
     */
    private static final Pattern ROW_FIVE = Pattern.compile(
            "(?is)<tr>\\s*<td>\\s*(CVE-\\d{4}-\\d{4,7})\\s*</td>\\s*<td>((?:(?!</td>).)*?)</td>"
                    + "\\s*<td>\\s*([^<]*)\\s*</td>\\s*<td>\\s*([^<]*)\\s*</td>"
                    + "\\s*<td>\\s*([^<]*)\\s*</td>\\s*</tr>");
    // Tables without the "AOSP versions" column (CVE, References, Type, Severity).
    private static final Pattern ROW_FOUR = Pattern.compile(
            "(?is)<tr>\\s*<td>\\s*(CVE-\\d{4}-\\d{4,7})\\s*</td>\\s*<td>((?:(?!</td>).)*?)</td>"
                    + "\\s*<td>\\s*([^<]*)\\s*</td>\\s*<td>\\s*([^<]*)\\s*</td>\\s*</tr>");
    /**
     * Captures a double-quoted href value; only that group is read, and the anchor text in group 2
     * is ignored.
     */
    private static final Pattern LINK =
            Pattern.compile("(?is)<a[^>]+href=\"([^\"]+)\"[^>]*>(.*?)</a>");

    /**
     * The fetch service performs every HTTP request, and the store holds both the checkpoint data
     * and the upserted vulnerabilities.
     */
    private final HttpFetchService http;
    private final ForensicProperties properties;
    private final VulnerabilityStoreService store;

    public AndroidBulletinImporter(HttpFetchService http,
                                   ForensicProperties properties,
                                   VulnerabilityStoreService store) {
        this.http = http;
        this.properties = properties;
        this.store = store;
    }

    /**
     * The skipped count is months whose page yielded no rows, not single rows; months answered as
     * not modified appear only in the finish message.
     */
    public record Counters(long seen, long imported, long updated, long failed, long skipped) {}

    /**
     * One parsed table row. component is null when no heading precedes the row, and aospVersions
     * is null for rows read with the four-column layout.
     */
    public record BulletinEntry(
            String slug,
            String component,
            String cveId,
            String type,
            String severity,
            String aospVersions,
            List<String> referenceUrls,
            String bulletinUrl
    ) {}

    /**
     * Incremental run: the saved Last-Modified checkpoints are used, so unchanged months are not
     * re-parsed.
     */
    public Counters run() throws Exception {
        return run(false);
    }

    /**
     * With full set to true the saved checkpoint is ignored, and every month is fetched and parsed
     * again.
     */
    public Counters run(boolean full) throws Exception {
        ForensicProperties.Vulnerability config = properties.getVulnerability();
        store.markStarted(SOURCE_KEY, "Android Security Bulletin", config.getAsbBaseUrl());

        // The failed counter covers both months whose fetch threw and rows whose upsert threw.
        long seen = 0;
        long imported = 0;
        long updated = 0;
        long failed = 0;
        long unchanged = 0;
        long skipped = 0;

        // The Last-Modified value of each bulletin page is checkpointed so a later run
        // can use conditional requests; a full run starts without them.
        Map<String, Object> saved = full ? Map.of() : store.loadCheckpointData(SOURCE_KEY);
        // A mutable copy is needed because the map is updated month by month. asStringMap also
        // turns a missing or non-map "pages" value into an empty map, so a first run works.
        Map<String, Object> pageModified = new LinkedHashMap<>(asStringMap(saved.get("pages")));

        try {
            List<String> months = listBulletinMonths();
            logger.info("[vuln] ASB will import {} bulletin month(s)", months.size());

            for (String slug : months) {
                // Cooperative cancellation: an interrupted import stops at the next
                // month boundary.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Android bulletin import cancelled");
                }
                String bulletinUrl = config.getAsbBaseUrl() + "/" + slug;
                // This is null when the month has no usable checkpoint, which makes the fetch
                // unconditional.
                String ifModifiedSince = asString(pageModified.get(slug));
                HttpFetchService.ConditionalBody result;
                try {
                    result = http.getText(bulletinUrl, ifModifiedSince);
                } catch (InterruptedException e) {
                    // A cancelled fetch is no failed month: the import stops below.
                    throw e;
                } catch (Exception e) {
                    failed++;
                    logger.warn("[vuln] ASB {}: fetch failed ({})", slug, e.getMessage());
                    continue;
                }
                // Not modified since the checkpoint: the stored value stays, nothing is parsed and
                // only the unchanged count grows.
                if (result.notModified()) {
                    unchanged++;
                    continue;
                }
                String html = result.body();
                // A response without Last-Modified drops the month's checkpoint, so the next run
                // fetches that month unconditionally.
                if (result.lastModified() != null && !result.lastModified().isBlank()) {
                    pageModified.put(slug, result.lastModified());
                } else {
                    pageModified.remove(slug);
                }

                List<BulletinEntry> entries = parseBulletin(slug, html, bulletinUrl);
                // Snapshot used to tell whether this month added failures. For example, if failed
                // is 3 here and one upsert throws, failed becomes 4, which is greater than 3, so
                // the slug is removed from the checkpoint.
                long failedBefore = failed;
                if (entries.isEmpty()) {
                    skipped++;
                    logger.warn("[vuln] ASB {}: no parseable vulnerability rows", slug);
                } else {
                    for (BulletinEntry entry : entries) {
                        seen++;
                        try {
                            // The store's created() flag decides the bucket: a new record counts
                            // as imported, an existing one as updated.
                            boolean created = store.upsert(toDraft(entry), SOURCE_KEY).created();
                            if (created) {
                                imported++;
                            } else {
                                updated++;
                            }
                        } catch (Exception e) {
                            failed++;
                            logger.warn("[vuln] ASB {} {} skipped ({})", slug, entry.cveId(), e.getMessage());
                        }
                    }
                }
                if (failed > failedBefore) {
                    // A month with rows that failed to store is fetched unconditionally next run.
                    pageModified.remove(slug);
                }
                // Persist the month checkpoint only after its rows are stored, so a crash
                // mid-month re-parses that month rather than skipping rows.
                store.saveCheckpointData(SOURCE_KEY, Map.of("pages", pageModified));
            }

            // SUCCESS is recorded whenever the loop completes, even if some fetches or rows
            // failed; those show only in the failed count.
            store.markFinished(
                    SOURCE_KEY,
                    "SUCCESS",
                    seen,
                    imported,
                    updated,
                    failed,
                    "Parsed " + months.size() + " bulletin month(s); " + unchanged + " unchanged since the previous run."
            );
            return new Counters(seen, imported, updated, failed, skipped);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers further up still see the cancellation
            // after this catch.
            Thread.currentThread().interrupt();
            // Saving here keeps the checkpoints of months finished before the cancel, so a resumed
            // run can send conditional requests for them.
            store.saveCheckpointData(SOURCE_KEY, Map.of("pages", pageModified));
            store.markFinished(
                    SOURCE_KEY,
                    "PARTIAL",
                    seen,
                    imported,
                    updated,
                    failed,
                    "Import cancelled with " + pageModified.size() + " bulletin page(s) checkpointed; the next run resumes with conditional requests."
            );
            throw e;
        } catch (Exception e) {
            // Any other error, such as an overview page without bulletin links, marks the run
            // FAILED and is rethrown. Checkpoints already saved for earlier months remain.
            logger.error("[vuln] ASB import failed: {}", e.getMessage(), e);
            store.markFinished(SOURCE_KEY, "FAILED", seen, imported, updated, failed, e.getMessage());
            throw e;
        }
    }

    /**
     * Blank values count as absent, so no empty If-Modified-Since value is sent.
     */
    private static String asString(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        return text.isBlank() ? null : text;
    }

    /**
     * String keys are copied and null keys are dropped; anything that is not a map yields an empty
     * mutable map.
     */
    private static Map<String, Object> asStringMap(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, entry) -> {
                if (key != null) {
                    copy.put(key.toString(), entry);
                }
            });
            return copy;
        }
        return new LinkedHashMap<>();
    }

    /**
     * Throws when the overview page has no bulletin link, which run reports as FAILED.
     */
    private List<String> listBulletinMonths() throws Exception {
        ForensicProperties.Vulnerability config = properties.getVulnerability();
        String overview = http.getText(config.getAsbBaseUrl() + "/asb-overview");
        Set<String> slugs = new LinkedHashSet<>();
        Matcher matcher = BULLETIN_LINK.matcher(overview);
        while (matcher.find()) {
            slugs.add(matcher.group(1));
        }
        if (slugs.isEmpty()) {
            throw new IllegalStateException("No Android Security Bulletin links found on the overview page");
        }
        // Sorting happens before the year filter, and the cap comes after it. For example, slugs
        // 2024-03-01, 2023-12-01 and 2022-05-01 with minYear 2023 and asbMaxMonths 0 give limit
        // max(1, 0) = 1 and return only 2024-03-01.
        int minYear = config.getMinPublishedYear();
        // Newest first: YYYY-MM-DD slugs sort lexicographically by date.
        return slugs.stream()
                .sorted(Comparator.reverseOrder())
                .filter(slug -> Integer.parseInt(slug.substring(0, 4)) >= minYear)
                .limit(Math.max(1, config.getAsbMaxMonths()))
                .toList();
    }

    /**
     * Extracts every vulnerability row from one bulletin page, attributing each to the
     * most recent section heading preceding it. Tolerates the five-column and
     * four-column table layouts.
     */
    List<BulletinEntry> parseBulletin(String slug, String html, String bulletinUrl) {
        // Heading texts are collected so each row can be attributed to the section (the
        // Android component) it is filed under.
        List<int[]> headings = new ArrayList<>();
        // Parallel lists: index i of headings holds the start offset of the heading whose text is
        // at index i of headingTexts.
        List<String> headingTexts = new ArrayList<>();
        Matcher heading = HEADING.matcher(html);
        while (heading.find()) {
            // find scans forward, so the offsets are in ascending order; toEntry depends on that
            // order to stop early.
            headings.add(new int[] {heading.start()});
            headingTexts.add(stripTags(heading.group(1)).trim());
        }

        List<BulletinEntry> entries = new ArrayList<>();
        // The two loops append in sequence, so the list holds all five-column rows first and then
        // the four-column rows, not in page order.
        Matcher rows = ROW_FIVE.matcher(html);
        // A page may mix both layouts. No cell spans into the next, so each row matches only the
        // layout of its own column count: five-column rows are read first, then four-column rows.
        while (rows.find()) {
            entries.add(toEntry(slug, bulletinUrl, rows.start(), rows.group(1), rows.group(2),
                    rows.group(3), rows.group(4), rows.group(5), headings, headingTexts));
        }
        Matcher four = ROW_FOUR.matcher(html);
        while (four.find()) {
            entries.add(toEntry(slug, bulletinUrl, four.start(), four.group(1), four.group(2),
                    four.group(3), four.group(4), null, headings, headingTexts));
        }
        return entries;
    }

    /**
     * The component is the text of the last heading that starts before the row. For example, with
     * headings at offsets 100 ("Framework") and 900 ("System"), a row at 500 gets "Framework" and
     * a row at 50 gets null.
     */
    private BulletinEntry toEntry(String slug,
                                  String bulletinUrl,
                                  int rowStart,
                                  String cve,
                                  String referenceCell,
                                  String type,
                                  String severity,
                                  String aospVersions,
                                  List<int[]> headings,
                                  List<String> headingTexts) {
        String component = null;
        for (int i = 0; i < headings.size(); i++) {
            if (headings.get(i)[0] < rowStart) {
                component = headingTexts.get(i);
            } else {
                break;
            }
        }
        // The type, severity and version cells have tags stripped and whitespace collapsed; the
        // CVE id is only trimmed.
        return new BulletinEntry(
                slug,
                component,
                cve.trim(),
                stripTags(type).trim(),
                stripTags(severity).trim(),
                aospVersions == null ? null : stripTags(aospVersions).trim(),
                extractLinks(referenceCell),
                bulletinUrl
        );
    }

    /**
     * Only hrefs that start with "http" are kept, so relative links are dropped; a null cell
     * yields an empty list.
     */
    private List<String> extractLinks(String cell) {
        List<String> urls = new ArrayList<>();
        Matcher matcher = LINK.matcher(cell == null ? "" : cell);
        while (matcher.find()) {
            String url = matcher.group(1);
            if (url.startsWith("http")) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * The month is the first seven characters of the slug; for example, "2024-03-01" becomes
     * "2024-03". Title and description mention the component only when it is non-blank.
     */
    VulnerabilityDraft toDraft(BulletinEntry entry) {
        VulnerabilityDraft draft = new VulnerabilityDraft(entry.cveId());
        String month = entry.slug().substring(0, 7);
        draft.title = entry.cveId() + " — Android Security Bulletin " + month
                + (entry.component() == null || entry.component().isBlank() ? "" : " (" + entry.component() + ")");
        draft.description = "Reported in the Android Security Bulletin for " + month
                + (entry.component() == null || entry.component().isBlank() ? "" : " under the " + entry.component() + " section")
                + ". Affected AOSP branches listed by the bulletin: "
                + (entry.aospVersions() == null || entry.aospVersions().isBlank() ? "not stated" : entry.aospVersions())
                + ". The bulletin does not state which OEM builds are affected.";
        draft.component = entry.component();
        draft.androidComponent = entry.component();
        draft.androidBulletinMonth = month;
        draft.severity = normalizeSeverity(entry.severity());
        draft.category = normalizeCategory(entry.type());
        draft.aospVersions = entry.aospVersions();
        // The rawJson field gets a pipe-joined string, not JSON; a null field appears as the text
        // "null".
        draft.rawJson = entry.cveId() + "|" + entry.component() + "|" + entry.type()
                + "|" + entry.severity() + "|" + entry.aospVersions();

        // No introduced/fixed range is set: the bulletin names AOSP versions, not
        // affected builds. The bulletin date is recorded alongside them.
        LocalDate bulletinDate = parseDate(entry.slug());
        // parseDate returns null for a slug that is not an ISO date, so the date argument here may
        // be null.
        draft.affected.add(new VulnerabilityDraft.Affected(
                "google",
                "android",
                "ANDROID",
                null,
                null,
                entry.aospVersions(),
                bulletinDate
        ));

        // Each extracted link becomes a reference, and the bulletin page itself is then always
        // appended, so every draft has at least one reference.
        for (String url : entry.referenceUrls()) {
            draft.references.add(new VulnerabilityDraft.Reference(url, "Android Security Bulletin", "", SOURCE_KEY));
        }
        draft.references.add(new VulnerabilityDraft.Reference(
                entry.bulletinUrl(),
                "Android Security Bulletin " + month,
                "",
                SOURCE_KEY
        ));
        return draft;
    }

    /** ASB uses its own type vocabulary (combinable with ",", "/" or "and"), not CVE categories. */
    static String normalizeCategory(String type) {
        if (type == null || type.isBlank()) {
            return null;
        }
        List<String> categories = new ArrayList<>();
        for (String part : type.split("[,/]|\\band\\b")) {
            String token = part.trim().toUpperCase(Locale.ROOT).replace(" ", "");
            switch (token) {
                case "EOP" -> categories.add("ELEVATION_OF_PRIVILEGE");
                case "RCE" -> categories.add("REMOTE_CODE_EXECUTION");
                case "ID" -> categories.add("INFORMATION_DISCLOSURE");
                case "DOS" -> categories.add("DENIAL_OF_SERVICE");
                case "UI" -> categories.add("USER_INTERACTION");
                case "CS" -> categories.add("CATEGORY_SPOOFING");
                default -> { /* unknown tokens are dropped */ }
            }
        }
        return categories.isEmpty() ? null : String.join("+", categories);
    }

    /**
     * Case-insensitive match on exactly four labels; any other text maps to null.
     */
    static String normalizeSeverity(String severity) {
        if (severity == null || severity.isBlank()) {
            return null;
        }
        return switch (severity.trim().toUpperCase(Locale.ROOT)) {
            case "CRITICAL" -> "CRITICAL";
            case "HIGH" -> "HIGH";
            case "MODERATE" -> "MODERATE";
            case "LOW" -> "LOW";
            default -> null;
        };
    }

    private LocalDate parseDate(String slug) {
        try {
            return LocalDate.parse(slug, DateTimeFormatter.ISO_LOCAL_DATE);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each tag becomes a space and whitespace is then collapsed, so "<b>High</b> " yields "High";
     * HTML entities are left as they are.
     */
    private String stripTags(String html) {
        if (html == null) {
            return null;
        }
        return html.replaceAll("(?is)<[^>]+>", " ").replaceAll("\\s+", " ").trim();
    }
}
