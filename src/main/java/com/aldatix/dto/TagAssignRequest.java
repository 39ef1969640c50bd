/*
 * Data holder with two id lists; Lombok gives accessors, equality and both constructors but no
 * builder.
 */
package com.aldatix.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TagAssignRequest {
    private Long registrationId;
    /**
     * The lists stay null unless set.
     */
    private List<Long> recordIds;
    private String category;
    private List<Long> tagIds;
    private String note;
}
