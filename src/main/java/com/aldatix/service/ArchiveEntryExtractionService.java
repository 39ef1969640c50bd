/*
 * Copies selected entries from a registration's stored ZIP archive into a derived workspace under
 * the evidence path, hashes each copy and classifies its type. It then hands the batch to the
 * parsing job service. Input is validated and deduplicated before the archive is opened. Each
 * entry is then checked against the archive directory, path safety and byte budgets, and a problem
 * with one entry adds a warning instead of failing the request. Output names take a numeric prefix
 * above any already in the workspace, so new files get fresh names. The collected warnings go to
 * runJobOnFiles together with the file list.
 */
package com.aldatix.service;

import com.aldatix.domain.InvestigationEvidence;
import com.aldatix.dto.ParsingJobDto;
import com.aldatix.parsers.ArtifactParser;
import com.aldatix.parsers.DiscoveredFileInfo;
import com.aldatix.parsers.ParserRegistry;
import com.aldatix.repository.InvestigationEvidenceRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Selective extraction from a stored ZIP archive: extract only the requested entries to derived
 * storage, hash each, and parse them as derived files. The archive itself is not modified; every
 * extracted file carries composite provenance ({@code <archive-name>!/<entry-path>}). Bounded per
 * request (entry count, per-entry and total bytes).
 */
