/*
 * Builds a read-only catalog of feature-phone profiles at startup and answers lookups against it.
 * load() reads a classpath manifest, loads each profile file it lists, validates every profile
 * across all files, sorts them by manufacturer and model name, indexes them by lowercased
 * profileId, and publishes the result as one Catalog record. Every query method reads that single
 * volatile snapshot, so callers see either the startup placeholder or the fully loaded catalog,
 * never a partial one. Any loading or validation problem raises IllegalStateException from load().
 */
package com.aldatix.featurephone;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Loads, validates and serves the versioned bundled feature-phone
 * compatibility catalog from the classpath directory {@code featurephone/profiles/}.
 *
 * <p>Read-only at runtime: the catalog is loaded once at startup from the
 * manifest ({@code manifest.json}), validated, and exposed through immutable
 * lookups and search helpers.
 */
@Slf4j
@Service
public class FeaturePhoneProfileService {

    /** Highest catalog schema version this build understands. */
    public static final int SUPPORTED_SCHEMA_VERSION = 1;

    /**
     * Classpath-relative folder; file names listed in the manifest are resolved against it.
     */
    static final String CATALOG_DIR = "featurephone/profiles/";
    static final String MANIFEST_FILE = CATALOG_DIR + "manifest.json";

    /**
     * Validation requires an exact, case-sensitive match against these values, while search()
     * compares statuses ignoring case.
     */
    public static final Set<String> COMPATIBILITY_STATUSES =
            Set.of("VALIDATED", "RESEARCH_UNVALIDATED", "REQUIRES_EXTERNAL_TOOL", "UNSUPPORTED");

    public static final Set<String> VALIDATION_STATUSES =
            Set.of("VALIDATED_IN_HOUSE", "VALIDATED_PUBLIC_DOCUMENTATION", "NOT_VALIDATED");

    /**
     * The only two profileType values validate() accepts; byUsbIdentifiers matches the two types
     * by different rules.
     */
    public static final String TYPE_MODEL = "MODEL";
    public static final String TYPE_CHIPSET_FAMILY = "CHIPSET_FAMILY";

    /**
     * Each CategoryCapability.category must equal one of these values exactly, including case.
     */
    public static final Set<String> DATA_CATEGORIES = Set.of(
            "CONTACTS", "SMS", "MMS", "CALL_LOGS", "MEDIA_FILES", "DOCUMENTS",
            "AUDIO_RECORDINGS", "CALENDAR", "NOTES", "DEVICE_INFO", "SIM_ARTIFACTS",
            "MEMORY_CARD", "APPLICATION_ARTIFACTS", "SYSTEM_ARTIFACTS");

    private final ObjectMapper mapper;
    /**
     * Starts as a placeholder with no profiles, so queries made before load() return empty
     * results. load() replaces the whole reference in one assignment.
     */
    private volatile Catalog catalog = emptyCatalog();

    public FeaturePhoneProfileService(ObjectMapper mapper) { this.mapper = mapper; }

    @PostConstruct
    public void load() {
        // If loadCatalog() throws, this assignment never happens and the placeholder stays in
        // place while the exception leaves load().
        this.catalog = loadCatalog();
        log.info("Feature-phone compatibility catalog loaded: version={}, profiles={} "
                        + "({} models, {} chipset families)",
                catalog.catalogVersion(), catalog.profiles().size(),
                countByType(TYPE_MODEL), countByType(TYPE_CHIPSET_FAMILY));
    }

    /** Full immutable view of every profile. */
    public List<FeaturePhoneProfile> allProfiles() {
        // The result is unmodifiable and keeps the manufacturer-then-model order fixed at load
        // time.
        return List.copyOf(catalog.profiles());
    }

    /** Exact profile lookup by stable profileId (case-insensitive). */
    public Optional<FeaturePhoneProfile> byProfileId(String profileId) {
        if (profileId == null || profileId.isBlank()) return Optional.empty();
        // Lowercasing with Locale.ROOT matches the keys built by indexById, so "ABC-1" finds a
        // profile stored as "abc-1".
        return Optional.ofNullable(catalog.byId().get(profileId.toLowerCase(Locale.ROOT)));
    }

