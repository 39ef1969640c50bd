/*
 * Reports whether the adb executable can be located and passes device listing and per-device
 * lookups through to the detection service. Only getAdbStatus absorbs a failure: it turns the
 * resolver's IOException into a status record. listDevices and getDeviceInfo let IOException and
 * InterruptedException reach the caller unchanged.
 */
package com.aldatix.service;

import com.aldatix.dto.AndroidDeviceDto;
import com.aldatix.engine.AdbExecutableResolver;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class AndroidDeviceService {

    private final AdbExecutableResolver adbExecutableResolver;
    private final DeviceDetectionService detectionService;

    public AndroidDeviceService(AdbExecutableResolver adbExecutableResolver,
                                DeviceDetectionService detectionService) {
        this.adbExecutableResolver = adbExecutableResolver;
        this.detectionService = detectionService;
    }

    /**
     * On success the record carries available=true, status AVAILABLE, the resolved path and a null
     * message. A resolver IOException instead gives available=false, status NOT_FOUND, a null path
     * and the exception's message.
     */
    public AdbStatus getAdbStatus() {
        try {
            Path adbExecutable = adbExecutableResolver.resolve();
            return new AdbStatus(
                    true,
                    "AVAILABLE",
                    adbExecutable.toString(),
                    null
            );
        } catch (IOException ex) {
            return new AdbStatus(
                    false,
                    "NOT_FOUND",
                    null,
                    ex.getMessage()
            );
        }
    }

    public List<AndroidDeviceDto> listDevices() throws IOException, InterruptedException {
        return detectionService.scanDevices();
    }

    public AndroidDeviceDto getDeviceInfo(String deviceSerial) throws IOException, InterruptedException {
        return detectionService.describeDevice(deviceSerial);
    }

    public record AdbStatus(boolean available, String status, String executablePath, String message) {
    }
}
