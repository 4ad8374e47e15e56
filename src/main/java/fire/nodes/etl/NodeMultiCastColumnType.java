package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a util node, mainly used for conversion of "column data type" 
 * 
 *
 * @category ETL
 * Attrubutes: input col names:
 *             output col types:
 *             replace existing cols: [true/false]
 */

public class NodeMultiCastColumnType extends Node implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(NodeCastColumnType.class);
    public String[] inputColNames = new String[] {};
    public String[] outputColTypes = new String[] {};
    public Boolean[] replaceExistingCols = new Boolean[] {};

    public NodeMultiCastColumnType() {
    }

    public NodeMultiCastColumnType(int id, String name) {
        super(id, name);
    }

    public NodeMultiCastColumnType(int id, String name, String colNames) {
        this(id, name);
        this.inputColNames = colNames.split(" ");
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {

        String [] dfColName = dataFrame.columns();  //col names in df
        ArrayList<String> dfColName_lower = new ArrayList<>();    //lower-cased col names in df
        for(String s: dfColName){
            dfColName_lower.add(s.toLowerCase());
        }
        for(String s: inputColNames){
            if(!dfColName_lower.contains(s.toLowerCase())){
                throw new Exception("column name " + s +" does't exist");
            }
        }
        Dataset<Row> outDf= dfHelper(dataFrame);

        passDataFrameToNextNodesAndExecute(jobContext, outDf);
    }
    //casts each selected column to its output type, replacing it or adding a "-new" column
    public Dataset<Row> dfHelper(Dataset<Row> inDf) throws Exception {
        Dataset<Row> df1= inDf;

        for(int i=0; i<inputColNames.length; i++){
            FireSchema.Type fireSchemaType= FireSchema.getType(outputColTypes[i]);
            DataType dataType = FireSchema.getSparkSQLType(fireSchemaType);
            String cn= inputColNames[i];
            if (replaceExistingCols[i]) {
                df1= inDf.withColumn(cn +"-new", inDf.col(cn).cast(dataType)).drop(cn).withColumnRenamed(cn +"-new", cn);
            } else {
                df1 = inDf.withColumn(cn +"-new", inDf.col(cn).cast(dataType));
            }
            inDf= df1;
        }
        return df1;
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        for(int k=0; k<inputColNames.length; k++) {
            //replace if user has selected to replace existing columns
            FireSchema.Type fireSchemaType= FireSchema.getType(outputColTypes[k]);
            if (replaceExistingCols[k]) {
                int colIdx = inputSchema.getColIdx(inputColNames[k]);
                // addColumn makes new arrays, so the types are fetched after it
                inputSchema.getColTypes()[colIdx] = fireSchemaType;
            } else {
                //add values to the current schema matrix
                inputSchema.addColumn(inputColNames[k] + "-new", fireSchemaType, FireSchema.MLType.NUMERIC);
            }
        }
        
        return inputSchema;
    }
}
