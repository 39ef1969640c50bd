/*
 * Six availability states a method can report, from available through unavailable.
 */
package com.aldatix.dto;

public enum MethodAvailability {
  AVAILABLE,
  UNKNOWN,
  REQUIRES_AUTHORIZATION,
  NOT_IMPLEMENTED,
  NOT_SUPPORTED,
  UNAVAILABLE
}
