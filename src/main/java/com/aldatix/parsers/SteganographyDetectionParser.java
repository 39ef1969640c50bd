package com.aldatix.parsers;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.springframework.stereotype.Component;

/**
 * Detects potential steganography in image files.
 * Scans for LSB anomalies, appended data, and common steganography tool signatures.
 */
@Component
public class SteganographyDetectionParser implements ArtifactParser {

    private static final int MAX_IMAGE_SIZE = 100 * 1024 * 1024; // 100MB limit

    @Override
    public String parserId() { return "steg-detect"; }

    @Override
    public String version() { return "1.0.0"; }

    @Override
    public String description() {
        return "Scans image files for steganography indicators: LSB anomalies, appended data, tool signatures, size anomalies.";
    }

    @Override
    public ParseResult parse(ParseContext context) {
        List<ParsedArtifact> records = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        int attempted = 0;
        int succeeded = 0;
        int failed = 0;

        for (DiscoveredFileInfo file : context.files()) {
            if (!"IMAGES".equals(file.magicType())) continue;
            String rel = file.relPath();
            if (rel == null) continue;
            attempted++;
            
            try {
                records.add(checkSteganography(file));
                succeeded++;
            } catch (Exception e) {
                failed++;
                String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                if (reason.length() > 300) reason = reason.substring(0, 300);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("path", file.relPath());
                data.put("status", "error");
                data.put("reason", reason);
                records.add(new ParsedArtifact("steg-detect", data, file.fileId(), "scan", ""));
                warnings.add(file.relPath() + ": scan error (" + reason + ")");
            }
        }

        if (attempted == 0) {
            warnings.add("No image files in this evidence; nothing emitted.");
        }
        return new ParseResult(List.copyOf(records), List.copyOf(warnings), attempted, succeeded, failed);
    }

    private ParsedArtifact checkSteganography(DiscoveredFileInfo file) throws Exception {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("path", file.relPath());
        
        List<String> indicators = new ArrayList<>();
        Path abs = file.absPath();
        long fileSize = Files.size(abs);
        
        // Check 1: Appended data (data after image end marker)
        String appendedData = checkAppendedData(abs);
        if (appendedData != null) {
            indicators.add("APPENDED_DATA: " + appendedData.length() + " bytes after image end marker");
            data.put("appendedDataLength", appendedData.length());
            data.put("appendedDataPreview", appendedData.substring(0, Math.min(200, appendedData.length())));
        }
        
        // Check 2: Steganography tool signatures
        String toolSig = checkToolSignatures(abs);
        if (toolSig != null) {
            indicators.add("TOOL_SIGNATURE: " + toolSig);
            data.put("toolSignature", toolSig);
        }
        
        // Check 3: Size anomaly (unusually large file)
        String sizeAnomaly = checkSizeAnomaly(abs);
        if (sizeAnomaly != null) {
            indicators.add("SIZE_ANOMALY: " + sizeAnomaly);
            data.put("sizeAnomaly", sizeAnomaly);
        }
        
        // Check 4: LSB anomaly (statistical analysis)
        String lsbAnomaly = checkLsbAnomaly(abs);
        if (lsbAnomaly != null) {
            indicators.add("LSB_ANOMALY: " + lsbAnomaly);
            data.put("lsbAnomaly", lsbAnomaly);
        }
        
        // Check 5: Embedded archive, executable or script inside the image
        String embedded = checkEmbeddedFiles(abs);
        if (embedded != null) {
            indicators.add("EMBEDDED_FILE: " + embedded);
            data.put("embeddedFile", embedded);
        }
        
        // Check 6: EXIF anomaly (suspicious metadata)
        String exifAnomaly = checkExifAnomaly(abs);
        if (exifAnomaly != null) {
            indicators.add("EXIF_ANOMALY: " + exifAnomaly);
            data.put("exifAnomaly", exifAnomaly);
        }
        
        data.put("indicators", indicators);
        data.put("indicatorCount", indicators.size());
        data.put("fileSize", fileSize);
        data.put("status", indicators.isEmpty() ? "clean" : "suspicious");
        
        String confidence = indicators.isEmpty() ? "MEDIUM" : "HIGH";
        
        return new ParsedArtifact("steg-detect", data, file.fileId(), "scan", confidence);
    }

