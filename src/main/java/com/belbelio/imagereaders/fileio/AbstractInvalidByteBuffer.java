/*
 * Keeps a list of byte ranges that callers have marked invalid and answers whether a queried span
 * contains any of them. It also holds the byte-order flag that the AbstractByteBuffer readers and
 * writers consult. invalidateRange appends to the list and clears the sorted flag, and
 * isInvalidRange sorts the list on its first call after a change and then scans it.
 */
package com.belbelio.imagereaders.fileio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract byte buffer that keeps track of ranges of data marked as invalid.
 */
public abstract class AbstractInvalidByteBuffer extends AbstractByteBuffer {

	/**
	 * Stays null until the first invalidateRange call. A stored end may be at most length() - 1.
	 */
	private List<Range> invalidRanges;
	private boolean sorted;
	/**
	 * Stays false until setBigEndian is called, so reads and writes default to little-endian.
	 */
	private boolean isBigEndian;

	@Override
	public void invalidateRange(long start, long end) throws IOException {
		if (start < 0) {
			throw new IOException("Invalid start position " + start);
		}
		if (end < start) {
			throw new IOException("End position " + hex(end) + " is before start position " + hex(start));
		}
		if (end >= length()) {
			throw new IOException(" End position " + hex(end) + " is beyond the end of the buffer " + hex(length()));
		}

		if (invalidRanges == null) {
			invalidRanges = new ArrayList<>();
		}
		invalidRanges.add(new Range(start, end));

		sorted = false;
	}

	@Override
	public boolean isInvalidRange(long start, long end) throws IOException {
		if (invalidRanges != null) {
			if (!sorted) {
				Collections.sort(invalidRanges);
				sorted = true;
			}
			Iterator<Range> iterator = invalidRanges.iterator();
			while (iterator.hasNext()) {
				Range range = iterator.next();
				// Only a stored range lying wholly inside start..end counts. For a query of
				// 10..20, a stored 5..15 that only overlaps does not match, and the method returns
				// false.
				if (range.start >= start && range.end <= end) {
					// this range is within the range we're are checking
					return true;
				}
			}
		}
		return false;
	}

	static class Range implements Comparable<Range> {
		final long start;
		final long end;

		Range(long start, long end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public int compareTo(Range o) {
			long diff = start - o.start;
			if (diff < 0) {
				return -1;
			} else if (diff > 0) {
				return 1;
			}
			diff = end - o.end;
			if (diff < 0) {
				return -1;
			} else if (diff > 0) {
				return 1;
			}
			return 0;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Range) {
				Range r = (Range) o;
				if (start == r.start && end == r.end) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Equal ranges have equal sums, so they hash alike, as equals requires.
			long val = start + end;
			return (int) (val & 0xffffffff ^ (val >> 32));
		}

		@Override
		public String toString() {
			return hex(start) + ".." + hex(end);
		}
	}

	@Override
	public void setBigEndian(boolean isBigEndian) {
		this.isBigEndian = isBigEndian;
	}

	@Override
	public boolean isBigEndian() {
		return isBigEndian;
	}
}
