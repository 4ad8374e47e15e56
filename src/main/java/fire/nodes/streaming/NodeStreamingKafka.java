/*
 * Workflow source node that turns Kafka string records into rows with key, line and offset. The
 * plain execute makes a one-off bounded read through KafkaStringConsumerNew and passes a single
 * dataframe on. The DStream execute sets up a Spark direct stream and passes a new dataframe to
 * the next nodes for each micro-batch. As a KafkaTopicChecker it always asks the workflow to wait,
 * and it checks topics with a Kafka admin client.
 */
package fire.nodes.streaming;

import fire.context.JobContext;
import fire.output.OutputText;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.kafka010.ConsumerStrategies;
import org.apache.spark.streaming.kafka010.KafkaUtils;
import org.apache.spark.streaming.kafka010.LocationStrategies;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeStreamingKafka extends NodeStreaming implements KafkaTopicChecker
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeStreamingKafka.class);
	
	public String brokers = "localhost:9092";
	public String group = "";
	/**
	 * A comma-separated list, split without trimming, so a space after a comma becomes part of a
	 * topic name.
	 */
	public String topics = "";
	/**
	 * autoOffsetReset and enableAutoCommit are read only on the DStream path; the bounded read
	 * fixes its own values.
	 */
	public String autoOffsetReset = "latest";
	public String enableAutoCommit = "true";


	/**
	 * Extra consumer settings for the DStream path, paired by index, so the values array needs at
	 * least as many entries as keys. Pairs with a null or blank key or value are skipped.
	 */
	public String[] kafkaParamsKeys = new String[0];
	public String[] kafkaParamsValues = new String[0];
	public int numThreads = 1;

	public NodeStreamingKafka(){
	}

	public NodeStreamingKafka(int nodeId, String nodeName, String brokers, String grp, String top)
	{
		super(nodeId, nodeName);
		this.brokers = brokers;
		this.group = grp;
		this.topics = top;
	}

	public NodeStreamingKafka(int nodeId, String nodeName, int batchDuration, String brokers, String grp, String top, int numTh)
	{
		super(nodeId, nodeName, batchDuration);
		this.brokers = brokers;
		this.group = grp;
		this.topics = top;
		this.numThreads = numTh;
	}
	
	@Override
	public boolean canRunSynchronous()
	{
		return true;
	}

	/**
	 * A streaming run starts only once every topic of this node is on the brokers.
	 */
	@Override
	public boolean shouldWaitForTopicCreation()
	{
		return true;
	}

	/**
	 * True only when every name in topics is listed on the cluster. Listing waits up to 10
	 * seconds; any failure, such as an unreachable broker, is logged and counts as missing, so the
	 * caller keeps waiting. An empty topics string yields one empty name, which Kafka never lists.
	 */
	@Override
	public boolean topicExists()
	{
		Properties props = new Properties();
		props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, brokers);
		try (Admin admin = Admin.create(props)) {
			return admin.listTopics(new ListTopicsOptions().timeoutMs(10000)).names().get().containsAll(Arrays.asList(topics.split(",")));
		} catch (Exception ex) {
			logger.info("Could not list the topics on " + brokers + " : " + ex.getMessage());
			return false;
		}
	}

	@Override
	public void execute(final JobContext jobContext) throws Exception 
	{
		Dataset<Row> df = createDataFrameByReadingFromKafka(jobContext, this, brokers, topics, group);
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	/**
	 * topics is passed on unsplit, and the consumer subscribes to it as one name, so this path
	 * reads a single topic and at most 100 records per call.
	 */
	public static Dataset<Row> createDataFrameByReadingFromKafka(JobContext jobContext, Node node, String brokers, String topics, String group) throws Exception
	{
		// Bounded read through KafkaStringConsumerNew, not the streaming API.
		KafkaStringConsumerNew kafkaStringConsumer = new KafkaStringConsumerNew(brokers, topics, group);
		ArrayList<KafkaRow> result = kafkaStringConsumer.consume();
		logger.info("Number of records read : "+result.size());
		
		// An empty read is not an error: the user gets a text message, and an empty dataframe with
		// the same schema still goes downstream.
		if(result.size() == 0){
			String message = "No lines read from Kafka. Please make sure Kafka is running and push events into Kafka for reading.";
			OutputText text = new OutputText(node.id, "Streaming Kafka", message);
			jobContext.workflowctx().outText(node, text);
		}
		
		// Built by hand so the columns keep the order key, line, offset, with offset as a long.
		List<StructField> fields = new ArrayList<StructField>();
		fields.add(DataTypes.createStructField("key", DataTypes.StringType, true));
		fields.add(DataTypes.createStructField("line", DataTypes.StringType, true));
		fields.add(DataTypes.createStructField("offset", DataTypes.LongType, true));
		StructType schema = DataTypes.createStructType(fields);
		
	   JavaRDD<KafkaRow> rdd = jobContext.sc().parallelize(result);
        
       JavaRDD<Row> rowRDD = rdd.map(new Function<KafkaRow, Row>()
        {
            public Row call(final KafkaRow line) throws Exception 
            {            	
                return RowFactory.create(line.getKey(),line.getLine(),line.getOffset());
            }
        });
       
       return jobContext.sqlctx().createDataFrame(rowRDD, schema);
	}

	/**
	 * Only registers the direct stream and its per-batch action; nothing is consumed until the
	 * streaming context is started.
	 */
	@Override
	public void execute(final JobContext jobContext, JavaDStream<Row> dstream, FireSchema schema) throws Exception
	{
		// Unlike the bounded read, the list is split here, so several topics can be subscribed.
		Set<String> topicsSet = new HashSet<>(Arrays.asList(topics.split(",")));
		Map<String, Object> kafkaParams = new HashMap<>();
		kafkaParams.put("bootstrap.servers", this.brokers);
		kafkaParams.put("key.deserializer", StringDeserializer.class);
		kafkaParams.put("value.deserializer", StringDeserializer.class);
		kafkaParams.put("group.id", this.group);
		kafkaParams.put("auto.offset.reset", this.autoOffsetReset);
		kafkaParams.put("enable.auto.commit", this.enableAutoCommit);
		
		// Applied after the defaults, so a user pair with a key such as group.id replaces the
		// value set above.
		if(kafkaParamsKeys != null && kafkaParamsValues != null){
			for(int i = 0; i < kafkaParamsKeys.length; i++){
				String k = kafkaParamsKeys[i];
				String v = kafkaParamsValues[i];
				
				if(k == null || v == null)
					continue;
				
				k = k.trim();
				v = v.trim();
				
				if(k.length() == 0 || v.length() == 0)
					continue;
				
				kafkaParams.put(k, v);
			}
		}
		
        // Create direct kafka stream with brokers and topics

		JavaInputDStream<ConsumerRecord<String, String>> messages = KafkaUtils.createDirectStream(
		  		jobContext.streamingctx(),
		        LocationStrategies.PreferConsistent(),
		        ConsumerStrategies.<String, String>Subscribe(topicsSet, kafkaParams)
		      );
		

		// Each ConsumerRecord is copied into a KafkaRow bean; ConsumerRecord itself is not
		// serializable.
		JavaDStream<KafkaRow> lines = messages.map(new Function<ConsumerRecord<String, String>, KafkaRow>()
        {
            public KafkaRow call(final ConsumerRecord<String, String> record) 
            {
            	KafkaRow row = new KafkaRow();
            	row.setKey(record.key());
            	row.setLine(record.value());
            	row.setOffset(record.offset());
            	
                return row;
            }
        });
		 
		final SQLContext sqlContext = jobContext.sqlctx();
		jobContext.workflowctx().out(this, "Created sqlcontext...");

		// The function runs on the driver once per batch interval, building a dataframe from that
		// batch and running the downstream nodes with it. An empty batch still produces an empty
		// dataframe.
		lines.foreachRDD(new VoidFunction<JavaRDD<KafkaRow>>() 
		{
			@Override
			public void call(JavaRDD<KafkaRow> rdd)  throws Exception
			{
				jobContext.workflowctx().out(null, "Processing RDD...");

				if(rdd == null){
					jobContext.workflowctx().out(null, "rdd is null");
					return;
				}
				
				if(sqlContext == null){
					jobContext.workflowctx().out(null, "sqlContext is null");
					return;
				}
				
				// Column names and types here come from KafkaRow's bean getters, not from the
				// hand-built schema of the bounded path.
				Dataset<Row> tempDataframe = sqlContext.createDataFrame(rdd, KafkaRow.class);
				passDataFrameToNextNodesAndExecute(jobContext, tempDataframe);
				
				jobContext.workflowctx().out(null, "Finished Processing RDD...");
			}
		});
	}

	/**
	 * Reports fixed key, line and offset columns without looking at the input schema.
	 */
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) 
	{
	    FireSchema schema = new FireSchema("key",  "string", "text");
	    schema.addColumn("line", FireSchema.Type.STRING, FireSchema.MLType.TEXT);
	    schema.addColumn("offset", FireSchema.Type.LONG, FireSchema.MLType.NUMERIC);

	    return schema;
	}
}
