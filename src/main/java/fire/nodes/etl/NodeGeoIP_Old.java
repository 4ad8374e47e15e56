/*
 * Adds to each row the result of a GeoIPUDF built from the data file at path, applied to ipCol.
 * execute registers that UDF as the SQL function geocountryip returning a string, exposes the
 * input frame as temp table nf, and selects every column plus the result as geoCol.
 * getOutputSchema appends geoCol as a string column to match.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataTypes;

/**
 * @category ETL
 */
public class NodeGeoIP_Old extends Node implements Serializable {
	private static final long serialVersionUID = 1L;
	public String ipCol = "ipAddress";
	public String geoCol = "geo";
	public String path = "data/GeoIP/GeoIPCity.dat";
	
	public NodeGeoIP_Old() {}
	
	public NodeGeoIP_Old(int id, String name, String ipCol) {
		super(id, name);
		this.ipCol = ipCol;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		GeoIPUDF udf = new GeoIPUDF(path);
		jobContext.session().udf().register("geocountryip", udf, DataTypes.StringType);
		dataFrame.registerTempTable("nf");
		// Column names are spliced into the SQL text unquoted, so they must be plain identifiers;
		// the defaults give SELECT *, geocountryip(ipAddress) as geo FROM nf.
		String sql = "SELECT *, geocountryip(" + ipCol + ") as " + geoCol + " FROM nf";
		Dataset<Row> results = jobContext.session().sql(sql);
		passDataFrameToNextNodesAndExecute(jobContext, results);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
       inputSchema.addColumn(geoCol, FireSchema.Type.STRING, FireSchema.MLType.TEXT);
       return inputSchema;
	}
}
