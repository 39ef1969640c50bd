package com.aldatix.featurephone;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Default {@link UsbDeviceProbe} backed by {@code Get-PnpDevice -PresentOnly}.
 *
 * <p>Each PnP entry contains:
 * <ul>
 *   <li>{@code InstanceId} — the unique PnP id; for USB devices this contains
 *       {@code VID_xxxx&PID_yyyy}, which is parsed with a regex so consumers read
 *       VID and PID directly.
 *   <li>{@code FriendlyName} — for serial devices, this often contains the COM port
 *       label in parentheses ({@code "(COM3)"}); it is extracted as the port label.
 *   <li>{@code Class} — the PnP class code ({@code "Ports"}, {@code "WUDFDevice"},
 *       {@code "USB"}, {@code "MEDIA"}, …).
 *   <li>{@code Status} — the PnP status string, e.g. {@code "OK"}.
 * </ul>
 *
 * <p>PowerShell is run with {@code -NonInteractive -NoProfile -ExecutionPolicy Bypass}
 * and a {@value #PROBE_TIMEOUT_SECONDS}-second timeout so a stuck COM driver or a
 * pausing PnP query cannot hang the request.
 */
@Slf4j
@Service
public class WindowsUsbDeviceProbe implements UsbDeviceProbe {

    /**
     * Case-insensitive, so "vid_2c7c&pid_0125" also matches. The hex digits keep their original
     * case.
     */
    private static final Pattern VID_PID = Pattern.compile("VID_([0-9A-Fa-f]{4})&PID_([0-9A-Fa-f]{4})", Pattern.CASE_INSENSITIVE);
    /**
     * This matches anywhere in the friendly name, and only the first occurrence is used.
     */
    private static final Pattern COM_PORT = Pattern.compile("COM(\\d+)", Pattern.CASE_INSENSITIVE);

    private static final long PROBE_TIMEOUT_SECONDS = 30;

    private final ObjectMapper mapper;

    public WindowsUsbDeviceProbe(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public List<ObservedUsbDevice> probe() throws IOException, InterruptedException {
        List<Map<String, Object>> rows = runPowerShell(pnpCommand());
        List<ObservedUsbDevice> devices = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            ObservedUsbDevice observed = toObservedDevice(row);
            if (observed != null) {
                devices.add(observed);
            }
        }
        return devices;
    }

    private String pnpCommand() {
        // The filter keeps only instance ids that start with "USB\VID_". Composite children under
        // other enumerators are not returned.
        return "Get-PnpDevice -PresentOnly | "
                + "Where-Object { $_.InstanceId -like 'USB\\VID_*' } | "
                + "Select-Object -Property InstanceId, Class, FriendlyName, Status | "
                + "ConvertTo-Json -Compress -Depth 3";
    }

    private List<Map<String, Object>> runPowerShell(String script) throws IOException, InterruptedException {
        List<String> command = List.of(
                "powershell",
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy",
                "Bypass",
                "-Command",
                script);
        // Only stdout is read. Stderr is discarded so its text never reaches the JSON parser.
        Process process = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Stdout is read while waiting, so a listing larger than the pipe buffer cannot block
        // PowerShell until the timeout.
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                in.transferTo(stdout);
            } catch (IOException ignored) {
                // Stream closed, e.g. because the process was destroyed.
            }
        });
        reader.setDaemon(true);
        reader.start();
        boolean finished;
        try {
            finished = process.waitFor(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // The child is killed so that no PowerShell process outlives the request. Rethrowing
            // keeps the interruption visible to the caller.
            process.destroyForcibly();
            throw interrupted;
        }
        if (!finished) {
            process.destroyForcibly();
            throw new IOException("Windows USB probe timed out after " + PROBE_TIMEOUT_SECONDS + " seconds");
        }
        // A non-zero exit discards whatever stdout held, and no partial device list is returned.
        if (process.exitValue() != 0) {
            throw new IOException("Windows USB probe failed with exit code " + process.exitValue());
        }
        reader.join();
        return parseDevices(stdout.toByteArray());
    }

    private List<Map<String, Object>> parseDevices(byte[] json) throws IOException {
        // When no device matches, PowerShell prints nothing, and the result is an empty list.
        if (json == null || json.length == 0) {
            return List.of();
        }
        JsonNode node = mapper.readTree(json);
        List<Map<String, Object>> rows = new ArrayList<>();
        // ConvertTo-Json emits a bare object instead of an array when only one device matches.
        if (node.isArray()) {
            rows.addAll(mapper.convertValue(node, new TypeReference<List<Map<String, Object>>>() {
            }));
        } else if (node.isObject()) {
            rows.add(mapper.convertValue(node, new TypeReference<Map<String, Object>>() {
            }));
        }
        // Output that is neither an array nor an object, such as a JSON null, yields an empty
        // list.
        return rows;
    }

    private ObservedUsbDevice toObservedDevice(Map<String, Object> row) {
        String instanceId = stringOf(row.get("InstanceId"));
        // Rows without an InstanceId are dropped and are not reported as devices.
        if (instanceId == null || instanceId.isBlank()) {
            return null;
        }
        String vid = null;
        String pid = null;
        Matcher matcher = VID_PID.matcher(instanceId);
        // Without a VID/PID token, both stay null, matching the ObservedUsbDevice contract.
        if (matcher.find()) {
            vid = matcher.group(1);
            pid = matcher.group(2);
        }
        String description = stringOf(row.get("FriendlyName"));
        String deviceClass = stringOf(row.get("Class"));
        String comPortName = null;
        // A missing friendly name is matched as an empty string, so comPort stays null.
        Matcher comMatcher = COM_PORT.matcher(description == null ? "" : description);
        if (comMatcher.find()) {
            comPortName = "COM" + comMatcher.group(1);
        }
        return new ObservedUsbDevice(
                instanceId,
                vid,
                pid,
                description,
                deviceClass,
                comPortName,
                stringOf(row.get("Status")));
    }

    private String stringOf(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
