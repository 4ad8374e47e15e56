/*
 * Adds a moving-average column to the incoming DataFrame by averaging inputCol over a row window
 * built from the optional partition and order columns, then hands the result to the next nodes;
 * getOutputSchema declares the same new double column.
 */
package fire.nodes.etl

import scala.beans.BeanProperty

import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions.Window

import fire.workflowengine._
import fire.context.JobContext

// Compute moving average on a column
class NodeMovingAverage extends Node with Serializable {

	@BeanProperty var inputCol: String = ""
	@BeanProperty var partitionCol: String = ""
	@BeanProperty var orderCol: String = ""
	/**
	 * Frame bounds are row offsets from the current row: with -1 and 1, values 2, 4, 9 give 5 for
	 * the middle row.
	 */
	@BeanProperty var windowFrom: Int = -1
	@BeanProperty var windowTo: Int = 1

	def this(i: Int, nme: String) = {
		this()
		id = i
		name = nme
	}

    override def execute(jobContext: JobContext): Unit = {
		// Every branch below replaces this spec; an empty partitionCol or orderCol means that
		// clause is left out of the window.
		var windowSpec = Window.rowsBetween(-1, 1)
		if(!partitionCol.isEmpty && orderCol.isEmpty) {
			windowSpec = Window.partitionBy(partitionCol).rowsBetween(windowFrom, windowTo)
		} else if(partitionCol.isEmpty && !orderCol.isEmpty) {
			windowSpec = Window.orderBy(orderCol).rowsBetween(windowFrom, windowTo)
		} else if(!partitionCol.isEmpty && !orderCol.isEmpty) {
			windowSpec = Window.partitionBy(partitionCol).orderBy(orderCol).rowsBetween(windowFrom, windowTo)
		} else {
			windowSpec = Window.rowsBetween(windowFrom, windowTo)
		}

		val resultDF = dataFrame.withColumn(s"ma_${inputCol}", avg(dataFrame(inputCol)).over(windowSpec))

		passDataFrameToNextNodesAndExecute(jobContext, resultDF)
    }

	override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
		// Add MA column to schema
		inputSchema.addColumn(s"ma_${inputCol}", FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
		inputSchema
	}
}
