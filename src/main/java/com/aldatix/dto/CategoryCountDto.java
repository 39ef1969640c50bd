/*
 * count is a primitive long, so an instance from the no-args constructor reads 0, never null.
 */
package com.aldatix.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A category and how many rows carry it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CategoryCountDto {
  private String category;
  private long count;
}
