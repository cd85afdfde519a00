/*
 * Holds an inclusive byte range parsed from "start-end". The constructor rejects any other text,
 * so the getters can rely on 0 <= start <= end.
 */
package unnamed;

/**
 * An inclusive byte range, written "start-end" as in a Glacier retrieval range.
 */
public final class ByteRange {
    private final long start;
    private final long end;

    /**
     * @throws IllegalArgumentException when the text is not "start-end" with 0 <= start <= end.
     */
    public ByteRange(String rangeInfo) {
        if (rangeInfo == null) {
            throw new IllegalArgumentException("No range given");
        }
        int dash = rangeInfo.indexOf('-');
        // A dash at index 0 is rejected too, so "-5" or "-5-10" never yields a negative start.
        if (dash <= 0) {
            throw new IllegalArgumentException("Malformed range: " + rangeInfo);
        }
        try {
            this.start = Long.parseLong(rangeInfo.substring(0, dash).trim());
            // The end is everything after the first dash, so "10--5" parses an end of -5, which
            // the check below rejects.
            this.end = Long.parseLong(rangeInfo.substring(dash + 1).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Malformed range: " + rangeInfo);
        }
        if (start < 0 || end < start) {
            throw new IllegalArgumentException("Malformed range: " + rangeInfo);
        }
    }

    public long getStart() {
        return start;
    }

    public long length() {
        // Both ends count: "0-99" gives 100 bytes.
        return end - start + 1;
    }

    public long getLength() {
        return length();
    }

    public String toRangeString() {
        return start + "-" + end;
    }
}