    /**
     * Match profiles by USB identifiers.
     *
     * <p>VID must match (case-insensitive, optional {@code 0x} prefix). For MODEL
     * profiles the PID must be listed by the profile; if the observed PID is
     * unknown/blank, any MODEL profile for the VID matches.
     */
    public List<FeaturePhoneProfile> byUsbIdentifiers(String vid, String pid) {
        if (vid == null || vid.isBlank()) return List.of();
        // normalize trims, lowercases and drops a leading "0x", so "0x1A2B" and " 1a2b " both
        // become "1a2b".
        String v = normalize(vid);
        // This is decided on the raw argument because a blank PID normalizes to "", which would
        // match no listed PID.
        boolean unknownPid = (pid == null || pid.isBlank());
        String p = normalizedPid(pid);
        List<FeaturePhoneProfile> out = new ArrayList<>();
        for (FeaturePhoneProfile profile : byType(TYPE_MODEL)) {
            if (!v.equals(normalize(profile.usbVid()))) continue;
            if (unknownPid) { out.add(profile); continue; }
            // Each listed PID is normalized before comparison, so a MODEL profile with a null or
            // empty PID list matches only when the observed PID is unknown.
            if (profile.usbPids() != null && !profile.usbPids().isEmpty()
                    && profile.usbPids().stream().map(this::normalize).anyMatch(p::equals)) {
                out.add(profile);
            }
        }
        // Chipset-family profiles match on the VID alone.
        for (FeaturePhoneProfile profile : byType(TYPE_CHIPSET_FAMILY)) {
            if (v.equals(normalize(profile.usbVid()))) out.add(profile);
        }
        return List.copyOf(out);
    }

    /** Approximate model-name/model-number lookup (case-insensitive contains). */
    public List<FeaturePhoneProfile> byModelNumber(String modelNumber) {
        if (modelNumber == null || modelNumber.isBlank()) return List.of();
        // containsIgnoreCase lowercases only the haystack, so the needle must already be
        // lowercased here; "x100" matches a model name "Model X1000".
        String needle = modelNumber.trim().toLowerCase(Locale.ROOT);
        // Only MODEL profiles are searched; chipset-family profiles never appear here.
        return byType(TYPE_MODEL).stream()
                .filter(p -> containsIgnoreCase(p.modelName(), needle)
                        || (p.modelNumbers() != null && p.modelNumbers().stream()
                        .anyMatch(n -> containsIgnoreCase(n, needle))))
                .collect(Collectors.toUnmodifiableList());
    }

    /** Composable filter; null arguments are ignored. */
    public List<FeaturePhoneProfile> search(String query, String manufacturer,
                                            String chipsetFamily, String compatibilityStatus,
                                            String profileType) {
        // A blank but non-null argument becomes "" rather than null. For query, manufacturer and
        // chipset that matches any profile whose field is non-null, but for status and type no
        // value equals "", so nothing matches.
        String q = query == null ? null : query.trim().toLowerCase(Locale.ROOT);
        String m = manufacturer == null ? null : manufacturer.trim().toLowerCase(Locale.ROOT);
        String c = chipsetFamily == null ? null : chipsetFamily.trim().toLowerCase(Locale.ROOT);
        String s = compatibilityStatus == null ? null : compatibilityStatus.trim().toLowerCase(Locale.ROOT);
        String t = profileType == null ? null : profileType.trim().toLowerCase(Locale.ROOT);

        // Manufacturer and chipset filters match substrings, status and type must match whole
        // values ignoring case, and the query is tried against several fields at once.
        return catalog.profiles().stream()
                .filter(p -> m == null || containsIgnoreCase(p.manufacturer(), m))
                .filter(p -> c == null || (p.chipsetFamily() != null
                        && p.chipsetFamily().toLowerCase(Locale.ROOT).contains(c)))
                .filter(p -> s == null || (p.compatibilityStatus() != null
                        && p.compatibilityStatus().equalsIgnoreCase(s)))
                .filter(p -> t == null || (p.profileType() != null
                        && p.profileType().equalsIgnoreCase(t)))
                .filter(p -> q == null || matchesQuery(p, q))
                .collect(Collectors.toUnmodifiableList());
    }

