/*
 * Converts workflows, single nodes and output objects to and from indented JSON with Jackson. Each
 * mapper built here writes class names for non-final types, restricted by TYPES to classes under
 * the fire. and java.util. packages and to arrays, so node subclasses held in a List<Node> come
 * back as the same class. Reading a workflow tolerates unknown fields and adds Scala support,
 * while reading a node relaxes the parser instead. main demonstrates this by building a
 * CSV-to-split workflow, round-tripping a node and the workflow through JSON, and executing the
 * result on Spark.
 */
package fire.workflowengine;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.fasterxml.jackson.module.scala.DefaultScalaModule;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.nodes.dataset.NodeDatasetStructured;
import fire.nodes.ml.NodeSplit;
import fire.output.Output;
import fire.output.OutputGraph;
import fire.spark.CreateSparkContext;

import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Serializer {
	
	private static final Logger logger = LoggerFactory.getLogger(Serializer.class);

	/** The classes that a workflow's JSON may name: the engine's own and the JDK's collections. */
	private static final PolymorphicTypeValidator TYPES = BasicPolymorphicTypeValidator.builder()
			.allowIfSubType("fire.").allowIfSubType("java.util.").allowIfSubTypeIsArray().build();
	
	public static String tojson(Output output) throws Exception {		
		ObjectMapper mapper = createObjectMapper();
		mapper.activateDefaultTyping(TYPES, ObjectMapper.DefaultTyping.NON_FINAL);
		return mapper.writeValueAsString(output);
    }
	
	public static ObjectMapper createObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		// NON_FINAL puts a type id on every value whose declared type is not final, and on
		// reading, a type id naming a class outside TYPES is rejected.
		mapper.activateDefaultTyping(TYPES, ObjectMapper.DefaultTyping.NON_FINAL);
		return mapper;
	}
	
	public static String tojson(Workflow wf) throws Exception {
        ObjectMapper mapper = createObjectMapper();
        return mapper.writeValueAsString(wf);
    }
	
	public static Workflow fromjson(String json) throws Exception {
		ObjectMapper mapper = createObjectMapper();
		// Fields in the JSON with no matching Java property are skipped instead of failing the
		// whole read.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Stops Jackson from filling a collection through its getter, so properties need a field
		// or setter to be populated.
		mapper.configure(MapperFeature.USE_GETTERS_AS_SETTERS, false);
		// Only workflow reading registers the Scala module, which lets properties of Scala types
		// be read.
		mapper.registerModule(new DefaultScalaModule());
        return mapper.readValue(json, Workflow.class);
    }
	
	public static String nodetojson(Node node) throws Exception {
		ObjectMapper mapper = createObjectMapper();
		mapper.activateDefaultTyping(TYPES, ObjectMapper.DefaultTyping.NON_FINAL);
		return mapper.writeValueAsString(node);
    }
	
	public static Node nodefromjson(String json) throws Exception {
		ObjectMapper mapper = createObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Accepts raw control characters, such as literal newlines, inside JSON strings.
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
		// Accepts a backslash before any character, not just the standard JSON escapes.
		mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
		return mapper.readValue(json, Node.class);
    }

	public static void main(final String[] args) {
		try {
			OutputGraph output = new OutputGraph();			
			String outputJson = Serializer.tojson(output);
			logger.info(outputJson);
			
			SparkSession spark = CreateSparkContext.createSession(args);
			WorkflowContext workflowContext = new ConsoleWorkflowContext();
			JobContext jobContext = new JobContextImpl(spark, workflowContext);
			
			Workflow wf = createWorkflow(jobContext);
			String json = wf.tojson();
			logger.info("\n" + json + "\n");
			
			// Reads back the JSON just written, and the second log shows whether the round trip
			// preserved the workflow.
			Workflow newwf = Workflow.fromjson(json);			
			json = newwf.tojson();
			logger.info("\n" + json + "\n");
			
			newwf.execute(jobContext);								
			
			spark.stop();
			
		} catch (Exception ex) {
			// Every failure is logged here and not rethrown, so main returns normally even after
			// an error.
			logger.error(ex.getMessage(), ex);			
		}
	}
	
	private static Workflow createWorkflow(JobContext jobContext) throws Exception {
		Workflow wf = new Workflow();
		
		NodeDatasetStructured csv1 = new NodeDatasetStructured(1, "csv1 node", 
				"data/cars.csv", 
				DatasetType.CSV, 
				",", 
				"id label f1 f2", 
				"double double double double",
				"numeric numeric numeric numeric");
		wf.addNode(csv1);
		
		// Round-trips the dataset node alone, logging its JSON before and after so the two can be
		// compared.
		String json = nodetojson(csv1);
		logger.info("\n" + json + "\n");
		Node node = nodefromjson(json);
		json = nodetojson(node);
		logger.info("\n" + json + "\n");
		
		Node split = new NodeSplit(7, "split node");
		// The split node enters the workflow only through addLink, which adds any node not already
		// present and gives this first edge id 0.
		wf.addLink(csv1, split);
		
		return wf;
	}
	
}
