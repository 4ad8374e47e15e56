/*
 * Holder whose outDF field carries a Spark dataset result, starting as null.
 */
package fire.nodes.etl;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class ScalaResult {
    public Dataset<Row> outDF = null;
}
