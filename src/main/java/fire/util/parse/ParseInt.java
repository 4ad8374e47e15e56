package fire.util.parse;

import java.util.Arrays;

/**
 * Parses a list of integers separated by commas or white space, such as a parameter grid.
 */
public class ParseInt {

    /**
     * Returns the integers of the list; null or blank gives an empty array.
     */
    public static int[] toIntArray(String str) {
        if (str == null || str.trim().isEmpty()) {
            return new int[0];
        }
        return Arrays.stream(str.trim().split("[,\\s]+")).mapToInt(Integer::parseInt).toArray();
    }
}
