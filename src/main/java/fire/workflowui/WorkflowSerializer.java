/*
 * Turns a UI workflow description into an engine Workflow. Each UI node is rewritten as JSON text
 * and parsed by Serializer.nodefromjson, and edges become links in ascending edge id order.
 * Structured dataset nodes are then filled from the dataset details whose uuid equals their
 * dataset field. Before parsing, $name placeholders in the workflow JSON can be replaced by the
 * workflow's own parameters merged with command-line values, which win on clashes.
 */
package fire.workflowui;

import fire.execute.WorkflowExecuteUI;
import fire.nodes.dataset.NodeDatasetStructured;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Serializer;
import fire.workflowengine.Workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

public class WorkflowSerializer 
{
	/**
	 * The graph is built first, and the dataset details are then indexed by uuid. With duplicate
	 * uuids the later entry wins, and a node with no matching entry keeps the values from its own
	 * fields.
	 */
	public static Workflow toFireWorkflow(WorkflowUI workflowui) throws Exception
	{ 
		Workflow workflow = toFireWorkflowBasic(workflowui);
		
		ArrayList<Node> nodes = workflow.nodes;

		HashMap<String,  DataSetDetailUI> hashMap = new HashMap<String, DataSetDetailUI>();
		List<DataSetDetailUI> list = workflowui.getDataSetDetails();
		
		for(int i=0; i<list.size(); i++)
		{
			DataSetDetailUI temp = list.get(i);
			hashMap.put(temp.getUuid(), temp);
		}

		for(int i=0; i<nodes.size(); i++)
		{
			Node firenode = nodes.get(i);

			if(firenode instanceof NodeDatasetStructured)
			{
				NodeDatasetStructured structured = (NodeDatasetStructured)firenode;

				DataSetDetailUI dataSet = hashMap.get(structured.dataset);

				if(dataSet != null)
				{
					FireSchema fireSchema = FireSchema.fromJSON(dataSet.getDatasetSchema()); 
					
					structured.schema = fireSchema;
					structured.separator = dataSet.getDelimiter();
					structured.header = dataSet.isHeader();
					structured.readOptions = dataSet.getReadOptions();
					// This is null when the read options text fails to parse, while readOptions
					// still keeps the raw text.
					structured.readOptionsModelUI = ReadOptionsModelUI.fromJSON(dataSet.getReadOptions());
					structured.filterLinesContaining = dataSet.getFilterLinesContaining();
					structured.path = dataSet.getPath();
					structured.datasetType = dataSet.getDatasetType();
				}
			}
		}
	
		return workflow;
	}

	public static Workflow toFireWorkflowBasic(WorkflowUI workflowui) throws Exception
	{
		Workflow workflow = new Workflow();
		workflow.name = workflowui.getName();
		
		if(workflow.name== null || workflow.name.length() ==0)
		{
			workflow.name = "Fire";
		}
		
		ArrayList<Node> arrayList = new ArrayList<Node>();
		
		for(NodeUI node: workflowui.getNodes())
		{
			Node firenode = toFireNode(node);
			arrayList.add(firenode);
		}
		
		for(Node node: arrayList)
		{
			workflow.addNode(node);
		}
		
		List<EdgeUI> edges = workflowui.getEdges();
		
		// Sorting makes addLink run in ascending edge id order rather than in list order.
		Collections.sort(edges, new Comparator<EdgeUI>() 
		{
		    public int compare(EdgeUI e1, EdgeUI e2) 
		    {
		        return e1.getId() > e2.getId()  ? 1 : -1 ;
		    }
		});
		

		for(EdgeUI edge: edges)
		{
			Node source = getNode(arrayList, edge.getSource());
			Node dest = getNode(arrayList, edge.getTarget());
			
			// An edge that names a node id missing from the list is dropped without an error.
			if(source != null && dest != null)
			{
				workflow.addLink(source, dest);
			}
		}

		return workflow;
	}

	

	/**
	 * Does a linear search for the first node with the numeric id. It throws NumberFormatException
	 * when the id text is not an integer and returns null when no node matches.
	 */
	public static Node getNode(ArrayList<Node> arrayList, String nodeidstr) 
	{
		int nodeid = Integer.parseInt(nodeidstr);
		
		for(Node node: arrayList)
		{
			if(node.id == nodeid)
			{
				return node;
			}
		}
		
		return null;
	}

