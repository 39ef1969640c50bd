/*
 * Locates one inventoried file of a registration on disk and serves byte ranges of it for a
 * preview. resolveForPreview checks that the file row belongs to the registration and resolves the
 * registration's stored artefact. It returns a PreviewFile with the path, the current size and the
 * inventory hash. openRange then reads from that path, so a caller resolves first and passes the
 * result on. Every lookup failure surfaces as an IllegalArgumentException.
 */
package com.aldatix.service;

import com.aldatix.domain.DiscoveredFile;
import com.aldatix.repository.DiscoveredFileRepository;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only byte access to one inventoried file of a registration, for the content preview.
 */
@Service
public class EvidenceFileContentService {

    private final DiscoveredFileRepository fileRepository;

    public EvidenceFileContentService(DiscoveredFileRepository fileRepository) {
        this.fileRepository = fileRepository;
    }

    /** An inventoried file located on disk; {@code sha256} is the hash the inventory recorded. */
    public record PreviewFile(Path path, String fileName, long size, String sha256, String contentType) {
    }

    /** The file, which must belong to the registration and still exist in the stored artefact. */
    @Transactional(readOnly = true)
    public PreviewFile resolveForPreview(Long registrationId, Long fileId) {
        // The ownership check runs on the loaded row, so a file id belonging to another
        // registration fails exactly like an unknown id.
        DiscoveredFile file = fileRepository.findById(fileId)
                .filter(f -> f.getRegistration().getRegistrationId().equals(registrationId))
                .orElseThrow(() -> new IllegalArgumentException(
                        "File " + fileId + " not found in registration " + registrationId));
        Path root = StoredArtefactResolver.resolve(file.getRegistration().getEvidenceEntity());
        // A registration whose evidence has no resolvable stored artefact cannot be previewed at
        // all.
        if (root == null) {
            throw new IllegalArgumentException("No stored artefact for registration " + registrationId);
        }
        // A stored artefact that is one file is inventoried as that file alone.
        Path path = Files.isRegularFile(root) ? root : root.resolve(file.getRelPath());
        if (!Files.isRegularFile(path)) {
            throw new IllegalArgumentException("Inventoried file is no longer in the stored artefact: "
                    + file.getRelPath());
        }
        try {
            // The size is read from disk now, not taken from the inventory; the content type is
            // always generic octet-stream, whatever the file holds.
            return new PreviewFile(path, path.getFileName().toString(), Files.size(path), file.getSha256(),
                    "application/octet-stream");
        } catch (IOException e) {
            // An I/O failure here, such as the file vanishing between the check and the size read,
            // is reported as the same kind of exception as a missing file.
            throw new IllegalArgumentException("Inventoried file could not be read: " + file.getRelPath());
        }
    }

    /** A stream of at most {@code length} bytes from {@code start}. */
    public InputStream openRange(PreviewFile file, long start, long length) throws IOException {
        // The caller owns the returned stream; closing the wrapper closes this file stream as
        // well.
        InputStream in = Files.newInputStream(file.path());
        // skipNBytes throws EOFException when start lies past the end. Example: with start 1024
        // and length 512 on a 1200-byte file, the stream yields 176 bytes and then -1.
        in.skipNBytes(start);
        return new FilterInputStream(in) {
            private long left = length;

            @Override
            public int read() throws IOException {
                // Post-decrement tests left before lowering it: with left at 1 one byte is read,
                // and every later call returns -1.
                return left-- > 0 ? super.read() : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (left <= 0) {
                    return -1;
                }
                // The request is capped at the bytes left. Example: len 8192 with left 300 asks
                // for only 300. The int cast cannot overflow because the minimum is never above
                // len.
                int n = super.read(b, off, (int) Math.min(len, left));
                // An end-of-file -1 is not subtracted, so left never grows.
                left -= Math.max(n, 0);
                return n;
            }
        };
    }
}
