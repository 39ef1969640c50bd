/*
 * Turns each acquired APK into one manifest record. parse filters the evidence files; readApk
 * opens the archive, reads its AndroidManifest.xml into a DOM, and then has getCertificateCount
 * count signature files in the same open archive. A compiled binary manifest is rebuilt into a DOM
 * by readBinaryXml, with poolString decoding its string pool; a text manifest goes to a DOM
 * parser. Both paths give attributes named like "android:name", so the extraction steps work the
 * same on either. A failure for one file becomes an "unreadable" record and a warning, and the
 * loop moves on to the next file.
 */
package com.aldatix.parsers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser: APK permissions and metadata. Reads AndroidManifest.xml from APK
 * files and emits permission declarations and certificate info.
 */
@Component
public class ApkPermissionsParser implements ArtifactParser {

    @Override
    public String parserId() {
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
     * A file is attempted only if it is typed "APPLICATIONS" and its path ends in ".apk" in any
     * letter case; other files get no record at all. Each attempt ends in exactly one record, so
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
                records.add(readApk(file));
                succeeded++;
            } catch (Exception e) {
                failed++;
                // An exception without a message falls back to its simple class name. The reason
                // is cut to its first 300 characters before it goes into both the record and the
                // warning.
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

        // Reached when no file qualified; the result then holds no records, only this warning.
        if (attempted == 0) {
            warnings.add("No APK files in this evidence (captureApks was not enabled or no APKs acquired); nothing emitted.");
        }

        // List.copyOf returns unmodifiable copies, so callers cannot change the result's lists.
        return new ParseResult(List.copyOf(records), List.copyOf(warnings), attempted, succeeded, failed);
    }