    /** Manufacturer → model count of concrete MODEL profiles. */
    public Map<String, Long> manufacturers() {
        // TreeMap keys sort case-sensitively, and manufacturers differing only in case are counted
        // as separate entries.
        return catalog.profiles().stream()
                .filter(p -> TYPE_MODEL.equals(p.profileType()))
                .collect(Collectors.groupingBy(
                        p -> p.manufacturer() == null ? "unknown" : p.manufacturer(),
                        TreeMap::new, Collectors.counting()));
    }

    /** Chipset family → MODEL profile count; profiles without a family are grouped under UNCONFIRMED. */
    public Map<String, Long> chipsetFamilies() {
        // MODEL profiles may omit chipsetFamily (validation requires it only for chipset-family
        // profiles), so they are counted under UNCONFIRMED.
        return catalog.profiles().stream()
                .filter(p -> TYPE_MODEL.equals(p.profileType()))
                .collect(Collectors.groupingBy(
                        p -> p.chipsetFamily() == null ? "UNCONFIRMED" : p.chipsetFamily(),
                        TreeMap::new, Collectors.counting()));
    }

    /**
     * Builds a snapshot summary: two sorted tallies by compatibility and validation status plus
     * type counts from the current catalog.
     */
    public CatalogStatus catalogStatus() {
        Map<String, Long> byCompat = new TreeMap<>();
        for (FeaturePhoneProfile p : catalog.profiles()) {
            // Null statuses are tallied as UNSPECIFIED rather than skipped, so the bucket counts
            // always sum to profileCount.
            byCompat.merge(p.compatibilityStatus() == null ? "UNSPECIFIED" : p.compatibilityStatus(), 1L, Long::sum);
        }
        Map<String, Long> byValidation = new TreeMap<>();
        for (FeaturePhoneProfile p : catalog.profiles()) {
            byValidation.merge(p.validationStatus() == null ? "UNSPECIFIED" : p.validationStatus(), 1L, Long::sum);
        }
        return new CatalogStatus(catalog.catalogVersion(), catalog.schemaVersion(),
                catalog.profiles().size(), countByType(TYPE_MODEL),
                countByType(TYPE_CHIPSET_FAMILY), byCompat, byValidation);
    }

