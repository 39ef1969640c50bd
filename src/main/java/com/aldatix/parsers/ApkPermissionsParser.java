package com.aldatix.parsers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parser: APK permissions and metadata. Reads AndroidManifest.xml from APK
 * files and emits permission declarations and certificate info.
 */
@Component
public class ApkPermissionsParser implements ArtifactParser {

    @Override
    public String parserId() {
        // Records below repeat this id as a literal string, so the literal and this value must
        // change together.
        return "apk-permissions";
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    @Override
    public String description() {
        return "Reads acquired APK files: manifest permissions, certificates, package metadata.";
    }

    /**
     * Only files typed APPLICATIONS whose path ends in .apk, in any case, are attempted. Every
     * attempted file adds exactly one record, either a manifest record or an unreadable one, so
     * attempted always equals succeeded plus failed.
     */
    @Override
    public ParseResult parse(ParseContext context) {
        List<ParsedArtifact> records = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        int attempted = 0;
        int succeeded = 0;
        int failed = 0;

        for (DiscoveredFileInfo file : context.files()) {
            if (!"APPLICATIONS".equals(file.magicType())) {
                continue;
            }
            String rel = file.relPath();
            if (rel == null || !rel.toLowerCase(Locale.ROOT).endsWith(".apk")) {
                continue;
            }
            attempted++;
            try {
                ParsedArtifact apkRecord = readApk(file);
                records.add(apkRecord);
                succeeded++;
            } catch (Exception e) {
                failed++;
                // An exception without a message falls back to its class name, so a bare
                // NullPointerException gives "NullPointerException". The reason is capped at 300
                // characters in both the record and the warning.
                String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                if (reason.length() > 300) {
                    reason = reason.substring(0, 300);
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("path", file.relPath());
                data.put("status", "unreadable");
                data.put("reason", reason);
                records.add(new ParsedArtifact("apk-permissions", data, file.fileId(), "open", "LOW"));
                warnings.add(file.relPath() + ": unreadable (" + reason + ")");
            }
        }

        // An empty selection is reported as a warning rather than a failure, and all counters stay
        // at zero.
        if (attempted == 0) {
            warnings.add("No APK files in this evidence (captureApks was not enabled or no APKs acquired); nothing emitted.");
        }

        // The copies make the returned lists immutable. No element added above is null, which
        // List.copyOf would reject.
        return new ParseResult(List.copyOf(records), List.copyOf(warnings), attempted, succeeded, failed);
    }

    /**
     * Builds one record per APK. Keys go into the LinkedHashMap in the order below, so path comes
     * first and status last. Absent optional attributes leave their keys out, while packageName,
     * permissions, permissionCount and certificateCount are always present. Any failure propagates
     * to parse, which turns it into an unreadable record.
     */
    private ParsedArtifact readApk(DiscoveredFileInfo file) throws Exception {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("path", file.relPath());

        Path abs = file.absPath();
        try (ZipFile zip = new ZipFile(abs.toFile())) {
            // Read AndroidManifest.xml
            ZipEntry manifestEntry = zip.getEntry("AndroidManifest.xml");
            if (manifestEntry == null) {
                throw new IOException("AndroidManifest.xml not found in APK");
            }

            try (InputStream in = zip.getInputStream(manifestEntry)) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                // These features reject any DOCTYPE and stop external entities from being
                // resolved, so the manifest cannot pull in content from outside its archive entry.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document doc = factory.newDocumentBuilder().parse(in);
                Element manifest = doc.getDocumentElement();

                // Extract basic info
                String packageName = manifest.getAttribute("package");
                data.put("packageName", packageName);

                // DOM getAttribute returns an empty string for an absent attribute, so the isEmpty
                // checks below are what leave the key out.
                String versionName = manifest.getAttribute("android:versionName");
                String versionCode = manifest.getAttribute("android:versionCode");
                if (versionName != null && !versionName.isEmpty()) {
                    data.put("versionName", versionName);
                }
                if (versionCode != null && !versionCode.isEmpty()) {
                    data.put("versionCode", versionCode);
                }

                // Read uses-permission elements
                List<String> permissions = new ArrayList<>();
                // getElementsByTagName searches the whole document in document order. Matching
                // elements are collected wherever they are nested, and duplicate names are kept.
                NodeList permNodes = doc.getElementsByTagName("uses-permission");
                for (int i = 0; i < permNodes.getLength(); i++) {
                    Element perm = (Element) permNodes.item(i);
                    String name = perm.getAttribute("android:name");
                    if (name != null && !name.isEmpty()) {
                        permissions.add(name);
                    }
                }
                data.put("permissions", permissions);
                data.put("permissionCount", permissions.size());

                // Read permission-group definitions
                List<String> permGroups = new ArrayList<>();
                NodeList groupNodes = doc.getElementsByTagName("permission-group");
                for (int i = 0; i < groupNodes.getLength(); i++) {
                    Element group = (Element) groupNodes.item(i);
                    String name = group.getAttribute("android:name");
                    if (name != null && !name.isEmpty()) {
                        permGroups.add(name);
                    }
                }
                if (!permGroups.isEmpty()) {
                    data.put("permissionGroups", permGroups);
                }

                // Read uses-feature declarations
                List<String> features = new ArrayList<>();
                NodeList featureNodes = doc.getElementsByTagName("uses-feature");
                for (int i = 0; i < featureNodes.getLength(); i++) {
                    Element feat = (Element) featureNodes.item(i);
                    String name = feat.getAttribute("android:name");
                    if (name != null && !name.isEmpty()) {
                        features.add(name);
                    }
                }
                if (!features.isEmpty()) {
                    data.put("features", features);
                }

                // Read uses-sdk
                NodeList sdkNodes = doc.getElementsByTagName("uses-sdk");
                // If several uses-sdk elements exist, each later non-empty value overwrites the
                // earlier one.
                for (int i = 0; i < sdkNodes.getLength(); i++) {
                    Element sdk = (Element) sdkNodes.item(i);
                    String minSdk = sdk.getAttribute("android:minSdkVersion");
                    String targetSdk = sdk.getAttribute("android:targetSdkVersion");
                    String maxSdk = sdk.getAttribute("android:maxSdkVersion");
                    if (minSdk != null && !minSdk.isEmpty()) data.put("minSdkVersion", minSdk);
                    if (targetSdk != null && !targetSdk.isEmpty()) data.put("targetSdkVersion", targetSdk);
                    if (maxSdk != null && !maxSdk.isEmpty()) data.put("maxSdkVersion", maxSdk);
                }

                // Check debuggable flag
                NodeList appNodes = doc.getElementsByTagName("application");
                // Only the first application element is read. Flag values are stored as raw
                // attribute text, not converted to booleans.
                if (appNodes.getLength() > 0) {
                    Element app = (Element) appNodes.item(0);
                    String debuggable = app.getAttribute("android:debuggable");
                    String allowBackup = app.getAttribute("android:allowBackup");
                    String usesCleartext = app.getAttribute("android:usesCleartextTraffic");
                    if (debuggable != null && !debuggable.isEmpty()) data.put("debuggable", debuggable);
                    if (allowBackup != null && !allowBackup.isEmpty()) data.put("allowBackup", allowBackup);
                    if (usesCleartext != null && !usesCleartext.isEmpty()) data.put("usesCleartextTraffic", usesCleartext);
                }
            }

            // Count certificate entries (META-INF)
            int certCount = getCertificateCount(zip);
            data.put("certificateCount", certCount);
        }

        data.put("status", "ok");
        return new ParsedArtifact("apk-permissions", data, file.fileId(), "manifest", "HIGH");
    }

    /**
     * Counts signature block entries by name only, without reading their contents. A name counts
     * if it starts with META-INF/ and ends in .rsa, .dsa or .ec, compared case-insensitively. For
     * example, META-INF/CERT.RSA and META-INF/x/KEY.EC together give 2.
     */
    private int getCertificateCount(ZipFile zip) {
        int count = 0;
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName().toLowerCase(Locale.ROOT);
            if (name.startsWith("meta-inf/") && (name.endsWith(".rsa") || name.endsWith(".dsa") || name.endsWith(".ec"))) {
                count++;
            }
        }
        return count;
    }
}
