/*
 * Encodes a millisecond offset into a fixed number of unsigned big-endian bytes and back:
 * MILLISECONDS keeps milliseconds in 3 bytes, SECONDS keeps whole seconds in 2 bytes and drops the
 * sub-second part. Overflow is not checked, so larger offsets keep only their low bytes.
 */
package com.gallator.migration;

public enum TimePrecision {
    MILLISECONDS {
        @Override
        public int offsetBytesLength() {
            return 3;
        }

        @Override
        public byte[] toBytes(long offsetMillis) {
            return Utils.longToBytes(offsetMillis, offsetBytesLength(), false);
        }

        @Override
        public long fromBytesMillis(byte[] bytes, int position) {
            return Utils.bytesToLong(bytes, position, offsetBytesLength());
        }
    },
    SECONDS {
        @Override
        public int offsetBytesLength() {
            return 2;
        }

        @Override
        public byte[] toBytes(long offsetMillis) {
            // Example: 3500 ms is stored as 3 and reads back as 3000 ms.
            return Utils.longToBytes(offsetMillis / 1000L, offsetBytesLength(), false);
        }

        @Override
        public long fromBytesMillis(byte[] bytes, int position) {
            return Utils.bytesToLong(bytes, position, offsetBytesLength()) * 1000L;
        }
    };

    public abstract int offsetBytesLength();

    public abstract byte[] toBytes(long offsetMillis);

    public abstract long fromBytesMillis(byte[] bytes, int position);
}
