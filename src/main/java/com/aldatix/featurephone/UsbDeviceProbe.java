package com.aldatix.featurephone;

import java.io.IOException;
import java.util.List;

/**
 * Enumerates present USB devices. The default {@link WindowsUsbDeviceProbe}
 * shells {@code Get-PnpDevice -PresentOnly} for device instance, VID, PID,
 * friendly name, PnP class and status.
 */
public interface UsbDeviceProbe {

    /**
     * Blocks until enumeration finishes. Callers must handle both I/O failure and interruption.
     */
    List<ObservedUsbDevice> probe() throws IOException, InterruptedException;
}
