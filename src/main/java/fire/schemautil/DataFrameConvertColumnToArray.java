/*
 * Appends to a DataFrame a column holding the space-split pieces of a string column. It does this
 * by registering StringArrayUDF under the name "audf" and calling it on inputCol.
 */
package fire.schemautil;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.functions;

public class DataFrameConvertColumnToArray {

    public static Dataset<Row> call(SparkSession session, Dataset<Row> df, String inputCol, String inputColStringArrCol) {

        StringArrayUDF udf = new StringArrayUDF();
        session.udf().register("audf", udf, new ArrayType(DataTypes.StringType, true));


        df.registerTempTable("atable");
        // All existing columns are kept in order, and the array column is added last under
        // inputColStringArrCol. A null input value reaches the UDF's split as null.
        return df.select(functions.col("*"),
                functions.callUDF("audf", df.col(inputCol)).as(inputColStringArrCol));
    }
}
