package fire.util.parse;

import java.util.Arrays;

/**
 * Parses a list of doubles separated by commas or white space, such as a parameter grid.
 */
public class ParseDouble {

    /**
     * Returns the doubles of the list; null or blank gives an empty array.
     */
    public static double[] toDoubleArray(String str) {
        if (str == null || str.trim().isEmpty()) {
            return new double[0];
        }
        return Arrays.stream(str.trim().split("[,\\s]+")).mapToDouble(Double::parseDouble).toArray();
    }
}
