/*
 * Exports a fitted PipelineModel to PMML at path, using the incoming dataFrame's schema to
 * describe the input fields. Any other model, including none, is not exported. In every case the
 * dataFrame is then passed on unchanged and the next nodes run.
 */
package fire.nodes.ml;

import fire.context.JobContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import jakarta.xml.bind.JAXBException;

import org.apache.spark.ml.Model;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.sql.types.StructType;
import org.dmg.pmml.PMML;
import org.jpmml.model.metro.MetroJAXBUtil;
import org.jpmml.sparkml.PMMLBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports a fitted pipeline model as PMML to the given path
 **/
public class NodePMMLExport extends NodeEstimator implements Serializable {

	private final static Logger logger = LoggerFactory.getLogger(NodePMMLExport.class);
	private static final long serialVersionUID = 1L;
	public String path;
	public boolean overwrite = false;

	public NodePMMLExport() {
	}

	public NodePMMLExport(int id, String name) {
		super(id, name);
		
	}

	public void setModel(Model model) {
		this.mlmodel = model;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		// PMMLBuilder needs this schema to map the model's input columns to PMML fields, so
		// dataFrame must be set before execute.
		StructType schema = dataFrame.schema();
		
		// This instanceof test is false when mlmodel is null, so the export is skipped.
		if(this.mlmodel instanceof PipelineModel) {
			PipelineModel pipelineModel = (PipelineModel) this.mlmodel;
			
			
			PMML pmml = new PMMLBuilder(schema, pipelineModel).build();
			
			// An existing file at path is replaced only with overwrite. Write and marshalling errors
			// are only logged, so the next nodes still run.
			File file = new File(this.path);
			if (file.exists() && !overwrite) {
				logger.error("Not overwriting the existing file " + this.path);
			} else {
				// try-with-resources closes the stream even if marshalling throws.
				// FileOutputStream truncates any existing file, which is why the overwrite check
				// must come first.
				try(OutputStream os = new FileOutputStream(file)) {
					MetroJAXBUtil.marshalPMML(pmml, os);
				} catch (FileNotFoundException ex) {
					logger.error(ex.getMessage(), ex);
				} catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
				} catch (JAXBException ex) {
					logger.error(ex.getMessage(), ex);
				}
			}

		}
		// This runs whether the export was written, refused or failed.
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

}
