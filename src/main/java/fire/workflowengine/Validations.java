/*
 * Holds a workflow's validation results in two lists, one for workflow-level issues and one for
 * node-level issues.
 */
package fire.workflowengine;

import java.io.Serializable;
import java.util.ArrayList;

public class Validations  implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public ArrayList<WorkflowValidation> workflowValidations = new ArrayList<WorkflowValidation>();
    public ArrayList<NodeValidation> nodeValidations = new ArrayList<NodeValidation>();
	
}
