/*
 * Exposes the set of capability names an implementation reports.
 */
package com.aldatix.service;

import java.util.Set;

public interface ChunkatCapabilityProvider {
    Set<String> implementedCapabilities();
}
