/*
 * Turns contact CSV files into one record per data row. parse keeps only .csv files typed
 * TEXT_LOGS, reads each whole as UTF-8, removes a leading BOM and hands the text to readCsv.
 * readCsv splits it with tokenize and takes the first row as the header. It finds the name and
 * number columns by label text, then emits each non-blank row with its name, its non-blank numbers
 * and every header cell. The records list is shared across all files, so MAX_ROWS limits the total
 * from one parse call, not each file.
 */
package com.aldatix.parsers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Feature-phone contact backups: a name column plus number columns
 * (e.g. Mobile Number, Phone Number, Tel-Mobile), emitted per row exactly
 * as the columns carry them. The name column is the first header
 * containing "name". Numbers are never reformatted.
 *
 * <p>The CSV reader is quote-aware and RFC-4180-shaped: double-quoted
 * fields with embedded delimiters or newlines and doubled quotes are joined
 * into one cell.
 */
@Component
public class FeaturePhoneContactCsvParser implements ArtifactParser {

    /** Hard ceiling on emitted contact rows; overflow is flagged. */
    static final int MAX_ROWS = 10000;

    @Override
    public String parserId() {
        return "feature-phone-contact-csv";
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    @Override
    public String description() {
        return "Reads feature-phone contact CSV backups: name and numbers per row, exactly as the columns carry them.";
    }

    @Override
    public ParseResult parse(ParseContext context) {
        List<ParsedArtifact> records = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        int attempted = 0;
        int succeeded = 0;
        int failed = 0;

        for (DiscoveredFileInfo file : context.files()) {
            if (!isOwnedCsv(file)) {
                continue;
            }
            attempted++;
            try {
                // Read as UTF-8; no transcoding.
                String content = Files.readString(file.absPath(), StandardCharsets.UTF_8);
                // succeeded counts once readCsv returns, even if it emitted nothing for an empty
                // file or an unrecognized header. Bytes that are not valid UTF-8 make readString
                // throw first and land in the catch.
                readCsv(file, stripBom(content), records, warnings);
                succeeded++;
            } catch (Exception e) {
                failed++;
                String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                if (reason.length() > 300) {
                    reason = reason.substring(0, 300);
                }
                // A failed file adds only this warning, no record.
                warnings.add(file.relPath() + ": unreadable (" + reason + ")");
            }
        }

        if (attempted == 0) {
            warnings.add("No CSV contact backups in this evidence; nothing emitted.");
        }
        return new ParseResult(List.copyOf(records), List.copyOf(warnings),
                attempted, succeeded, failed);
    }

    /** A .csv file classified as TEXT_LOGS. */
    private boolean isOwnedCsv(DiscoveredFileInfo file) {
        // The type must equal TEXT_LOGS exactly, while the .csv suffix is matched
        // case-insensitively, so "Contacts.CSV" qualifies.
        if (!"TEXT_LOGS".equals(file.magicType()) || file.relPath() == null) {
            return false;
        }
        String rel = file.relPath().replace('\\', '/').toLowerCase(Locale.ROOT);
        return rel.endsWith(".csv");
    }

    /** The BOM (EF BB BF) decodes to U+FEFF at the head of the first
     *  header; it is removed before parsing so it does not ride into the data. */
    private String stripBom(String content) {
        // Only one leading U+FEFF is removed; left in place, it would become part of the first
        // header label and so a key in every row's fields.
        if (content != null && !content.isEmpty() && content.charAt(0) == '\ufeff') {
            return content.substring(1);
        }
        return content;
    }

    private void readCsv(DiscoveredFileInfo file, String content,
                         List<ParsedArtifact> records, List<String> warnings) {
        final String relPath = file.relPath();
        if (content == null || content.isBlank()) {
            warnings.add(relPath + ": empty CSV; no records.");
            return;
        }
        List<List<String>> rows = tokenize(relPath, content, warnings);
        if (rows.isEmpty()) {
            warnings.add(relPath + ": no rows; nothing emitted.");
            return;
        }
        // For example, header "Name,Mobile Number,Home Phone" gives nameCol 0 and numberCols [1,
        // 2]. A blank first line yields header [""], which is rejected below.
        List<String> header = rows.get(0);
        int nameCol = firstNameColumn(header);
        List<Integer> numberCols = numberColumns(header);
        if (nameCol < 0 || numberCols.isEmpty()) {
            warnings.add(relPath + ": unrecognized header; expected a name "
                    + "column and at least one number column; nothing emitted.");
            return;
        }
        int blankRows = 0;
        List<String> numberLabels = new ArrayList<>();
        for (int col : numberCols) {
            numberLabels.add(header.get(col).trim());
        }
        for (int rowIdx = 1; rowIdx < rows.size(); rowIdx++) {
            List<String> row = rows.get(rowIdx);
            // Rows of only empty or whitespace cells, including the [""] that a blank line
            // produces, are counted and reported once at the end instead of emitted.
            if (allBlank(row)) {
                blankRows++;
                continue;
            }
            // Checked against the shared list, so rows from earlier files use up the cap; the
            // warning is added once and the loop stops.
            if (records.size() >= MAX_ROWS) {
                warnings.add(relPath + ": truncated at " + MAX_ROWS
                        + " contact rows; the remaining rows were not emitted.");
                break;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("format", "feature-phone-contact-csv");
            data.put("path", relPath);
            // Rows shorter than the header give "" for missing cells, and blank number cells are
            // left out of numbers.
            data.put("name", nameCol < row.size() ? row.get(nameCol).trim() : "");
            List<String> numbers = new ArrayList<>();
            for (int col : numberCols) {
                if (col < row.size() && !row.get(col).isBlank()) {
                    numbers.add(row.get(col).trim());
                }
            }
            data.put("numbers", numbers);
            // Every header column, as carried; missing cells become "".
            LinkedHashMap<String, String> fields = new LinkedHashMap<>();
            // Duplicate header labels collapse to one key, with the later column's value replacing
            // the earlier one; cells past the header's width are not included.
            for (int col = 0; col < header.size(); col++) {
                String label = header.get(col).trim();
                fields.put(label, col < row.size() ? row.get(col).trim() : "");
            }
            data.put("fields", fields);
            data.put("numberColumns", String.join(", ", numberLabels));
            // The location counts tokenized rows with the header as row 1, so a quoted cell
            // spanning lines makes it differ from the physical line number.
            records.add(new ParsedArtifact("feature-phone-contacts", data, file.fileId(),
                    "csv row " + (rowIdx + 1), "MEDIUM"));
        }
        if (blankRows > 0) {
            warnings.add(relPath + ": " + blankRows + " fully blank row(s) skipped.");
        }
    }

    /** RFC-4180-shaped tokenizer: quoted fields may contain the
     *  delimiter, CR, LF, and doubled quotes. Delimiter is the most
     *  frequent of , ; tab in the first line (counted including any
     *  quoted text). */
    List<List<String>> tokenize(String relPath, String content, List<String> warnings) {
        // A quote outside quotes opens quoting even mid-cell and is not stored, so a"b,c"d becomes
        // the single cell "ab,cd"; only a doubled quote inside quotes is kept as a character.
        char delimiter = detectDelimiter(content);
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean inQuotes = false;
        boolean anyCharSinceRowStart = false;
        boolean sawQuote = false;
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    if (i + 1 < content.length() && content.charAt(i + 1) == '"') {
                        // Doubled quote inside a quoted field is one
                        // literal quote — the carried value, verbatim.
                        cell.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    cell.append(c);
                }
                continue;
            }
            if (c == '"') {
                inQuotes = true;
                sawQuote = true;
                anyCharSinceRowStart = true;
            } else if (c == delimiter) {
                row.add(cell.toString());
                cell.setLength(0);
                anyCharSinceRowStart = true;
            } else if (c == '\r' || c == '\n') {
                // CRLF counts as one break and a lone CR also ends a row. Each break closes the
                // current cell and row, so an empty line becomes the row [""].
                if (c == '\r' && i + 1 < content.length() && content.charAt(i + 1) == '\n') {
                    i++;
                }
                row.add(cell.toString());
                cell.setLength(0);
                rows.add(row);
                row = new ArrayList<>();
                anyCharSinceRowStart = false;
                sawQuote = false;
            } else {
                cell.append(c);
                anyCharSinceRowStart = true;
            }
        }
        // With a quote still open, everything after it, line breaks and delimiters included, has
        // gone into the last cell.
        if (inQuotes) {
            warnings.add(relPath + ": unclosed quoted field at end of file; "
                    + "the row is carried as it stands.");
        }
        // An unterminated final row is still a row.
        if (anyCharSinceRowStart || cell.length() > 0) {
            row.add(cell.toString());
            // A last line without a trailing break is kept unless it is one blank cell with no
            // quote. So "  " is dropped, while a quoted empty pair or ",," is kept. Content ending
            // in a line break adds no extra row.
            if (row.size() > 1 || sawQuote || !row.get(0).isBlank()) {
                rows.add(row);
            }
        }
        return rows;
    }

