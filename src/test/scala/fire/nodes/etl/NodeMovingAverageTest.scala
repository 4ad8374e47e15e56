/*
 * Runs a filter-then-moving-average workflow and checks that ma_f1 averages f1 over each row and
 * the row before it by id, and is typed DOUBLE.
 */
package fire.nodes.etl

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import fire.nodes.etl.EtlWorkflows._

class NodeMovingAverageTest {

	@Test
	def averagesTheRowsOfTheWindow(): Unit = {
		val wf = workflow(Array(1, 2, 2, 3), cars(1), node("NodeRowFilter", 2, "'conditionExpr':'id < 4'"),
			node("NodeMovingAverage", 3, "'inputCol':'f1','orderCol':'id','windowFrom':-1,'windowTo':0"))
		// Row 1 has no predecessor, so it keeps 2.5; row 2 gives (2.5+3.1)/2 = 2.8; row 3 gives
		// (3.1+2.2)/2, which double arithmetic prints as 2.6500000000000004.
		assertEquals("{'id':1,'label':0,'f1':2.5,'f2':120.0,'ma_f1':2.5}\n{'id':2,'label':1,'f1':3.1,'f2':95.0,'ma_f1':2.8}\n"
			+ "{'id':3,'label':0,'f1':2.2,'f2':130.0,'ma_f1':2.6500000000000004}", rows(wf, 3))
		assertEquals("id:INTEGER label:INTEGER f1:DOUBLE f2:DOUBLE ma_f1:DOUBLE", outputSchema(wf, 3))
	}
}
