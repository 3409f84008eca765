package experiments;

import java.math.BigDecimal;

public class DecimalToDouble {

    /**
     * The nearest double to signif * 10^exp. The NaN pair (Long.MIN_VALUE, Integer.MAX_VALUE)
     * gives Double.NaN.
     */
    public static double signExpToDouble(long signif, int exp) {
        if (signif == Long.MIN_VALUE && exp == Integer.MAX_VALUE) {
            return Double.NaN;
        }
        return BigDecimal.valueOf(signif, -exp).doubleValue();
    }
}