	/**
	 * Builds a JSON array whose first element is the escaped node class. The second element is an
	 * object with the unquoted numeric id, the optional name and one member per field.
	 */
	public static Node toFireNode(NodeUI node) throws Exception
	{		
		String json =  "[ \"" + StringEscapeUtils.escapeJavaScript(node.getNodeClass()) + "\", {" ;

		json = json + "\"id\" : " + node.getId();
		
		if(node.getName() != null)
		{
			json = json + ",\n \"name\" : \"" + StringEscapeUtils.escapeJavaScript(node.getName()) +"\" ";
		}

		for(FieldUI field: node.getFields())
		{
			json = json + ",\n";
			
			String value = field.getValue();
			
			// Rich text area values are never carried over and always become an empty string.
			if(field.getWidget().equals("textarea_rich"))
			{
				value = "";
			}
			
			// Empty values of the two variables widgets become an empty JSON array, so the
			// unquoted output below stays well formed for them.
			if(value== null || value.length() == 0)
			{
				if(field.getWidget().equals("variables") || field.getWidget().equals("variables_common"))
				{
					value = "[]";
				}
				else
				{
					value = "";
				}
			}
			
			
			String widget = field.getWidget();
			
			// these widgets carry JSON values that are written without quotes
			if( widget.equals("variables_common") || widget.equals("variables") || 
					widget.equals("variables_map") || widget.equals("variables_map_edit") || 
					widget.equals("variables_map_array") || widget.equals("variables_map_select")
					
					|| widget.equals("variables_list_select")  || widget.equals("variables_list_array")
					|| widget.equals("variables_list_textfield")  || widget.equals("variables_list_edit")
					
					
					|| widget.equals("schema_col_names") || widget.equals("schema_col_types") || 
					widget.equals("schema_col_formats") || widget.contains("array_multiple") 
					
					|| widget.equals("key_array")  || widget.equals("value_array")
					
					)
			{
				// The value is inserted as raw JSON, so it must already be valid JSON text. For
				// example, a field named cols with widget schema_col_names and value ["a","b"] is
				// written as "cols" : ["a","b"].
				json = json + "\"" + StringEscapeUtils.escapeJavaScript(field.getName()) + "\" : "+ value +"";
			}
			else
			{
				// Any other value is escaped and quoted, so a double quote inside it is written
				// with a backslash.
				json = json + "\"" + StringEscapeUtils.escapeJavaScript(field.getName()) + "\" : \""+ StringEscapeUtils.escapeJavaScript(value) +"\"";
			}
		}
		

		json = json + "} ]";

		return Serializer.nodefromjson(json);
	}
	
	public static Workflow toFireWorkflowFromWorkflowUIJson(String workflowJson,  String commandLineParameters) throws Exception
	{
		workflowJson = updateParametersInWorkflowJson(workflowJson, commandLineParameters);
		WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);
		return toFireWorkflow(workflowUI);
	}
	
	/**
	 * The JSON is parsed only to read its parameters string. Command-line values are merged over
	 * those parameters, and every $name occurrence in the original text is replaced with its
	 * value, inserted unescaped.
	 */
	public static String updateParametersInWorkflowJson(String workflowJson,  String commandLineParameters)
	{
		WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);
		
		Properties parameters = WorkflowExecuteUI.varsStringtoProperties(workflowUI.getParameters());
		
		Properties commandLineParametersProperties =  WorkflowExecuteUI.varsStringtoProperties(commandLineParameters);
		
		Set<String> keysCommandLine = commandLineParametersProperties.stringPropertyNames();
		
		for(String key: keysCommandLine)
		{
			String value = commandLineParametersProperties.getProperty(key);
			parameters.setProperty(key, value);
		}
		
		// the longest names first, so that a name that begins another one does not replace a part of it
		List<String> keys = new ArrayList<String>(parameters.stringPropertyNames());
		keys.sort(Comparator.comparing(String::length).reversed());
		
		// For example, with in=x and input=/data/a, $input becomes /data/a first, whereas
		// replacing in first would turn it into xput. Keys of equal length have no fixed order.
		for(String key: keys)
		{
			String temp = parameters.getProperty(key);
			workflowJson = workflowJson.replace("$" + key, temp);
		}
		
		return workflowJson;
	}
	
	
	public static String updateParametersInWorkflowJson(String workflowJson, Properties commandLineParametersProperties)
	{
		// A null map means no overrides, leaving only the workflow's own parameters.
		if(commandLineParametersProperties == null)
		{
			commandLineParametersProperties = new Properties();
		}
		
		WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);
		
		Properties parameters = WorkflowExecuteUI.varsStringtoProperties(workflowUI.getParameters());

		
		Set<String> keysCommandLine = commandLineParametersProperties.stringPropertyNames();
		
		for(String key: keysCommandLine)
		{
			String value = commandLineParametersProperties.getProperty(key);
			parameters.setProperty(key, value);
		}
		
		// the longest names first, so that a name that begins another one does not replace a part of it
		List<String> keys = new ArrayList<String>(parameters.stringPropertyNames());
		keys.sort(Comparator.comparing(String::length).reversed());
		
		for(String key: keys)
		{
			String temp = parameters.getProperty(key);
			workflowJson = workflowJson.replace("$" + key, temp);
		}
		
		return workflowJson;
	}

}