    // ------------------------------------------------------------------
    // Loading & validation
    // ------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private Catalog loadCatalog() {
        List<FeaturePhoneProfile> all = new ArrayList<>();
        Integer schemaVersion;
        String catalogVersion;
        try {
            Resource manifest = new ClassPathResource(MANIFEST_FILE);
            // A missing manifest aborts loading instead of yielding an empty catalog.
            if (!manifest.exists()) {
                throw new IllegalStateException("Feature-phone catalog manifest missing: " + MANIFEST_FILE);
            }
            try (InputStream is = manifest.getInputStream()) {
                // The manifest is read as a generic map. The casts below assume JSON types: a
                // schemaVersion written as a string raises ClassCastException, which the
                // IOException handler does not wrap.
                Map<String, Object> m = mapper.readValue(is, new TypeReference<>() { });
                schemaVersion = (Integer) m.get("schemaVersion");
                // Any version up to the supported one is accepted; with SUPPORTED_SCHEMA_VERSION =
                // 1, a manifest declaring 2 is rejected.
                if (schemaVersion == null || schemaVersion > SUPPORTED_SCHEMA_VERSION) {
                    throw new IllegalStateException("Unsupported feature-phone catalog schemaVersion: "
                            + schemaVersion);
                }
                catalogVersion = (String) m.get("catalogVersion");
                if (catalogVersion == null || catalogVersion.isBlank()) {
                    throw new IllegalStateException("Feature-phone catalog manifest lacks a catalogVersion");
                }
                Object files = m.get("files");
                // The pattern match both checks the type and binds fileList; a missing, non-list
                // or empty files entry fails.
                if (!(files instanceof List<?> fileList) || fileList.isEmpty()) {
                    throw new IllegalStateException("Feature-phone catalog manifest lists no files");
                }
                for (Object fileName : fileList) {
                    // Files load in manifest order and their profiles are concatenated.
                    // String.valueOf turns non-string entries into their text form.
                    all.addAll(loadFile(String.valueOf(fileName)));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read feature-phone compatibility catalog", e);
        }

        // Validation runs on the combined list so duplicate profileIds are caught across files,
        // not just within one.
        validate(all);

        // Ties on manufacturer and model name keep their file order, because sorting an ordered
        // stream is stable; null names sort last.
        List<FeaturePhoneProfile> sorted = all.stream()
                .sorted(Comparator
                        .comparing(FeaturePhoneProfile::manufacturer,
                                Comparator.nullsLast(String::compareToIgnoreCase))
                        .thenComparing(FeaturePhoneProfile::modelName,
                                Comparator.nullsLast(String::compareToIgnoreCase)))
                .toList();
        // The index is built from the sorted list, so byId and profiles hold the same profile
        // objects.
        return new Catalog(schemaVersion, catalogVersion, List.copyOf(sorted),
                indexById(sorted));
    }

    private List<FeaturePhoneProfile> loadFile(String name) {
        try {
            Resource r = new ClassPathResource(CATALOG_DIR + name);
            if (!r.exists()) {
                throw new IllegalStateException("Feature-phone catalog file missing: " + name);
            }
            try (InputStream is = r.getInputStream()) {
                List<FeaturePhoneProfile> profiles = mapper.readValue(is, new TypeReference<>() { });
                // A file containing JSON null deserializes to null and contributes no profiles
                // instead of failing.
                return profiles == null ? List.<FeaturePhoneProfile>of() : profiles;
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read feature-phone profile file: " + name, e);
        }
    }

    private void validate(List<FeaturePhoneProfile> profiles) {
        // Case-insensitive ordering makes "ABC" and "abc" duplicates, which keeps the lowercased
        // keys in indexById unique.
        Set<String> ids = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (FeaturePhoneProfile p : profiles) {
            // This check must run before ids.add, because a TreeSet using CASE_INSENSITIVE_ORDER
            // throws NullPointerException on a null element.
            require(p.profileId() != null && !p.profileId().isBlank(),
                    "profileId missing", p);
            if (!ids.add(p.profileId())) {
                throw new IllegalStateException("Duplicate feature-phone profileId: " + p.profileId());
            }
            requireEnum(p.profileType(), Set.of(TYPE_MODEL, TYPE_CHIPSET_FAMILY), "profileType", p);
            require(p.manufacturer() != null && !p.manufacturer().isBlank(), "manufacturer missing", p);
            require(p.modelName() != null && !p.modelName().isBlank(), "modelName missing", p);
            requireEnum(p.compatibilityStatus(), COMPATIBILITY_STATUSES, "compatibilityStatus", p);
            requireEnum(p.validationStatus(), VALIDATION_STATUSES, "validationStatus", p);
            // Only chipset-family profiles must name a family; MODEL profiles may leave it null.
            if (TYPE_CHIPSET_FAMILY.equals(p.profileType())) {
                require(p.chipsetFamily() != null && !p.chipsetFamily().isBlank(),
                        "chipset-family profile must name chipsetFamily", p);
            }
            // Null lists are allowed, but a list containing a null element is rejected; the
            // category loop below relies on this to call cat.category() safely.
            validateList(p.connectionModes(), "connectionModes", p);
            validateList(p.acquisitionMethods(), "acquisitionMethods", p);
            validateList(p.dataCategories(), "dataCategories", p);
            if (p.dataCategories() != null) {
                for (FeaturePhoneProfile.CategoryCapability cat : p.dataCategories()) {
                    require(cat.category() != null && DATA_CATEGORIES.contains(cat.category()),
                            "unknown data category: " + cat.category(), p);
                }
            }
        }
    }

    /**
     * The message includes profileId, which prints as "null" when the id check itself failed.
     */
    private void require(boolean ok, String message, FeaturePhoneProfile p) {
        if (!ok) {
            throw new IllegalStateException("Invalid feature-phone profile '" + p.profileId() + "': " + message);
        }
    }

    /**
     * Membership is checked with contains, so "model" fails against the MODEL type.
     */
    private void requireEnum(String value, Set<String> allowed, String field, FeaturePhoneProfile p) {
        require(value != null && allowed.contains(value),
                field + " must be one of " + allowed + " (was " + value + ")", p);
    }

    private void validateList(List<? extends Object> list, String field, FeaturePhoneProfile p) {
        if (list == null) return;
        for (Object o : list) {
            require(o != null, field + " contains a null entry", p);
        }
    }

    /**
     * Filters the current snapshot on every call without caching; byUsbIdentifiers calls it twice.
     */
    private List<FeaturePhoneProfile> byType(String type) {
        return catalog.profiles().stream().filter(p -> type.equals(p.profileType())).toList();
    }

    /**
     * Lists every field a free-text query can hit; null fields are skipped, and q is expected
     * already lowercased.
     */
    private boolean matchesQuery(FeaturePhoneProfile p, String q) {
        List<String> haystacks = new ArrayList<>();
        haystacks.add(p.profileId());
        haystacks.add(p.manufacturer());
        haystacks.add(p.modelName());
        haystacks.add(p.chipsetFamily());
        haystacks.add(p.platformOs());
        haystacks.add(p.compatibilityStatus());
        if (p.modelNumbers() != null) haystacks.addAll(p.modelNumbers());
        return haystacks.stream()
                .filter(hv -> hv != null)
                .anyMatch(hv -> hv.toLowerCase(Locale.ROOT).contains(q));
    }

    private long countByType(String type) {
        return catalog.profiles().stream().filter(p -> type.equals(p.profileType())).count();
    }

    /**
     * Keys are lowercased so byProfileId can look them up after lowercasing its argument.
     * Map.copyOf makes the index unmodifiable.
     */
    private Map<String, FeaturePhoneProfile> indexById(List<FeaturePhoneProfile> profiles) {
        Map<String, FeaturePhoneProfile> byId = new LinkedHashMap<>();
        for (FeaturePhoneProfile p : profiles) {
            byId.put(p.profileId().toLowerCase(Locale.ROOT), p);
        }
        return Map.copyOf(byId);
    }

    private String normalize(String value) {
        // Null becomes "", which equals no normalized non-empty identifier.
        if (value == null) return "";
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.startsWith("0x")) v = v.substring(2);
        return v;
    }

    private boolean containsIgnoreCase(String haystack, String needle) {
        return haystack != null && haystack.toLowerCase(Locale.ROOT).contains(needle);
    }

    private String normalizedPid(String pid) {
        return normalize(pid);
    }

    /**
     * Placeholder used until load() succeeds: version "empty", no schema version, no profiles.
     */
    private static Catalog emptyCatalog() {
        return new Catalog(null, "empty", List.of(), Map.of());
    }

    /** Immutable loaded catalog. */
    private record Catalog(Integer schemaVersion,
                           String catalogVersion,
                           List<FeaturePhoneProfile> profiles,
                           Map<String, FeaturePhoneProfile> byId) { }

    /** Summary of the loaded catalog. */
    public record CatalogStatus(String catalogVersion,
                                Integer schemaVersion,
                                int profileCount,
                                long modelCount,
                                long chipsetFamilyCount,
                                Map<String, Long> byCompatibilityStatus,
                                Map<String, Long> byValidationStatus) { }
}