    /**
     * Any exception propagates to parse, which turns it into an unreadable record; this includes a
     * missing manifest, a malformed binary chunk or a bad zip. "path" is put first so it leads the
     * insertion-ordered map, and "status" is added only after every step has passed.
     */
    private ParsedArtifact readApk(DiscoveredFileInfo file) throws Exception {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("path", file.relPath());

        Path abs = file.absPath();
        // The archive stays open for both the manifest read and the certificate count, and
        // try-with-resources closes it on success and on failure.
        try (ZipFile zip = new ZipFile(abs.toFile())) {
            // Read AndroidManifest.xml
            ZipEntry manifestEntry = zip.getEntry("AndroidManifest.xml");
            if (manifestEntry == null) {
                throw new IOException("AndroidManifest.xml not found in APK");
            }

            try (InputStream in = zip.getInputStream(manifestEntry)) {
                // The factory is namespace aware, rejects DOCTYPE declarations and turns external
                // general and parameter entities off. These settings matter only on the text path;
                // the binary path uses the builder just to create an empty document.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // A packaged app holds its manifest in Android's compiled binary XML, whose first
                // chunk type is 0x0003 (little-endian); a plain text manifest is parsed as XML.
                byte[] bytes = in.readAllBytes();
                // The 8-byte minimum covers a full chunk header, including the header-size field
                // at offset 2 that readBinaryXml reads first. The buffer is little-endian to match
                // the format, and because it wraps the byte array, buffer positions equal array
                // indices, which poolString relies on.
                Document doc = bytes.length >= 8 && bytes[0] == 0x03 && bytes[1] == 0x00
                        ? readBinaryXml(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN), factory.newDocumentBuilder().newDocument())
                        : factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
                Element manifest = doc.getDocumentElement();

                // Extract basic info
                String packageName = manifest.getAttribute("package");
                data.put("packageName", packageName);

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
                // getElementsByTagName searches the whole document in document order by node name,
                // so a nested or repeated element is found wherever it sits. The permission list
                // and its count are stored even when empty, unlike groups and features.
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
                // If several uses-sdk elements exist, each non-empty value overwrites the earlier
                // one, so the last element wins for each attribute.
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
                // Only the first application element in document order is read.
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
     * Builds a DOM document from Android's compiled binary XML: chunks of type, header size and
     * size, holding a string pool, namespace starts and element starts and ends in document order.
     * An attribute in a declared namespace gets that namespace's prefix ("android:name"), and a
     * typed value becomes the text a source manifest would hold: "true", "21", or "@0x7f010000"
     * for a resource reference.
     */
    private Document readBinaryXml(ByteBuffer buf, Document doc) throws IOException {
        // strings keeps the pool in index order. prefixes maps a namespace URI's string index to
        // its prefix. open is the stack of nodes awaiting children and starts with the document,
        // so the root element attaches to it.
        List<String> strings = new ArrayList<>();
        Map<Integer, String> prefixes = new HashMap<>();
        Deque<Node> open = new ArrayDeque<>();
        open.push(doc);
        // The file chunk's own header size sits at offset 2; with an 8-byte header the first inner
        // chunk starts at offset 8.
        int pos = buf.getShort(2) & 0xFFFF; // the first chunk after the file chunk's header
        // The loop runs while 8 bytes remain for a chunk header. Each chunk has its type at offset
        // 0, its header size at 2 and its total size at 4, and ext is where its body starts. A
        // type not handled below is skipped by its size.
        while (pos + 8 <= buf.limit()) {
            int type = buf.getShort(pos) & 0xFFFF;
            int ext = pos + (buf.getShort(pos + 2) & 0xFFFF);
            int size = buf.getInt(pos + 4);
            // A size below 8 would leave pos in place or move it backward and loop forever, so it
            // is rejected; parse then records the file as unreadable.
            if (size < 8) {
                throw new IOException("Malformed binary XML chunk at offset " + pos);
            }
            if (type == 0x0001) {
                // String pool: the count is at offset 8, the flags at 16 and the strings start at
                // the offset stored at 20. The offset table follows the header, one 4-byte value
                // per string. Example: a chunk at 8 with strings start 100 and entry offset 12
                // puts that string at 120.
                boolean utf8 = (buf.getInt(pos + 16) & 0x100) != 0;
                for (int i = 0; i < buf.getInt(pos + 8); i++) {
                    strings.add(poolString(buf, pos + buf.getInt(pos + 20) + buf.getInt(ext + 4 * i), utf8));
                }
            } else if (type == 0x0100) {
                // Namespace start: the body holds the prefix's string index, then the URI's; the
                // prefix is keyed by the URI index, which is what attributes name as their
                // namespace.
                prefixes.put(buf.getInt(ext + 4), strings.get(buf.getInt(ext)));
            } else if (type == 0x0102) {
                // Element start: the name index is at body offset 4, and offsets 8, 10 and 12 give
                // the attribute start, each attribute's size and the attribute count. An attribute
                // whose namespace index has no prefix entry keeps a bare name.
                Element element = doc.createElement(strings.get(buf.getInt(ext + 4)));
                for (int i = 0; i < (buf.getShort(ext + 12) & 0xFFFF); i++) {
                    int at = ext + (buf.getShort(ext + 8) & 0xFFFF) + i * (buf.getShort(ext + 10) & 0xFFFF);
                    String prefix = prefixes.get(buf.getInt(at));
                    // Each attribute holds namespace, name and raw-value indices at 0, 4 and 8,
                    // the value type byte at 15 and the value at 16. A raw string index other than
                    // -1 wins. Example: type 0x12 with value -1 gives "true", and an unlisted type
                    // with 21 gives "21".
                    int raw = buf.getInt(at + 8);
                    int valueType = buf.get(at + 15) & 0xFF;
                    int value = buf.getInt(at + 16);
                    element.setAttribute((prefix == null ? "" : prefix + ":") + strings.get(buf.getInt(at + 4)),
                            raw != -1 ? strings.get(raw)
                                    : valueType == 0x03 ? strings.get(value)
                                    : valueType == 0x12 ? String.valueOf(value != 0)
                                    : valueType == 0x01 ? String.format("@0x%08x", value)
                                    : String.valueOf(value));
                }
                // The element is attached to the innermost open node and then pushed, so later
                // elements nest under it until its end chunk pops it.
                open.peek().appendChild(element);
                open.push(element);
            } else if (type == 0x0103) {
                // Element end pops back to the parent; the end chunk's name is not compared with
                // the open element.
                open.pop();
            }
            pos += size;
        }
        return doc;
    }

    /**
     * A string pool entry: UTF-16 with a 16-bit length (two units when the top bit is set), or
     * UTF-8 with its UTF-16 length and then its byte length, each one or two bytes.
     */
    private String poolString(ByteBuffer buf, int at, boolean utf8) {
        // at is the entry's absolute index in the wrapped array. In UTF-8 the UTF-16 length is
        // skipped, taking two bytes when the top bit of its first byte is set, and then the byte
        // length is read. Example: bytes 03 03 'a' 'b' 'c' skip one byte, read length 3 and decode
        // "abc" from one byte further on.
        if (utf8) {
            at += (buf.get(at) & 0x80) != 0 ? 2 : 1;
            int length = buf.get(at) & 0x7F;
            if ((buf.get(at) & 0x80) != 0) {
                // ++at leaves at on the second length byte, so the text still begins at at + 1.
                length = (length << 8) | (buf.get(++at) & 0xFF);
            }
            return new String(buf.array(), at + 1, length, StandardCharsets.UTF_8);
        }
        // A UTF-16 length counts 16-bit units, so 5 means 10 bytes after the two-byte length. With
        // the top bit set, the low 15 bits form the high half and the next unit the low half, and
        // at moves onto that unit. Example: 0x8001 then 0x0002 gives 65538 units.
        int length = buf.getShort(at) & 0x7FFF;
        if ((buf.getShort(at) & 0x8000) != 0) {
            length = (length << 16) | (buf.getShort(at += 2) & 0xFFFF);
        }
        return new String(buf.array(), at + 2, length * 2, StandardCharsets.UTF_16LE);
    }

    /**
     * Counts entries under META-INF/ at any depth whose names end in .rsa, .dsa or .ec, compared
     * in lower case. Example: META-INF/CERT.RSA counts and META-INF/MANIFEST.MF does not. The
     * files are only counted, never read.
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