    char detectDelimiter(String content) {
        // Only the first line, split on LF or CRLF, is counted, so with lone CR breaks the whole
        // text is counted. Ties go to comma, then semicolon: "Name;Tel;Mobile" has 0 commas and 2
        // semicolons, giving ';'. With none of the three present, comma is used.
        String first = content.split("\r?\n", 2)[0];
        int comma = count(first, ',');
        int semicolon = count(first, ';');
        int tab = count(first, '\t');
        if (comma >= semicolon && comma >= tab && comma > 0) {
            return ',';
        }
        if (semicolon >= tab && semicolon > 0) {
            return ';';
        }
        if (tab > 0) {
            return '\t';
        }
        return ',';
    }

    private int count(String text, char c) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }

    /** The name column: the first header containing "name". */
    int firstNameColumn(List<String> header) {
        for (int col = 0; col < header.size(); col++) {
            // Labels are lowercased and underscores become spaces before the substring test, so
            // "FIRST_NAME" and "Contact Name" both match; the first match wins.
            String label = header.get(col).toLowerCase(Locale.ROOT).replace('_', ' ').trim();
            if (label.contains("name")) {
                return col;
            }
        }
        return -1;
    }

    /** Number columns: headers mentioning number, phone, tel or mobile —
     *  e.g. "Mobile Number", "Phone Number", "Tel-Mobile". */
    List<Integer> numberColumns(List<String> header) {
        List<Integer> out = new ArrayList<>();
        for (int col = 0; col < header.size(); col++) {
            // Any substring counts, so "Tel-Mobile" and "phone_number" qualify, and every matching
            // column is returned in header order.
            String label = header.get(col).toLowerCase(Locale.ROOT).replace('_', ' ').trim();
            if (label.contains("number") || label.contains("phone")
                    || label.contains("tel") || label.contains("mobile")) {
                out.add(col);
            }
        }
        return out;
    }

    private boolean allBlank(List<String> row) {
        for (String cell : row) {
            if (cell != null && !cell.isBlank()) {
                return false;
            }
        }
        return true;
    }
}
