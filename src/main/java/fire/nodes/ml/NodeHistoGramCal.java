/*
 * Computes a histogram of one column of the incoming data frame and emits it as a small
 * three-column frame. execute casts the column to double, drops nulls and buckets the values into
 * bins of equal width. It reports the ranges, counts, min and max to the workflow context, then
 * builds the output frame and passes it on. getOutputSchema describes that frame.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.DoubleFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

import scala.Tuple2;

public class NodeHistoGramCal extends Node implements Serializable {
	private static final long serialVersionUID = 1L;
	public String inputCols;
	public int bins;

	public NodeHistoGramCal() {
		super();
	}

	public NodeHistoGramCal(int id, String name) {
		super(id, name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// Values that cannot be cast to double become null and are removed by na().drop(), so they
		// are not counted.
		Dataset<Row> inputDf1 = this.dataFrame
				.select(functions.col(inputCols).cast(DataTypes.DoubleType)).na().drop();
		// histogram(bins) splits the span from the smallest to the largest value into equal-width
		// buckets, returning bins+1 edges and bins counts; values from 0 to 10 with 2 bins give
		// edges 0, 5 and 10.
		Tuple2<double[], long[]> histogram = inputDf1.toJavaRDD()
				.mapToDouble(new DoubleFunction<Row>() {
					public double call(Row row) throws Exception {
						return Double.parseDouble(String.valueOf(row.get(0)));
					}
				}).histogram(this.bins);
		double edges[] = histogram._1();
		long counts[] = histogram._2();
		List<Row> rows = new ArrayList<Row>();
		Map<String, Object> summary = new LinkedHashMap<String, Object>();
		for (int n = 0; n < counts.length; n++) {
			// Each label rounds both edges to two decimals: 1.2345 becomes 123 after Math.round,
			// then 1.23. If two bins round to the same label, the later count replaces the earlier
			// one in summary, while rows keeps both.
			String range = ((double) Math.round(edges[n] * 100) / 100) + " - "
					+ ((double) Math.round(edges[(n + 1)] * 100) / 100);
			summary.put(range, counts[n]);
			// Row indexes start at 1, not 0.
			rows.add(RowFactory.create(n + 1, range, counts[n]));
		}
		// The first and last edges are the smallest and largest values that were kept.
		Object min=edges[0];
		Object max=edges[edges.length - 1];
		jobContext.workflowctx().histGramCal(this, inputCols, min,max,
				summary);
		
		JavaRDD<Row> rowRDD = jobContext.sc().parallelize(rows);
		SQLContext sqlContext = new SQLContext(jobContext.sc());
		List<StructField> fields = new ArrayList<StructField>();
		fields.add(DataTypes.createStructField("index", DataTypes.IntegerType,
				false));
		fields.add(DataTypes.createStructField("range", DataTypes.StringType,
				false));
		fields.add(DataTypes.createStructField("count", DataTypes.LongType,
				false));
		StructType schema = DataTypes.createStructType(fields);
		Dataset<Row> outdf = sqlContext.createDataFrame(rowRDD, schema);
		outdf.show();
		outdf.printSchema();
		passDataFrameToNextNodesAndExecute(jobContext, outdf);
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
 	    // The output data frame holds only the three columns it makes.
 	    FireSchema schema = new FireSchema();
 	    schema.addColumn("index", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);
 	    schema.addColumn("range", FireSchema.Type.STRING, FireSchema.MLType.TEXT);
        schema.addColumn("count", FireSchema.Type.LONG, FireSchema.MLType.NUMERIC);
        return schema;
	}
}
