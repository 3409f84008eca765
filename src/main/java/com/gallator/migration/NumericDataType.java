/*
 * Lists the numeric storage types, each with an id, a byte width, an SQL type name and a
 * floating-point flag, and each converting a BigDecimal to and from its HBase byte form.
 * Constants.NaN marks a missing number: the short, int, float and long encoders return null for
 * it, DOUBLE writes Double.NaN, and DECIMAL leaves it to Utils. When decoding, float and double
 * infinities and NaN become Constants.NaN, and finite values pass through Utils.round. At class
 * initialization the static block fills an id-indexed array that findById reads.
 */
package com.gallator.migration;

import java.math.BigDecimal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;

public enum NumericDataType {

    SHORT(1, Bytes.SIZEOF_SHORT, "smallint", false) {
        @Override
        public byte[] toBytes(BigDecimal value) {
            // shortValue drops any fraction and keeps only the low 16 bits, so 70000 is written as
            // 4464; INTEGER and LONG narrow the same way to their widths.
            return isNaN(value) ? null : Bytes.toBytes(value.shortValue());
        }

        @Override
        public BigDecimal fromBytes(byte[] bytes, int offset) {
            return BigDecimal.valueOf(Bytes.toShort(bytes, offset));
        }
    },

    INTEGER(2, Bytes.SIZEOF_INT, "integer", false) {
        @Override
        public byte[] toBytes(BigDecimal value) {
            return isNaN(value) ? null : Bytes.toBytes(value.intValue());
        }

        @Override
        public BigDecimal fromBytes(byte[] bytes, int offset) {
            return BigDecimal.valueOf(Bytes.toInt(bytes, offset));
        }
    },

    FLOAT(3, Bytes.SIZEOF_FLOAT, "float", true) {
        @Override
        public byte[] toBytes(BigDecimal value) {
            return isNaN(value) ? null : Bytes.toBytes(value.floatValue());
        }

        @Override
        public BigDecimal fromBytes(byte[] bytes, int offset) {
            float number = Bytes.toFloat(bytes, offset);

            // Positive and negative infinity both map to the sentinel, so the sign is lost and a
            // later read cannot tell infinity from NaN.
            if (Float.isInfinite(number)) {
                LOG.info("Convert float infinity to ATSD NaN.");
                return Constants.NaN;
            } else if (Float.isNaN(number)) {
                LOG.info("Convert float NaN to ATSD NaN.");
                return Constants.NaN;
            } else {
                return Utils.round(BigDecimal.valueOf(number));
            }
        }
    },

    LONG(4, Bytes.SIZEOF_LONG, "bigint", false) {
        @Override
        public byte[] toBytes(BigDecimal value) {
            return isNaN(value) ? null : Bytes.toBytes(value.longValue());
        }

        @Override
        public BigDecimal fromBytes(byte[] bytes, int offset) {
            return BigDecimal.valueOf(Bytes.toLong(bytes, offset));
        }
    },

    DOUBLE(5, Bytes.SIZEOF_DOUBLE, "double", true) {
        @Override
        public byte[] toBytes(BigDecimal value) {
            // Unlike the narrower types, the sentinel is stored as Double.NaN instead of null, and
            // fromBytes turns it back into Constants.NaN.
            return Bytes.toBytes(isNaN(value) ? Double.NaN : value.doubleValue());
        }

        @Override
        public BigDecimal fromBytes(byte[] bytes, int offset) {
            double number = Bytes.toDouble(bytes, offset);

            if (Double.isInfinite(number)) {
                LOG.info("Convert double infinity to ATSD NaN.");
                return Constants.NaN;
            } else if (Double.isNaN(number)) {
                LOG.info("Convert double NaN to ATSD NaN.");
                return Constants.NaN;
            } else {
                return Utils.round(BigDecimal.valueOf(number));
            }
        }
    },

    DECIMAL(6, 12, "decimal", true) {
        @Override
        public byte[] toBytes(BigDecimal value) {
            return Utils.bigDecimalToBytes(value);
        }

        @Override
        public BigDecimal fromBytes(byte[] bytes, int offset) {
            return Utils.bigDecimalFromBytes(bytes, offset);
        }
    };

    private static final Log LOG = LogFactory.getLog(NumericDataType.class);
    private final int bytesLength;
    private final int id;
    private final String sqlType;
    private final boolean floatingPoint;
    /**
     * Indexed by id - 1, so ids must run from 1 to the number of constants; it is declared before
     * the static block, which needs it to exist already.
     */
    private static NumericDataType[] idArray = new NumericDataType[NumericDataType.values().length];

    private static boolean isNaN(BigDecimal value) {
        return Constants.NaN.equals(value);
    }

    static {
        for (final NumericDataType type : NumericDataType.values()) {
            // A repeated id fails class initialization; an id outside 1..6 would fail there too,
            // with an index error.
            if (idArray[type.id - 1] != null) {
                throw new IllegalStateException("id " + type.id + " is not unique");
            }
            idArray[type.id - 1] = type;
        }
    }

    NumericDataType(final int id, final int bytesLength, final String sqlType, final boolean floatingPoint) {
        this.bytesLength = bytesLength;
        this.id = id;
        this.sqlType = sqlType;
        this.floatingPoint = floatingPoint;
    }

    public int getBytesLength() {
        return bytesLength;
    }

    public int getId() {
        return id;
    }

    public String getSqlType() {
        return sqlType;
    }

    public boolean isFloatingPoint() {
        return floatingPoint;
    }

    public abstract byte[] toBytes(BigDecimal value);

    public abstract BigDecimal fromBytes(byte[] bytes, int offset);

    /**
     * findById(5) returns DOUBLE; an id below 1 or above 6 throws ArrayIndexOutOfBoundsException.
     */
    public static NumericDataType findById(int id) {
        return idArray[id - 1];
    }
}
