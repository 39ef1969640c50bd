/*
 * Binds externally supplied settings under the "forensic" prefix into five nested groups: evidence
 * storage paths, the adb and fastboot tool locations and timeouts, the examiner identity recorded
 * against actions, and the vulnerability-feed sync settings. Each group starts with field
 * defaults, which hold whenever a matching property is absent. The binder fills the pre-built
 * group objects through the getters and setters. Other beans read the values through the getters,
 * so changing a default here changes behaviour wherever that getter is read.
 */
package com.aldatix.config;

import jakarta.validation.constraints.NotBlank;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

@Configuration
@ConfigurationProperties(prefix = "forensic")
@Validated
public class ForensicProperties {

    /**
     * Every group is created eagerly, so a getter returns a populated object even when no
     * "forensic.*" keys are supplied. The value becomes null only if a setter is explicitly handed
     * null.
     */
    private Evidence evidence = new Evidence();

    private Adb adb = new Adb();

    private Fastboot fastboot = new Fastboot();

    public Fastboot getFastboot() {
        return fastboot;
    }

    public void setFastboot(Fastboot fastboot) {
        this.fastboot = fastboot;
    }

    private Identity identity = new Identity();

    private Vulnerability vulnerability = new Vulnerability();

    public Vulnerability getVulnerability() {
        return vulnerability;
    }

    public void setVulnerability(Vulnerability vulnerability) {
        this.vulnerability = vulnerability;
    }

    public Evidence getEvidence() {
        return evidence;
    }

    public void setEvidence(Evidence evidence) {
        this.evidence = evidence;
    }

    public Adb getAdb() {
        return adb;
    }

