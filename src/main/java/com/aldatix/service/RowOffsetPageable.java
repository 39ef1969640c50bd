package com.aldatix.service;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * A {@link Pageable} positioned by raw row offset rather than by page number.
 *
 * <p>The offset is the authority; the page number is derived from it, and
 * navigation moves the offset by one page size.
 */
public final class RowOffsetPageable implements Pageable {

    private final long offset;
    private final int pageSize;
    private final Sort sort;

    private RowOffsetPageable(long offset, int pageSize, Sort sort) {
        // A negative offset becomes 0 and a size below 1 becomes 1, so getPageNumber never divides
        // by zero.
        this.offset = Math.max(offset, 0L);
        this.pageSize = Math.max(pageSize, 1);
        this.sort = sort == null ? Sort.unsorted() : sort;
    }

    public static RowOffsetPageable at(long offset, int pageSize) {
        return new RowOffsetPageable(offset, pageSize, Sort.unsorted());
    }

    public static RowOffsetPageable at(long offset, int pageSize, Sort sort) {
        return new RowOffsetPageable(offset, pageSize, sort);
    }

    @Override
    public int getPageNumber() {
        // This rounds down while getOffset keeps the raw value. Offset 120 with size 50 reports
        // page 2 but still reads from row 120.
        return (int) (offset / pageSize);
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    @Override
    public long getOffset() {
        return offset;
    }

    @Override
    public Sort getSort() {
        return sort;
    }

    @Override
    public Pageable next() {
        // This moves by exactly one page size from the raw offset: 120 becomes 170, not the next
        // page boundary.
        return at(offset + pageSize, pageSize, sort);
    }

    @Override
    public Pageable previousOrFirst() {
        return at(Math.max(offset - pageSize, 0L), pageSize, sort);
    }

    @Override
    public Pageable first() {
        return at(0L, pageSize, sort);
    }

    @Override
    public boolean hasPrevious() {
        return offset > 0L;
    }

    @Override
    public Pageable withPage(int pageNumber) {
        // This realigns to a boundary. A negative page number ends at offset 0 through the
        // constructor.
        return at((long) pageNumber * pageSize, pageSize, sort);
    }
}
