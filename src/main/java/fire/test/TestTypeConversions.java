/*
 * Local Spark check of decimal handling. Two numeric strings become Spark Decimal values in rows
 * under a one-field schema "dec" of type DECIMAL(24,2), which are built into a DataFrame and
 * shown. printLargeDecimal separately parses a 20-digit string into a Decimal and prints it, and
 * main does not call it.
 */
package fire.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Decimal;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class TestTypeConversions {

	public static void printLargeDecimal(String[] args) {
		String str = "23356865434568764323";
		Decimal decimal = Decimal.apply(str);
		System.out.println(decimal.toString());
	}

	public static void main(String[] args) {
		SparkSession spark = SparkSession
				.builder()
				.appName("JavaLogQuery")
				.master("local")
				.getOrCreate();

		JavaSparkContext jsc = new JavaSparkContext(spark.sparkContext());

		List<String> data = Arrays.asList("1234565898788987", "345678924565343536");
		JavaRDD<String> rdd = jsc.parallelize(data);


		String schemaString = "dec";

		// Generate the schema based on the string of schema
		List<StructField> fields = new ArrayList<>();

		// schemaString holds a single name, so the schema gets exactly one nullable field.
		for (String fieldName: schemaString.split(" ")) {

			// DECIMAL(24,2) allows 24 digits with 2 after the point, so up to 22 integer digits.
			// The 16- and 18-digit inputs both fit.
			StructField field = DataTypes.createStructField(fieldName, new DecimalType(24,2), true);
			fields.add(field);
		}

		StructType schema = DataTypes.createStructType(fields);

		// Convert records of the RDD to Rows
		JavaRDD<Row> rowRDD = rdd.map(
				 value -> RowFactory.create(Decimal.apply(value)
		));

		// Apply the schema to the RDD
		Dataset<Row> df = spark.createDataFrame(rowRDD, schema);

		// show prints the first rows, here both values, under the column dec.
		df.show();
	}

}