    public void setAdb(Adb adb) {
        this.adb = adb;
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public static class Evidence {
        @NotBlank
        private String basePath;

        /**
         * The default is computed once, when the object is constructed, from the JVM's user.home
         * property, with forward slashes regardless of platform. For example, user.home set to
         * /home/examiner yields /home/examiner/Downloads/ followed by the export folder name.
         * Setting forensic.evidence.export-path replaces it entirely.
         */
        private String exportPath = System.getProperty("user.home")
                + "/Downloads/Chunkat-Exports";

        public String getBasePath() {
            return basePath;
        }

        public void setBasePath(String basePath) {
            this.basePath = basePath;
        }

        public String getExportPath() {
            return exportPath;
        }

        public void setExportPath(String exportPath) {
            this.exportPath = exportPath;
        }
    }

    /**
     * Holds two candidate executables: path, a bare command name resolved however the caller runs
     * it, and bundledPath, a relative file path. Which one wins is decided by the code that reads
     * these values.
     */
    public static class Adb {
        private String path = "adb";
        private String bundledPath = "tools/platform-tools/adb.exe";
        /**
         * Milliseconds, so the default of 60000 allows 60 seconds per adb operation.
         */
        private long timeoutMs = 60000;
        /**
         * Kept as a dotted version string. Any comparison against an installed adb is done by the
         * reader, not here.
         */
        private String minVersion = "1.0.41";

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getBundledPath() {
            return bundledPath;
        }

        public void setBundledPath(String bundledPath) {
            this.bundledPath = bundledPath;
        }

        public long getTimeoutMs() {
            return timeoutMs;
        }

        public void setTimeoutMs(long timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        public String getMinVersion() {
            return minVersion;
        }

        public void setMinVersion(String minVersion) {
            this.minVersion = minVersion;
        }
    }

    /**
     * Same shape and defaults as Adb except there is no minVersion, so fastboot gets no version
     * gate from these settings.
     */
    public static class Fastboot {
        private String path = "fastboot";
        private String bundledPath = "tools/platform-tools/fastboot.exe";
        private long timeoutMs = 60000;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getBundledPath() {
            return bundledPath;
        }

        public void setBundledPath(String bundledPath) {
            this.bundledPath = bundledPath;
        }

        public long getTimeoutMs() {
            return timeoutMs;
        }

        public void setTimeoutMs(long timeoutMs) {
            this.timeoutMs = timeoutMs;
        }
    }

    public static class Identity {

        // TEMPORARY DEVELOPMENT IDENTITY
        // NO AUTHENTICATION YET
        // ALL ACTIONS ARE ATTRIBUTED TO THIS GENERIC EXAMINER IDENTITY

        private String id = "dev-examiner";

        private String displayName =
                "Development Examiner (UNAUTHENTICATED - temporary Phase 1 identity)";

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Feeds-related switches, endpoints and limits for vulnerability data sync. The defaults leave
     * the feature enabled but skip the sync at startup.
     */
    public static class Vulnerability {
        private boolean enabled = true;
        private boolean syncOnStartup = false;
        private int scheduledSyncHours = 0;
        private String nvdApiKey = "";
        private String nvdBaseUrl = "https://services.nvd.nist.gov/rest/json/cves/2.0";
        private String kevUrl = "https://www.cisa.gov/sites/default/files/feeds/known_exploited_vulnerabilities.json";
        private String asbBaseUrl = "https://source.android.com/docs/security/bulletin";
        /**
         * requestTimeoutSeconds is in seconds, while minRequestIntervalMs below is in
         * milliseconds. The default interval of 6500 therefore means 6.5 seconds between requests,
         * so watch the units when overriding either.
         */
        private int requestTimeoutSeconds = 45;
        private long minRequestIntervalMs = 6500;
        /**
         * Retry count and page size are plain ints with no validation, so negative or zero values
         * are passed through unchanged to whatever consumes them.
         */
        private int maxRetries = 3;
        private int minPublishedYear = 2016;
        private int nvdPageSize = 2000;
        private int maxRecordsPerRun = 0;
        /**
         * A count of months. The default of 120 spans ten years of bulletins.
         */
        private int asbMaxMonths = 120;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isSyncOnStartup() {
            return syncOnStartup;
        }

        public void setSyncOnStartup(boolean syncOnStartup) {
            this.syncOnStartup = syncOnStartup;
        }

        public int getScheduledSyncHours() {
            return scheduledSyncHours;
        }

        public void setScheduledSyncHours(int scheduledSyncHours) {
            this.scheduledSyncHours = scheduledSyncHours;
        }

        public String getNvdApiKey() {
            return nvdApiKey;
        }

        public void setNvdApiKey(String nvdApiKey) {
            this.nvdApiKey = nvdApiKey;
        }

        public String getNvdBaseUrl() {
            return nvdBaseUrl;
        }

        public void setNvdBaseUrl(String nvdBaseUrl) {
            this.nvdBaseUrl = nvdBaseUrl;
        }

        public String getKevUrl() {
            return kevUrl;
        }

        public void setKevUrl(String kevUrl) {
            this.kevUrl = kevUrl;
        }

        public String getAsbBaseUrl() {
            return asbBaseUrl;
        }

        public void setAsbBaseUrl(String asbBaseUrl) {
            this.asbBaseUrl = asbBaseUrl;
        }

        public int getRequestTimeoutSeconds() {
            return requestTimeoutSeconds;
        }

        public void setRequestTimeoutSeconds(int requestTimeoutSeconds) {
            this.requestTimeoutSeconds = requestTimeoutSeconds;
        }

        public long getMinRequestIntervalMs() {
            return minRequestIntervalMs;
        }

        public void setMinRequestIntervalMs(long minRequestIntervalMs) {
            this.minRequestIntervalMs = minRequestIntervalMs;
        }

        public int getMaxRetries() {
            return maxRetries;
        }

        public void setMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
        }

        public int getMinPublishedYear() {
            return minPublishedYear;
        }

        public void setMinPublishedYear(int minPublishedYear) {
            this.minPublishedYear = minPublishedYear;
        }

        public int getNvdPageSize() {
            return nvdPageSize;
        }

        public void setNvdPageSize(int nvdPageSize) {
            this.nvdPageSize = nvdPageSize;
        }

        public int getMaxRecordsPerRun() {
            return maxRecordsPerRun;
        }

        public void setMaxRecordsPerRun(int maxRecordsPerRun) {
            this.maxRecordsPerRun = maxRecordsPerRun;
        }

        public int getAsbMaxMonths() {
            return asbMaxMonths;
        }

        public void setAsbMaxMonths(int asbMaxMonths) {
            this.asbMaxMonths = asbMaxMonths;
        }
    }
}
