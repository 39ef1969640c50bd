/*
 * Checks how ProviderDumpReader turns `content query` text into numbered rows of key=value fields,
 * how it tells such text from other adb output, and how it recognises capture dump paths. Each
 * case passes literal text straight to the static methods and compares the records and warnings
 * returned.
 */
package com.aldatix;

import com.aldatix.parsers.ProviderDumpReader;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** The `content query` dump rules the provider-dump parsers rest on. */
class InvestigationProviderDumpReaderTest {

    @Test
    void rowsWithMultiLineValuesCommasAndRepeatedKeys() {
        // The first row runs over a CRLF line break, which is kept as a plain newline inside body.
        // A comma not followed by a key and '=' stays in the value. Because body was already seen
        // in the row, ", body=twice" does not start a field and is folded into date's value.
        String dump = "Row: 0 _id=1, body=Hi, see you\r\nat 5, key=x, date=17, body=twice\n"
                + "Row: 1 _id=2, body=, date=NULL\n\n";
        ProviderDumpReader.DumpParseResult r = ProviderDumpReader.parse("sms.txt", dump);
        assertThat(r.records()).hasSize(2);
        assertThat(r.records().get(0).rowNumber()).isZero();
        assertThat(r.records().get(0).fields()).containsExactly(Map.entry("_id", "1"),
                Map.entry("body", "Hi, see you\nat 5"), Map.entry("key", "x"), Map.entry("date", "17, body=twice"));
        // An empty value stays the empty string, and NULL is kept as literal text. The trailing
        // blank line produces no warning.
        assertThat(r.records().get(1).fields()).containsEntry("body", "").containsEntry("date", "NULL");
        assertThat(r.warnings()).isEmpty();
    }

    @Test
    void emptyResultAndStrayLines() {
        // "No result found." counts as dump content with zero rows. Output whose first line is an
        // Error line is rejected even though a Row line follows it.
        assertThat(ProviderDumpReader.isDumpContent("\nNo result found.\n")).isTrue();
        assertThat(ProviderDumpReader.parse("a.txt", "No result found.\n").records()).isEmpty();
        assertThat(ProviderDumpReader.isDumpContent("Error: unknown URI\nRow: 0 a=1")).isFalse();
        // A line before the first Row header is skipped and reported with its 1-based line number.
        // The record keeps the number written in its header (3), not its position.
        ProviderDumpReader.DumpParseResult r = ProviderDumpReader.parse("a.txt", "garbage\nRow: 3 a=1");
        assertThat(r.records()).extracting(ProviderDumpReader.DumpRecord::rowNumber).containsExactly(3);
        assertThat(r.warnings()).containsExactly("a.txt: line 1 is outside any row; ignored.");
    }

    @Test
    void captureDumpPaths() {
        // The arguments are the path, the capture folder, then one or more accepted file names. A
        // path inside an archive after "!/" still matches, but "my_captures" does not, so
        // _captures must be a whole path segment.
        assertThat(ProviderDumpReader.isCaptureDumpPath("_captures/contacts/data.txt", "contacts", "contacts.txt", "data.txt")).isTrue();
        assertThat(ProviderDumpReader.isCaptureDumpPath("backup.zip!/_captures/sms/sms.txt", "sms", "sms.txt")).isTrue();
        assertThat(ProviderDumpReader.isCaptureDumpPath("my_captures/sms/sms.txt", "sms", "sms.txt")).isFalse();
    }
}
