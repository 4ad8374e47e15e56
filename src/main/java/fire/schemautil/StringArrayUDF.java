package fire.schemautil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.api.java.UDF1;

/**
 * This UDF is used to convert Simple String having text separated by single empty space into Array of String
 */
class StringArrayUDF implements UDF1<String, List<String>> {

    private static final long serialVersionUID = 1L;

    @Override
    public List<String> call(String str) throws Exception {
        // Splits on single spaces, so "a  b" gives ["a", "", "b"]. A null value makes split throw.
        String[] array = str.split(" ");
        return new ArrayList<String>(Arrays.asList(array));
    }
};
