/*
 * Splits each IP address's events into numbered sessions. execute keeps only the IP and timestamp
 * columns of the incoming dataframe, groups the rows by IP, and sorts each group's timestamps. It
 * then walks them in order, raising a per-IP counter whenever two neighbours are more than 30
 * minutes apart. Each event becomes an IPSession bean, and the beans are turned back into a
 * dataframe that is passed on to the next nodes. ipColumn must name a string column and tsColumn a
 * timestamp column, since the rows are read with those casts.
 */
package fire.nodes.sessionize;

import fire.context.JobContext;
import fire.schemautil.SchemaUtil;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.Tuple2;
import scala.collection.Seq;

public class NodeSessionize extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String ipColumn = "ipcolumn";
	public String tsColumn = "ts";
	public int diffTimeInMs = 1000;
    
    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema)
    {
    	// the columns of IPSession that execute hands on
    	return new FireSchema("ip sessionId", "string int", "text numeric");
    }
    
    public NodeSessionize() {
    }

    public NodeSessionize(int nodeId, String nodeName,String ipColumn, String tsColumn) {
		super(nodeId, nodeName);
		this.ipColumn = ipColumn;
		this.tsColumn = tsColumn;
	}

	@Override
    public void execute(final JobContext jobContext) throws Exception 
    {
    	String[] columns = new String[] { ipColumn, tsColumn };
    	// Projecting to the two needed columns keeps the rows small before the shuffle that
    	// groupBy causes.
    	Seq<Column> seq = SchemaUtil.getColumnsAsSeq(this.dataFrame, columns);
		Dataset<Row> df = this.dataFrame.select(seq);

	     JavaRDD<Row> pairs = df.javaRDD();
	     
	     // Final locals give the anonymous Spark functions below the column names to read.
	     final String ipcol = ipColumn;
	     final String tscol = tsColumn;
	     
	     JavaPairRDD<String, Iterable<Row>> grouped = pairs.groupBy(new Function<Row, String>() {
			
			@Override
			public String call(Row row) throws Exception {
				return row.getAs(ipcol);
			}
		});
	     
	     // Emits one IPSession for each timestamp, so an IP with n events yields n rows.
	     JavaRDD<IPSession> rdd = grouped.flatMap(new FlatMapFunction<Tuple2<String,Iterable<Row>>, IPSession>() 
	     {
			@Override
			public Iterator<IPSession> call(Tuple2<String, Iterable<Row>> t) throws Exception {
				
				LinkedList<IPSession> sessions = new LinkedList<IPSession>();
				
				// Timestamps are gathered first because a group's rows come in no set order; only
				// after sorting are neighbour gaps meaningful.
				ArrayList<Timestamp> timestamps = new ArrayList<Timestamp>();
				
				Iterable<Row> iterable = t._2();
				
				for(Row row : iterable)
				{
					// Each timestamp must be non-null, or Collections.sort below throws a
					// NullPointerException.
					Timestamp ts = row.getAs(tscol);
					timestamps.add(ts);
				}
				
				String ip = t._1();
	            
				Collections.sort(timestamps);
				// The counter restarts at 0 for every IP, so a session is identified only by ip
				// and sessionId together.
				int sessionId = 0;
				
				// a gap of more than 30 minutes starts a new session
				for(int i = 0 ; i < timestamps.size() ; i++)
				{
					Timestamp thisLine = timestamps.get(i);
					// the first event is its own previous one
					Timestamp prevLine = timestamps.get(Math.max(i-1, 0));
					// 1800000 ms is 30 minutes; for events at 10:00, 10:20 and 11:00 the ids come
					// out 0, 0, 1.
					if ((thisLine.getTime() - prevLine.getTime()) > 1800000)
					{
						sessionId++;
					}
					
					IPSession ipSession = new IPSession();
					ipSession.ip = ip;
					ipSession.sessionId = sessionId;
					
					sessions.add(ipSession);
				}
				
				return sessions.iterator();
			}
		});
	     
	     
		// The result holds only ip and sessionId, as getOutputSchema reports.
		Dataset<Row> result = jobContext.session().createDataFrame(rdd, IPSession.class);
		 // show runs a Spark job to print the first rows, and printSchema prints the column types,
		 // both to stdout.
		 result.show();
		 result.printSchema();
		 
		 passDataFrameToNextNodesAndExecute(jobContext, result);
    }

}