@Service
public class ArchiveEntryExtractionService {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveEntryExtractionService.class);

    /** Per-request budgets. */
    static final int MAX_ENTRIES_PER_REQUEST = 100;
    /**
     * The total budget is 2 GiB and the per-entry budget is 1 GiB. Both are compared against the
     * entry's declared uncompressed size, not against bytes read.
     */
    static final long MAX_BYTES_PER_REQUEST = 2L * 1024 * 1024 * 1024;
    static final long MAX_ENTRY_BYTES = 1024L * 1024 * 1024;

    private final InvestigationEvidenceRepository registrationRepository;
    private final ParserRegistry registry;
    private final ParsingJobService jobService;
    private final EvidenceInventoryService inventoryService;
    private final EvidenceStorageService storageService;
    private final HashService hashService;

    public ArchiveEntryExtractionService(InvestigationEvidenceRepository registrationRepository,
                                         ParserRegistry registry,
                                         ParsingJobService jobService,
                                         EvidenceInventoryService inventoryService,
                                         EvidenceStorageService storageService,
                                         HashService hashService) {
        this.registrationRepository = registrationRepository;
        this.registry = registry;
        this.jobService = jobService;
        this.inventoryService = inventoryService;
        this.storageService = storageService;
        this.hashService = hashService;
    }

    /** One extracted entry awaiting parsing; {@code provenance} is the composite
     * {@code <archive-file-name>!/<entry-path>} string. */
    public record ExtractedFile(String entryPath, Path derivedPath, long sizeBytes, String sha256,
                                String provenance) {
    }

    /**
     * Checks run in this order: ids, parser lookup, registration lookup, stored archive, then
     * entry paths. Null and blank paths are dropped and duplicates removed in first-seen order, so
     * ["a", "a", " "] becomes ["a"]. An empty result, or more than 100 paths, fails the whole
     * request.
     */
    @Transactional
    public ParsingJobDto extractAndParse(Long registrationId, String parserId, List<String> entryPaths) {
        if (registrationId == null) {
            throw new IllegalArgumentException("registrationId is required");
        }
        if (parserId == null || parserId.isBlank()) {
            throw new IllegalArgumentException("parserId is required");
        }
        ArtifactParser parser = registry.require(parserId);
        InvestigationEvidence registration = registrationRepository.findById(registrationId)
            .orElseThrow(() -> new IllegalArgumentException("Registration not found: " + registrationId));
        Path archive = inventoryService.storedZipArchive(registrationId);
        if (archive == null) {
            throw new IllegalArgumentException("No ZIP archive stored for this registration; nothing to extract.");
        }
        List<String> requested = entryPaths == null ? List.of() : entryPaths.stream()
            .filter(p -> p != null && !p.isBlank()).distinct().toList();
        if (requested.isEmpty()) {
            throw new IllegalArgumentException("At least one archive entry path is required.");
        }
        if (requested.size() > MAX_ENTRIES_PER_REQUEST) {
            throw new IllegalArgumentException("At most " + MAX_ENTRIES_PER_REQUEST
                + " entries per request; got " + requested.size() + ".");
        }

        List<ExtractedFile> extracted = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        long bytes = 0;
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            // The archive's entries are indexed by name, and putIfAbsent keeps the first entry
            // when a name repeats. Lookup is by exact string, so a requested path must match the
            // stored name, including case and separators.
            Map<String, ZipEntry> central = new LinkedHashMap<>();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                central.putIfAbsent(entry.getName(), entry);
            }
            Path workspace = workspaceFor(registration);
            // Starts past the highest prefix already in the workspace and advances for every entry
            // that reaches extraction, including ones later skipped, so output prefixes can have
            // gaps but never repeat, within a request or across requests.
            int index = nextIndex(workspace);
            for (String requestedPath : requested) {
                ZipEntry entry = central.get(requestedPath);
                if (entry == null) {
                    warnings.add(requestedPath + ": not present in the archive; skipped.");
                    continue;
                }
                if (entry.isDirectory()) {
                    warnings.add(requestedPath + ": is a directory; only files extract.");
                    continue;
                }
                if (ArchiveProfilerService.isUnsafePath(requestedPath)) {
                    warnings.add(requestedPath + ": unsafe path; refused.");
                    continue;
                }
                long size = entry.getSize();
                // getSize returns -1 when the size is not known. Such an entry, or one over 1 GiB,
                // is skipped, and later entries are still tried.
                if (size < 0 || size > MAX_ENTRY_BYTES) {
                    warnings.add(requestedPath + ": size " + (size < 0 ? "unknown" : "exceeds the per-entry budget")
                        + "; skipped.");
                    continue;
                }
                // The running total counts only entries already extracted and hashed. Once the
                // next entry would pass 2 GiB, it and every later requested entry are dropped with
                // a single warning, even if a later one is smaller.
                if (bytes + size > MAX_BYTES_PER_REQUEST) {
                    warnings.add(requestedPath + ": request byte budget exceeded; skipped with the remaining entries.");
                    break;
                }
                Path target = workspace.resolve(safeFileName(index, requestedPath));
                index++;
                // CREATE_NEW makes the open fail if the target name already exists. That failure
                // is caught below and reported as unreadable.
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
                    byte[] buffer = new byte[256 * 1024];
                    int read;
                    long written = 0;
                    while ((read = in.read(buffer)) != -1) {
                        // The budgets rest on the declared size, so data past it is refused.
                        if ((written += read) > size) {
                            throw new IOException("entry inflates past its declared size " + size);
                        }
                        out.write(buffer, 0, read);
                    }
                } catch (Exception e) {
                    warnings.add(requestedPath + ": unreadable (" + shortMessage(e) + "); skipped.");
                    deleteQuietly(target);
                    continue;
                }
                String sha256;
                try {
                    sha256 = hashService.calculateSha256(target);
                } catch (Exception e) {
                    warnings.add(requestedPath + ": unhashable (" + shortMessage(e) + "); skipped.");
                    deleteQuietly(target);
                    continue;
                }
                bytes += size;
                String provenance = archive.getFileName() + "!/" + requestedPath;
                extracted.add(new ExtractedFile(requestedPath, target, size, sha256, provenance));
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Archive cannot be opened as a ZIP file: " + shortMessage(e), e);
        }

        List<DiscoveredFileInfo> files = new ArrayList<>();
        for (ExtractedFile file : extracted) {
            FileTypeSniffer.Classification classification;
            try {
                classification = FileTypeSniffer.classify(file.derivedPath(),
                    file.derivedPath().getFileName().toString());
            } catch (Exception e) {
                classification = new FileTypeSniffer.Classification(
                    FileTypeSniffer.Category.OTHER_UNKNOWN, FileTypeSniffer.DetectionMethod.UNKNOWN);
            }
            files.add(new DiscoveredFileInfo(null, file.provenance(), file.derivedPath(),
                file.sizeBytes(), classification.category().name()));
        }

        // The job is labelled "archive-extract:" plus the archive's file name. It is called even
        // when every entry was skipped, with an empty file list and the warnings.
        return jobService.runJobOnFiles(registrationId, parser, files, warnings,
            "archive-extract:" + archive.getFileName());
    }

    /**
     * The workspace is <evidence path>/derived/zip-extract. createDirectories creates any missing
     * levels and does nothing if the directory already exists.
     */
    private Path workspaceFor(InvestigationEvidence registration) throws Exception {
        Path evidenceRoot = storageService.resolveEvidencePath(
            registration.getEvidenceEntity().getCaseEntity().getCaseNumber(),
            registration.getEvidenceEntity().getEvidenceNumber());
        Path workspace = evidenceRoot.resolve("derived").resolve("zip-extract");
        Files.createDirectories(workspace);
        return workspace;
    }

    /** One past the highest {@code <index>-} prefix in the workspace; 0 when it is empty. */
    static int nextIndex(Path workspace) throws IOException {
        try (Stream<Path> files = Files.list(workspace)) {
            return files.map(p -> p.getFileName().toString()).filter(n -> n.matches("\\d+-.*"))
                .mapToInt(n -> Integer.parseInt(n.substring(0, n.indexOf('-')))).max().orElse(-1) + 1;
        }
    }

    /** {@code <index>-<sanitized-leaf-name>} — index-prefixed to defeat same-named collisions. */
    static String safeFileName(int index, String entryPath) {
        // Backslashes are treated as separators and only the leaf is kept. Every character other
        // than a letter, digit, dot, hyphen or underscore becomes an underscore. Index 5 with
        // "docs/My File.txt" gives "005-My_File.txt".
        String leaf = entryPath.replace('\\', '/');
        int cut = leaf.lastIndexOf('/');
        leaf = cut >= 0 ? leaf.substring(cut + 1) : leaf;
        if (leaf.isBlank()) {
            leaf = "entry";
        }
        StringBuilder safe = new StringBuilder();
        for (char c : leaf.toCharArray()) {
            safe.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
        }
        String cleaned = safe.toString();
        // A name over 120 characters is cut to its first 100 characters, and the extension from
        // the last dot is appended again.
        if (cleaned.length() > 120) {
            int dot = cleaned.lastIndexOf('.');
            String ext = dot > 0 ? cleaned.substring(dot) : "";
            cleaned = cleaned.substring(0, Math.min(100, cleaned.length())) + ext;
        }
        return String.format(Locale.ROOT, "%03d-%s", index, cleaned);
    }

    /**
     * A failed delete is only logged, so cleanup never replaces the warning already recorded for
     * the entry.
     */
    private void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (Exception e) {
            logger.warn("Could not delete partial extraction {}: {}", path, shortMessage(e));
        }
    }

    /**
     * Uses the exception's simple class name when the message is null or blank. Messages are
     * capped at 300 characters to keep warnings short.
     */
    private static String shortMessage(Throwable throwable) {
        String message = throwable.getMessage();
        if (message == null || message.isBlank()) {
            return throwable.getClass().getSimpleName();
        }
        return message.length() > 300 ? message.substring(0, 300) : message;
    }
}
