/*
 * Holds a parser's id, version and description; unlike MediaItemDto, Lombok gives it no builder.
 */
package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ParserInfoDto {
  private String parserId;
  private String version;
  private String description;
}
