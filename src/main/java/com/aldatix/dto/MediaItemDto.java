/*
 * Mutable holder of one media item's identifiers and state, with Lombok generating accessors,
 * equality, toString, a builder and both constructors.
 */
package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MediaItemDto {
  private String type;
  private String status;
  private String detail;
  private String recommendedAction;
  private String reason;
  private String imsi;
  private String imei;
  private String tmsi;
  private String serviceProviderName;
  private String mnc;
  private String mcc;
  private String iccid;
  private String msisdn;
  /**
   * Boxed, so an unset slot stays null rather than 0.
   */
  private Integer slotIndex;
}
