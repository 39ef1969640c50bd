package com.aldatix.engine;

import com.aldatix.config.ForensicProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AdbCommandRunner {
    private static final Logger logger = LoggerFactory.getLogger(AdbCommandRunner.class);

    private final AdbExecutableResolver resolver;
    private final long timeoutMs;

    /** Assumed floor for adb-over-USB throughput, used to turn a known
     *  file size into a pull timeout. */
    private static final long PULL_BYTES_PER_MS = 1_048L; // ~1 MB/s.

    /** Minimum timeout for pulls whose size is unknown. */
    private static final long UNKNOWN_SIZE_PULL_TIMEOUT_MS = 30L * 60L * 1_000L;

    public AdbCommandRunner(AdbExecutableResolver resolver,
                            ForensicProperties properties) {
        this.resolver = resolver;
        this.timeoutMs = properties.getAdb().getTimeoutMs();
    }

    public Path getAdbPath() throws IOException {
        return resolver.resolve();
    }

    public boolean isAvailable() {
        try {
            resolver.resolve();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String getState(String serial) throws IOException, InterruptedException {
        return execute(List.of("-s", serial, "get-state")).trim();
    }

    public String adbVersion() throws IOException, InterruptedException {
        String output = execute(List.of("version"));
        // Extract version from output like "Android Debug Bridge version 1.0.41"
        // or just return the first line
        Pattern pattern = Pattern.compile("Android Debug Bridge version ([\\w.]+)");
        Matcher matcher = pattern.matcher(output);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // Fallback: return the first line of output
        String firstLine = output.trim().split("\\r?\\n")[0];
        if (firstLine.isBlank()) {
            throw new IOException("Unparsable adb version output.");
        }
        return firstLine;
    }

    public List<String> listFilesRecursive(String serial, String remoteRoot) throws IOException, InterruptedException {
        String output = execute(List.of("-s", serial, "shell", "find", shQuote(remoteRoot), "-type", "f"));
        List<String> files = new ArrayList<>();
        // Trimming also strips the carriage return that drain may leave on Windows hosts. execute
        // throws on any non-zero exit, so one failure in find discards every path it did list;
        // findFiles returns the raw result instead.
        for (String line : output.split("\n")) {
            String trimmed = line.trim();
            if (!trimmed.isBlank()) {
                files.add(trimmed);
            }
        }
        return files;
    }

    /** POSIX single-quoted token for safe shell interpolation of a path. */
    public static String shQuote(String value) {
        // Each embedded quote closes the quoted run, adds an escaped quote and reopens it, so it's
        // becomes 'it'\''s'. The device shell then sees the whole path as one word.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Resolves the real on-device path of {@code remotePath} (following any
     * symlinks) via {@code readlink -f}, or {@code null} when the command
     * fails or does not print an absolute path.
     */
    public String canonicalize(String serial, String remotePath) throws IOException, InterruptedException {
        AdbShellResult result = shellRaw(serial, "readlink -f " + shQuote(remotePath), timeoutMs);
        String output = result.stdout().trim();
        if (!result.success() || output.isBlank()) {
            return null;
        }
        String firstLine = output.split("\r?\n")[0].trim();
        // Only the first line counts. Anything not starting with "/" is treated as no answer
        // rather than as a relative path.
        return firstLine.startsWith("/") ? firstLine : null;
    }

    /**
     * Single shell {@code if}/{@code elif} chain on the device reports the
     * filesystem entry kind as one token, or {@code null} when no known
     * token is printed.
     */
    public String probePathType(String serial, String remotePath) throws IOException, InterruptedException {
        String quoted = shQuote(remotePath);
        // A dangling symlink fails -e because -e follows the link, hence the extra -L test. The -d
        // and -f tests also follow links, so a link to a directory reports DIRECTORY, and
        // BROKEN_LINK is reached only when the target is missing.
        String script = "if [ -e " + quoted + " ] || [ -L " + quoted + " ]; then "
                + "if [ -d " + quoted + " ]; then echo DIRECTORY; "
                + "elif [ -f " + quoted + " ]; then echo FILE; "
                + "elif [ -L " + quoted + " ]; then echo BROKEN_LINK; "
                + "else echo OTHER; fi; else echo MISSING; fi";
        AdbShellResult result = shellRaw(serial, script, timeoutMs);
        String token = result.stdout().trim();
        if (token.isEmpty()) {
            return null;
        }

        // Only the five known tokens are accepted, so a stray shell error line on stdout yields
        // null instead of a bogus kind.
        return switch (token.split("\r?\n")[0].trim()) {
            case "DIRECTORY", "FILE", "BROKEN_LINK", "OTHER", "MISSING" ->
                    token.split("\r?\n")[0].trim();
            default -> null;
        };
    }

    /**
     * Runs {@code find <root> -type f} and returns the raw result so callers
     * can distinguish empty folders from command failures.
     */
    public AdbShellResult findFiles(String serial, String remoteRoot) throws IOException, InterruptedException {
        return shellRaw(serial, "find " + shQuote(remoteRoot) + " -type f", timeoutMs);
    }

    /**
     * Returns the on-device {@code sha256sum} digest of {@code remotePath}. The
     * output is parsed for a genuine 64-character digest: a generic "first token"
     * split would capture diagnostic words such as "Permission" or "not" from an
     * error line and report them as a digest. Throws {@link IOException} when the
     * command fails or its output is not a digest line.
     */
    public String remoteSha256(String serial, String remotePath) throws IOException, InterruptedException {
        String output = execute(List.of("-s", serial, "shell", "sha256sum", shQuote(remotePath))).trim();
        return parseSha256Line(output, remotePath);
    }

    /**
     * Returns a map of {@code absolutePath -> sha256hex} for every regular file
     * under {@code remoteRoot}. Empty trees return an empty map.
     * Throws {@link IOException} when the command fails or any output line is not
     * a digest line.
     */
    public Map<String, String> remoteSha256ForTree(String serial, String remoteRoot) throws IOException, InterruptedException {
        // With "-exec ... +", find passes many files to each sha256sum run. Because execute throws
        // on a non-zero exit, one unreadable file fails the whole tree.
        String output = execute(List.of("-s", serial, "shell", "find", shQuote(remoteRoot), "-type", "f", "-exec", "sha256sum", "{}", "+"));
        Map<String, String> hashes = new LinkedHashMap<>();
        for (String line : output.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            // Each line is "<64-hex>  <absolute-path>".
            Matcher matcher = Pattern.compile("^([0-9a-fA-F]{64})\\s+(.*)$").matcher(trimmed);
            if (!matcher.matches()) {
                throw new IOException("Unparsable remote sha256sum output for tree " + remoteRoot + ": " + trimmed);
            }
            // LinkedHashMap keeps find's order. A path reported twice keeps the digest from its
            // last line. Hex is lowercased so digests compare directly with those from
            // parseSha256Line.
            hashes.put(matcher.group(2), matcher.group(1).toLowerCase(Locale.ROOT));
        }
        return hashes;
    }

    /** Parses a single {@code sha256sum} line and returns the genuine digest, or throws. */
    private String parseSha256Line(String output, String remotePath) throws IOException {
        // The whole output must be a single digest line. A multi-line output, or an error line
        // such as "Permission denied", fails the match and throws.
        Matcher matcher = Pattern.compile("^([0-9a-fA-F]{64})\\s+.*$").matcher(output);
        if (!matcher.matches()) {
            throw new IOException(
                    "Remote sha256sum unavailable or unparsable for " + remotePath + ": " + output);
        }
        return matcher.group(1).toLowerCase(Locale.ROOT);
    }

    public void pull(String serial, String remotePath, Path target) throws IOException, InterruptedException {
        pull(serial, remotePath, target, -1L);
    }

    /**
     * Pulls {@code remotePath} to {@code target}, replacing any existing file.
     * An unknown remote size ({@code expectedBytes <= 0}) gets the generous
     * size-unknown timeout; see {@link #pullTimeoutMs}.
     */
    public void pull(String serial, String remotePath, Path target, long expectedBytes)
            throws IOException, InterruptedException {
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // The target is removed before the pull so the existence check after it proves this pull
        // wrote the file. The file is made writable first because a read-only copy can block the
        // delete.
        if (Files.exists(target)) {
            target.toFile().setWritable(true);
            Files.delete(target);
        }
        execute(List.of("-s", serial, "pull", remotePath, target.toString()), pullTimeoutMs(expectedBytes));
        if (!Files.exists(target)) {
            throw new IOException("ADB pull did not produce expected file: " + target);
        }
    }

    /**
     * Timeout for a pull. An unknown size gets at least the 30-minute
     * ceiling; a known size gets the base timeout plus time proportional to
     * its size at {@link #PULL_BYTES_PER_MS}.
     */
    long pullTimeoutMs(long expectedBytes) {
        // An unknown size gets 1,800,000 ms (30 minutes), or the base timeout if that is larger.
        if (expectedBytes <= 0) {
            return Math.max(timeoutMs, UNKNOWN_SIZE_PULL_TIMEOUT_MS);
        }
        // The one-millisecond floor means a tiny file, say 500 bytes where 500 / 1,048 = 0, still
        // adds time over the base.
        return timeoutMs + Math.max(1L, expectedBytes / PULL_BYTES_PER_MS);
    }

    /** Structured outcome of {@link #shellRaw}: stdout, stderr, and exit code kept separate. */
    public record AdbShellResult(String stdout, String stderr, int exitCode) {
        public boolean success() {
            return exitCode == 0;
        }
    }

    /**
     * Runs {@code adb shell <command>} WITHOUT failing on a non-zero exit (unlike
     * {@link #execute}) and returns stdout, stderr and the exit code SEPARATELY, so a
     * caller can tell genuine output from an error case without guessing. A positive
     * {@code timeoutMsOverride} replaces the default ADB timeout for this call.
     */
    public AdbShellResult shellRaw(String serial, String command, long timeoutMsOverride)
            throws IOException, InterruptedException {
        Path executable = resolver.resolve();
        // The whole command goes to the device shell as one argument and is parsed there, which is
        // why callers pass paths through shQuote.
        List<String> commandLine = List.of(executable.toString(), "-s", serial, "shell", command);
        long effectiveTimeout = timeoutMsOverride > 0 ? timeoutMsOverride : timeoutMs;
        ProcessBuilder processBuilder = new ProcessBuilder(commandLine);
        processBuilder.redirectErrorStream(false);
        Process process = processBuilder.start();

        StringBuilder stdout = new StringBuilder();
        StringBuilder stderr = new StringBuilder();

        // Both streams are drained at once so that a full pipe on either one cannot block the
        // process before waitFor returns. The readers are daemon threads, so a reader stuck on a
        // pipe never keeps the JVM alive.
        Thread stdoutReader = new Thread(() -> drain(process.getInputStream(), stdout), "adb-stdout-raw");
        Thread stderrReader = new Thread(() -> drain(process.getErrorStream(), stderr), "adb-stderr-raw");
        stdoutReader.setDaemon(true);
        stderrReader.setDaemon(true);
        stdoutReader.start();
        stderrReader.start();

        long deadline = System.currentTimeMillis() + effectiveTimeout;
        boolean finished = false;
        while (!finished) {
            if (Thread.currentThread().isInterrupted()) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
                throw new InterruptedException("ADB command cancelled: " + command);
            }
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0L) {
                process.destroyForcibly();
                throw new IOException("ADB command timed out after " + effectiveTimeout + " ms: " + command);
            }
            try {
                // Waiting in slices of at most 500 ms means a cancel or the deadline is noticed
                // within about half a second.
                finished = process.waitFor(Math.min(500L, remaining), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
                throw e;
            }
        }

        try {
            // Each join is capped at 2 s. A reader still running after that leaves its buffer
            // holding only what was read so far.
            stdoutReader.join(2000L);
            stderrReader.join(2000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        }

        // The readers append under these same locks, so taking them gives a consistent snapshot.
        synchronized (stdout) {
            synchronized (stderr) {
                return new AdbShellResult(stdout.toString(), stderr.toString(), process.exitValue());
            }
        }
    }

    private void drain(InputStream stream, StringBuilder into) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                synchronized (into) {
                    // Lines are rejoined with the host separator, so on Windows the text holds
                    // "\r\n". Parsers in this class split on "\r?\n" or trim for that reason.
                    into.append(line).append(System.lineSeparator());
                }
            }
        } catch (IOException ignored) {
            // Stream closed; nothing more to read.
        }
    }

    /**
     * Runs {@code adb -s serial bugreport <destDir>} and returns the zip that
     * adb writes into the destination directory.
     */
    public Path bugreport(String serial, Path destDir, long timeoutMsOverride) throws IOException, InterruptedException {
        Path executable = resolver.resolve();
        Files.createDirectories(destDir);
        List<String> command = List.of(executable.toString(), "-s", serial, "bugreport", destDir.toString());
        try {
            runHost(command, timeoutMsOverride > 0 ? timeoutMsOverride : timeoutMs, "bugreport");
        } catch (InterruptedException e) {
            // A cancel must propagate as cancellation, never as "retry via the pull fallback".
            throw e;
        } catch (IOException e) {
            // When adb refuses to copy the bugreport to the host, it leaves the zip
            // on the device and prints its on-device path in the output. Fall back to
            // pulling that file; only when no such path is reported does the original
            // failure stand.
            String devicePath = deviceBugreportPath(e.getMessage());
            if (devicePath == null) {
                throw e;
            }
            logger.info("adb bugreport host copy refused; pulling device-side {} instead", devicePath);
            // The file keeps its device-side name inside destDir. The pull uses the size-unknown
            // timeout.
            Path target = destDir.resolve(devicePath.substring(devicePath.lastIndexOf('/') + 1));
            pull(serial, devicePath, target);
            return target;
        }
        try (Stream<Path> stream = Files.list(destDir)) {
            return stream
                    .filter(path -> path.getFileName().toString().endsWith(".zip"))
                    .sorted((first, second) -> {
                        try {
                            return Files.getLastModifiedTime(second)
                                    .compareTo(Files.getLastModifiedTime(first));
                        } catch (IOException e) {
                            return 0;
                        }
                    })
                    .findFirst()
                    .orElseThrow(() -> new IOException("adb bugreport finished but no zip was written into " + destDir));
        }
    }

    /** Extracts the device-side full-zip path adb reports when it refuses a host copy. */
    static String deviceBugreportPath(String message) {
        if (message == null) {
            return null;
        }
        // The character class stops at spaces and other punctuation, so a path containing them is
        // not found.
        Matcher matcher = Pattern.compile("(/[\\w.\\-/]+\\.zip)").matcher(message);
        String found = null;
        while (matcher.find()) {
            found = matcher.group(1); // the LAST absolute .zip path adb printed
        }
        return found;
    }

    public String executeForRead(String arguments) throws IOException, InterruptedException {
        List<String> parsed = new ArrayList<>();
        // Splitting on whitespace gives no quoting, so an argument containing a space cannot be
        // passed. A blank string yields an empty list, and adb runs with no arguments.
        for (String token : arguments.trim().split("\\s+")) {
            if (!token.isBlank()) {
                parsed.add(token);
            }
        }
        return execute(parsed);
    }

    private String execute(List<String> adbArguments) throws IOException, InterruptedException {
        return execute(adbArguments, timeoutMs);
    }

    private String execute(List<String> adbArguments, long timeoutOverride)
            throws IOException, InterruptedException {
        Path executable = resolver.resolve();
        List<String> command = new ArrayList<>();
        command.add(executable.toString());
        command.addAll(adbArguments);
        return runHost(command, timeoutOverride, String.join(" ", adbArguments));
    }

    /**
     * Runs a complete host-side command (adb plus any subcommand/arguments)
     * with a hard timeout, draining stdout/stderr on separate threads so a
     * chatty command can never wedge the pipe. A non-zero exit fails with
     * stderr (or stdout when stderr is blank) in the message.
     */
    private String runHost(List<String> command, long timeoutOverride, String rendered)
            throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(false);
        Process process = builder.start();

        StringBuilder stdout = new StringBuilder();
        StringBuilder stderr = new StringBuilder();
        Thread stdoutReader = new Thread(() -> drain(process.getInputStream(), stdout), "adb-stdout");
        Thread stderrReader = new Thread(() -> drain(process.getErrorStream(), stderr), "adb-stderr");
        stdoutReader.setDaemon(true);
        stderrReader.setDaemon(true);
        stdoutReader.start();
        stderrReader.start();

        // This loop mirrors shellRaw, except that a timeout message here also carries the first
        // line of stdout seen so far.
        long deadline = System.currentTimeMillis() + timeoutOverride;
        boolean finished = false;
        while (!finished) {
            if (Thread.currentThread().isInterrupted()) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
                throw new InterruptedException("ADB command cancelled: " + rendered);
            }
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0L) {
                process.destroyForcibly();
                throw new IOException("ADB command timed out after " + timeoutOverride + " ms: " + rendered
                        + partialOutput(stdout));
            }
            try {
                finished = process.waitFor(Math.min(500L, remaining), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
                throw e;
            }
        }

        try {
            stdoutReader.join(2000L);
            stderrReader.join(2000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        }

        String out;
        synchronized (stdout) {
            out = stdout.toString();
        }
        String err;
        synchronized (stderr) {
            err = stderr.toString();
        }
        int exitCode = process.exitValue();

        if (exitCode != 0) {
            // stderr is preferred, and stdout is used when stderr is blank, since some adb
            // failures print only to stdout.
            throw new IOException("ADB command failed (exit " + exitCode + "): " + rendered + " -> "
                    + (err.isBlank() ? out : err).trim());
        }
        return out;
    }

    /**
     * First line of the stdout captured so far, capped at 300 characters,
     * for use in a timeout message; empty when nothing was captured.
     */
    private String partialOutput(StringBuilder stdout) {
        String text;
        synchronized (stdout) {
            text = stdout.toString().trim();
        }
        if (text.isBlank()) {
            return "";
        }
        String line = text.split("\\r?\\n")[0];
        if (line.length() > 300) {
            line = line.substring(0, 300);
        }
        return " -> partial output: " + line;
    }
}
