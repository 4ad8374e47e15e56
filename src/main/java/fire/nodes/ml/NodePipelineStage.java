package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.util.Iterator;

import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.ParamGridBuilder;

/**
 * An wrapper class for classes that are used in the Pipeline
 * Generates the pipeline stages to be used for whole lot of classes
 * 
 *
 */
public abstract class NodePipelineStage extends Node  {

	private static final long serialVersionUID = 1L;
	
	public NodePipelineStage() {
		super();
		
	}
	
	public NodePipelineStage(int id, String name) {
		super(id, name);
		
	}
	
	/**
	 * Passes an empty param grid of itself to the data processing nodes recursively
	 * @param jobContext The job context
	 * @param pipelineStage The pipeline stage of this node
	 * @return true if a node accepted the param maps
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, PipelineStage pipelineStage) {
	    // generate ParamGrid and pass it on
	    ParamGridBuilder gridBuilder = new ParamGridBuilder();
	    // With no grid parameters added, build returns one empty ParamMap, so exactly one
	    // configuration is passed on.
	    ParamMap[] paramGrid = gridBuilder.build();
	    return passParamMapToNextNodes(jobContext, paramGrid);
	}
	
	/**
	 * Passes pipeline stage from itself to the data processing nodes recursively
	 * @param jobContext The job context
	 * @param pipelineStage The pipeline stage to be added to the pipeline
	 * @return true if the pipeline stage can be used for creating a pipeline
	 */
	public boolean passPipelineStageToNextNodes(JobContext jobContext, PipelineStage pipelineStage) {
		// Follows only the first next node at each step through a chain of stage nodes.
		Iterator<Node> iterator = nextNodes.iterator();	
		
	    if(!iterator.hasNext()) return false;			
	    Node scanNode = iterator.next();				

	    // Stops at the first NodePipeline. Any node that is neither a pipeline nor a stage ends
	    // the walk with false, so the caller then uses the stage directly.
	    while(true) {
	    	// traverse along the nextNode until we reach a pipeline node, return false 
	    	// if anything else is encountered
	    	// at the end collect pipelineStage in the pipeline stages and return true;
	    	if(scanNode instanceof NodePipeline) {
	    		NodePipeline pl = (NodePipeline) scanNode;
	    		pl.addPipelineStage(pipelineStage);
	    		return true;
	    	}
	    	else if(scanNode instanceof NodePipelineStage) {
	    		iterator = scanNode.nextNodes.iterator(); // go to the next nodes;
	    		if(!iterator.hasNext()) return false;
	    		scanNode = iterator.next();
	    	}
	    	else {
	    		return false;
	    	}
	    }
	}
	
	/**
	 * Uses the same first-child walk as above, but a train-validation split or cross-validator
	 * node also accepts the param maps.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, ParamMap[] paramMaps) {
		
	    Iterator<Node> iterator = nextNodes.iterator();
	    // if no more children then return false
	    if(!iterator.hasNext()) return false;
	    
	    Node scanNode = iterator.next();			// see if there is a pipeline node
	    
	    while(true) {
	    	if(scanNode instanceof NodePipeline) {
	    		NodePipeline pipeline = (NodePipeline) scanNode;
	    		pipeline.addParamMaps(paramMaps);
	    		return true;
	    	}
	    	else if(scanNode instanceof NodeTrainValidationSplit) {
	    		NodeTrainValidationSplit trainValidationSplit = (NodeTrainValidationSplit) scanNode;
	    		trainValidationSplit.addParamMaps(paramMaps);
	    		return true;
	    	}
	    	else if(scanNode instanceof NodeCrossValidator) {
	    		NodeCrossValidator crossValidator = (NodeCrossValidator) scanNode;
	    		crossValidator.addParamMaps(paramMaps);
	    		return true;
	    	}
	    	else if(scanNode instanceof NodePipelineStage) {
	    		iterator = scanNode.nextNodes.iterator(); // go to the next nodes;
	    		if(!iterator.hasNext()) return false;
	    		scanNode = iterator.next();
	    	}
	    	else {
	    		return false;
	    	}
	    }
	}

}
