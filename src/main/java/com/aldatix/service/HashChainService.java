/*
 * Builds the canonical text and SHA-256 links of the audit and custody chains, and serializes
 * appends to them. An appending caller takes lockTailUntilCompletion inside its transaction, reads
 * the chain tail, renders fields with canonicalize and canonicalInstant, then links with chainHash
 * over the tail's hash. One lock covers both chains and is held until the transaction ends. utcNow
 * and the fixed formatter keep timestamps at microsecond precision, so a stored value formats back
 * to the same text when it is rehashed.
 */
package com.aldatix.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Canonical forms and SHA-256 links of the audit and custody hash chains.
 */
@Service
public class HashChainService {

    /**
     * Always six fraction digits, matching the microsecond truncation of utcNow, so a zero
     * fraction renders as .000000 rather than being dropped.
     */
    private static final DateTimeFormatter CANONICAL_INSTANT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");

    /** Held from a chain's tail read until the appending transaction ends. */
    private final ReentrantLock appendLock = new ReentrantLock();

    /**
     * Serializes appends to the audit and custody chains: taken before a tail is read and released
     * once the calling transaction has committed or rolled back, so a concurrent append reads the
     * committed tail instead of linking to the same one.
     */
    public void lockTailUntilCompletion() {
        // Registration comes first: Spring throws when no transaction synchronization is active,
        // and then the lock is never taken, so a lock is never held without its release
        // registered.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCompletion(int status) {
                // afterCompletion runs after commit and after rollback alike, so the lock is
                // always released when the transaction ends; ReentrantLock only accepts unlock
                // from the thread that locked it.
                appendLock.unlock();
            }
        });
        // The lock is reentrant: a second call in the same transaction registers a second release,
        // so holds and releases stay paired.
        appendLock.lock();
    }

    /** Now in UTC, truncated to the microseconds the database keeps. */
    public static OffsetDateTime utcNow() {
        return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MICROS);
    }

    /** One fixed UTC form of an instant, whatever offset the value carries. */
    public static String canonicalInstant(OffsetDateTime value) {
        // Null renders as an empty string so optional timestamps still canonicalize; two offsets
        // of the same instant give identical text.
        return value == null ? "" : value.withOffsetSameInstant(ZoneOffset.UTC).format(CANONICAL_INSTANT);
    }

    /**
     * {@code key=value} lines joined by {@code \n}, in the map's order. A null value is empty and
     * line breaks inside a value become spaces, so the stored form parses back to the same lines.
     */
    public String canonicalize(Map<String, String> fields) {
        // The hash depends on entry order, so the map must iterate in a stable order. Example:
        // a→"x\ny", b→null gives "a=x y\nb=".
        return fields.entrySet().stream()
                .map(e -> e.getKey() + "=" + (e.getValue() == null ? "" : e.getValue().replaceAll("[\r\n]", " ")))
                .collect(Collectors.joining("\n"));
    }

    /** SHA-256 hex over the previous hash and the canonical form. */
    public String chainHash(String canonical, String previousHash) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hashes the previous hash, a newline and the canonical form as UTF-8, and returns 64
            // lowercase hex characters.
            return HexFormat.of().formatHex(
                    digest.digest((previousHash + "\n" + canonical).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // The Java platform is required to provide SHA-256, so this path signals a broken
            // runtime rather than bad input.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