    private String checkAppendedData(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            // PNG end marker: IEND chunk
            // JPEG end marker: FF D9
            
            byte[] buffer = new byte[8192];
            int read;
            boolean foundEndMarker = false;
            int endMarkerPos = -1;
            int totalRead = 0;
            int jpegDepth = 0;
            // The last eight bytes seen, newest lowest, carried across reads
            long recent = 0;
            
            while ((read = in.read(buffer)) != -1) {
                // Check for JPEG end marker (FF D9), only in a file that starts with a JPEG start
                // marker (FF D8). An embedded thumbnail nests its own start and end markers, so the
                // image ends at the end marker that closes the one at offset 0. The scan stops at
                // the first end found. Each marker is matched at its second byte, whose first byte
                // may be the last one of the previous read.
                for (int i = 0; i < read && !foundEndMarker; i++) {
                    byte before = (byte) recent;
                    if (before == (byte) 0xFF && buffer[i] == (byte) 0xD8 && (jpegDepth > 0 || totalRead + i == 1)) {
                        jpegDepth++;
                    }
                    if (jpegDepth > 0 && before == (byte) 0xFF && buffer[i] == (byte) 0xD9 && --jpegDepth == 0) {
                        foundEndMarker = true;
                        endMarkerPos = totalRead + i + 1;
                    }
                    // Check for PNG IEND chunk followed by its CRC (AE 42 60 82), matched at the CRC's
                    // last byte through the eight bytes last seen, which may span two reads
                    recent = (recent << 8) | (buffer[i] & 0xFF);
                    if (recent == 0x49454E44AE426082L) {
                        foundEndMarker = true;
                        endMarkerPos = totalRead + i + 1;
                    }
                }
                totalRead += read;
                if (foundEndMarker && totalRead > endMarkerPos) {
                    // Check if there's data after the end marker
                    long remaining = Files.size(file) - endMarkerPos;
                    if (remaining > 0) {
                        // Bytes after the marker already in the buffer, then the rest of the stream
                        int buffered = totalRead - endMarkerPos;
                        byte[] rest = in.readAllBytes();
                        byte[] appended = new byte[buffered + rest.length];
                        System.arraycopy(buffer, read - buffered, appended, 0, buffered);
                        System.arraycopy(rest, 0, appended, buffered, rest.length);
                        return new String(appended, StandardCharsets.ISO_8859_1);
                    }
                    break;
                }
            }
        }
        return null;
    }

    private String checkToolSignatures(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] header = in.readNBytes(4096);
            String headerStr = new String(header, StandardCharsets.ISO_8859_1);
            
            // Common steganography tool signatures
            if (headerStr.contains("steghide") || headerStr.contains("StegHide")) {
                return "steghide";
            }
            if (headerStr.contains("outguess") || headerStr.contains("OutGuess")) {
                return "outguess";
            }
            if (headerStr.contains("jphide") || headerStr.contains("")) {
                return "";
            }
            if (headerStr.contains("stegdetect")) {
                return "stegdetect";
            }
            if (headerStr.contains("openstego") || headerStr.contains("OpenStego")) {
                return "openstego";
            }
            if (headerStr.contains("steganos") || headerStr.contains("Steganos")) {
                return "steganos";
            }
            if (headerStr.contains("invisible") || headerStr.contains("Invisible")) {
                return "invisible secrets";
            }
            
            return null;
        }
    }

    private String checkSizeAnomaly(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] header = in.readNBytes(100);
            String headerStr = new String(header, StandardCharsets.ISO_8859_1);
            
            if (headerStr.startsWith("")) {
                long size = Files.size(file);
                // Very large JPEG file
                if (size > 50 * 1024 * 1024) { // > 50MB
                    return "Large JPEG file (" + size + " bytes) - review dimensions vs size";
                }
            }
            
            if (headerStr.startsWith("")) {
                long size = Files.size(file);
                if (size > 50 * 1024 * 1024) {
                    return "Large PNG file (" + size + " bytes) - review dimensions vs size";
                }
            }
            
            return null;
        }
    }

    private String checkLsbAnomaly(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            // The ratio is taken over decoded pixel samples, as compressed file bytes say nothing of
            // the pixels' low bits. An image ImageIO cannot decode (WebP, HEIC, a damaged file) is
            // not judged.
            BufferedImage image;
            try {
                image = ImageIO.read(in);
            } catch (IOException e) {
                return null;
            }
            if (image == null) return null;
            // Analyse the first rows, up to about 1M samples
            Raster raster = image.getRaster();
            // Samples under 8 bits (bilevel or small palettes) carry no low bit to hide data in.
            if (raster.getSampleModel().getSampleSize(0) < 8) return null;
            int bands = raster.getNumBands();
            // Only colour samples count: an alpha band, 255 throughout an opaque image, is left out.
            int colourBands = Math.min(bands, image.getColorModel().getNumColorComponents());
            int rows = Math.max(1, Math.min(raster.getHeight(), 1024 * 1024 / (raster.getWidth() * bands)));
            int[] sample = raster.getPixels(0, 0, raster.getWidth(), rows, (int[]) null);
            if (sample.length < 1000) return null;
            
            // Check LSB distribution (should be ~50% for natural images)
            int lsbOnes = 0;
            int counted = 0;
            for (int i = 0; i < sample.length; i++) {
                if (i % bands < colourBands) {
                    lsbOnes += (sample[i] & 0x01);
                    counted++;
                }
            }
            double lsbRatio = (double) lsbOnes / counted;
            
            // Natural images have LSB ratio close to 0.5
            // Stego images often deviate
            if (lsbRatio > 0.55 || lsbRatio < 0.45) {
                return String.format("LSB ratio: %.3f (expected ~0.5)", lsbRatio);
            }
            
            return null;
        }
    }

    private String checkEmbeddedFiles(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] content = in.readAllBytes();
            String contentStr = new String(content, StandardCharsets.ISO_8859_1);
            
            if (contentStr.contains("")) {
                return "ZIP archive embedded";
            }
            
            if (contentStr.contains("")) {
                return "RAR archive embedded";
            }
            
            if (contentStr.contains("") && contentStr.indexOf("") > 100) {
                return "PE executable embedded";
            }
            
            // Script signatures
            if (contentStr.contains("#!/bin/") || contentStr.contains("")) {
                return "Script embedded";
            }
            
            return null;
        }
    }

    private String checkExifAnomaly(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] content = in.readAllBytes();
            String contentStr = new String(content, StandardCharsets.ISO_8859_1);
            
            // Check for suspicious EXIF software
            if (contentStr.contains("Exif") && contentStr.contains("Software=")) {
                if (contentStr.contains("Photoshop") || contentStr.contains("GIMP") || 
                    contentStr.contains("steghide") || contentStr.contains("steg")) {
                    return "Suspicious software in EXIF";
                }
            }
            
            return null;
        }
    }
}
