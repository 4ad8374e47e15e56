/*
 * Checks the ETL nodes that take two or more inputs, and the nodes whose outputs go to separate
 * next nodes. Edges are written as from/to pairs, and a node's inputs arrive in the order of their
 * edges. Each output is read through a pass-through filter placed after it: rows is run up to that
 * filter's id. compare fixes the layout for the comparison nodes, and ids reduces rows to their
 * sorted ids so that column order does not matter.
 */
package fire.nodes.etl;

import static fire.nodes.etl.EtlWorkflows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.workflowengine.Workflow;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The nodes that take two or more inputs, in edge order, or hand each output to its own next node.
 */
public class EtlManyInputsOutputsTest {

    /**
     * The condition 'true' passes every row, so the node only exposes the output feeding it.
     */
    static String all(int id) {
        return node("NodeRowFilter", id, "'conditionExpr':'true'");
    }

    /** cars 1-6 and cars 5-10 into the node 5, its outputs to the nodes 6, 7 and 8 */
    static Workflow compare(String node) throws Exception {
        // Edges 1→3, 2→4, 3→5, 4→5, then 5 to each of 6, 7 and 8. The left input (ids 1–6) reaches
        // node 5 before the right input (ids 5–10).
        return workflow(new int[] {1, 3, 2, 4, 3, 5, 4, 5, 5, 6, 5, 7, 5, 8}, cars(1), cars(2),
                node("NodeRowFilter", 3, "'conditionExpr':'id <= 6'"), node("NodeRowFilter", 4, "'conditionExpr':'id >= 5'"),
                node, all(6), all(7), all(8));
    }

    @Test
    public void compareAllColumnsHandsOnEachDifferenceAndTheCommonRows() throws Exception {
        // Rows only on the left (1–4) go to 6, rows only on the right (7–10) go to 7, and the
        // common rows 5 and 6 go to 8.
        Workflow wf = compare(node("NodeCompareAllColumns", 5, ""));
        assertEquals("1 2 3 4", ids(rows(wf, 6)));
        assertEquals("7 8 9 10", ids(rows(wf, 7)));
        assertEquals("5 6", ids(rows(wf, 8)));
        // A single input is rejected with this message.
        wf = workflow(new int[] {1, 2}, cars(1), node("NodeCompareAllColumns", 2, ""));
        assertEquals("Did not get the 2 DataFrames as Inputs", error(wf, 2));
    }

    @Test
    public void compareSpecificColumnsComparesOnThem() throws Exception {
        Workflow wf = compare(node("NodeCompareSpecificColumns", 5, "'columnsToCompare':['id']"));
        assertEquals("1 2 3 4", ids(rows(wf, 6)));
        assertEquals("7 8 9 10", ids(rows(wf, 7)));
        // Matching on id alone puts the two sides next to each other, so label, f1 and f2 appear
        // twice.
        assertTrue(rows(wf, 8).startsWith("{'id':5,'label':0,'f1':1.9,'f2':140.0,'label':0,'f1':1.9,'f2':140.0}"), rows(wf, 8));
    }

    @Test
    public void compareAllColumnsSingleOutputHandsOnTheChosenPart() throws Exception {
        // The chosen part is handed to node 6.
        Workflow wf = compare(node("NodeCompareAllColumnsSingleOutput", 5, "'compareOption':'RIGHTDATAFRAME_EXCEPT_LEFTDATAFRAME'"));
        assertEquals("7 8 9 10", ids(rows(wf, 6)));
        // The option is also accepted in lower case. The result is read at node 5 itself.
        wf = compare(node("NodeCompareAllColumnsSingleOutput", 5, "'compareOption':'leftdataframe_intersect_rightdataframe'"));
        assertEquals("5 6", ids(rows(wf, 5)));
        wf = compare(node("NodeCompareAllColumnsSingleOutput", 5, "'compareOption':'union'"));
        // 'union' is not one of the options and gets this message.
        assertEquals("Compare Option field is empty.", error(wf, 5));
    }

    @Test
    public void joinUsingColumnJoinsEveryInput() throws Exception {
        // Nodes 4, 5 and 6 join on id at node 7, in edge order. Only ids 9 and 10, which survive
        // node 6's filter, appear in the result.
        Workflow wf = workflow(new int[] {1, 4, 2, 5, 3, 6, 4, 7, 5, 7, 6, 7}, cars(1), cars(2), cars(3),
                node("NodeColumnFilter", 4, "'outputCols':['id','f1']"), node("NodeColumnFilter", 5, "'outputCols':['id','label']"),
                node("NodeRowFilter", 6, "'conditionExpr':'id > 8'"), node("NodeJoinUsingColumn", 7, "'joinCol':'id'"));
        assertEquals("{'id':10,'f1':3.3,'label':1,'label':1,'f1':3.3,'f2':92.0}\n{'id':9,'f1':2.1,'label':0,'label':0,'f1':2.1,'f2':135.0}",
                rows(wf, 7));
        assertEquals("id:INTEGER f1:DOUBLE label:INTEGER label:INTEGER f1:DOUBLE f2:DOUBLE", outputSchema(wf, 7));
    }

    @Test
    public void joinUsingSqlNamesTheInputsInEdgeOrder() throws Exception {
        // The edge from cars comes first, so cars is table c and people is table p. Only Andy,
        // whose age 30 equals 3 * 10, matches.
        Workflow wf = workflow(new int[] {2, 3, 1, 3}, people(1), cars(2), node("NodeJoinUsingSQL", 3,
                "'tempTable1':'c','tempTable2':'p','sql':'select c.id, p.name from c join p on c.id * 10 = p.age',"
                + "'outputColNames':['id','name'],'outputColTypes':['INTEGER','STRING']"));
        assertEquals("{'id':3,'name':'Andy'}", rows(wf, 3));
        assertEquals("id:INTEGER name:STRING", outputSchema(wf, 3));
    }

    @Test
    public void splitByExpressionKeepsEveryRowThatFails() throws Exception {
        // Only label is kept. The five cars with label 1 reach node 4, and the five that fail go
        // to node 5.
        Workflow wf = workflow(new int[] {1, 2, 2, 3, 3, 4, 3, 5}, cars(1), node("NodeColumnFilter", 2, "'outputCols':['label']"),
                node("NodeSplitByExpression", 3, "'conditionExpr':'label = 1'"), all(4), all(5));
        assertEquals("{'label':1}\n".repeat(4) + "{'label':1}", rows(wf, 4));
        assertEquals("{'label':0}\n".repeat(4) + "{'label':0}", rows(wf, 5));
    }

    @Test
    public void splitByMultipleExpressionsHandsEachPartOn() throws Exception {
        // Each expression feeds its own output, and a row can match more than one: id 1 passes
        // both 'id < 3' and 'label = 0'.
        Workflow wf = workflow(new int[] {1, 2, 2, 3, 2, 4, 2, 5}, cars(1), node("NodeSplitByMultipleExpressions", 2,
                "'conditionExpr1':'id < 3','conditionExpr2':'id > 8','conditionExpr3':'label = 0'"), all(3), all(4), all(5));
        assertEquals("1 2", ids(rows(wf, 3)));
        assertEquals("9 10", ids(rows(wf, 4)));
        assertEquals("1 3 5 7 9", ids(rows(wf, 5)));
    }

    @Test
    public void validationHandsOnPassingAndFailingRows() throws Exception {
        // age is a long column
        Workflow wf = workflow(new int[] {1, 2, 2, 3, 3, 4, 3, 5}, people(1), node("NodeRowFilter", 2, "'conditionExpr':'age is not null'"),
                node("NodeValidationMultiple", 3, "'inputCols':['age'],'functions1':['IS_NOT_NULL'],'values1':[''],"
                        + "'conditions1':['AND'],'functions2':['VALUE_GREATER_THAN'],'values2':['20'],'conditions2':[''],"
                        + "'functions3':[''],'values3':['']"), all(4), all(5));
        // Node 2's filter already dropped Michael. Andy passes both checks (not null AND greater
        // than 20) and goes to node 4.
        assertEquals("{'age':30,'name':'Andy','validation_result':1,'validation_result_reason':''}", rows(wf, 4));
        // Justin fails because 19 is not greater than 20. The reason text starts with " | ".
        assertEquals("{'age':19,'name':'Justin','validation_result':0,'validation_result_reason':' | age is not greater than 20'}", rows(wf, 5));
        // The declared schema lists only the two added columns.
        assertEquals("validation_result:INTEGER validation_result_reason:STRING", outputSchema(wf, 3));
        // a null cell fails its row
        wf = workflow(new int[] {1, 2, 2, 3, 2, 4}, people(1), node("NodeValidationMultiple", 2, "'inputCols':['age'],'functions1':['VALUE_EQUALS'],"
                + "'values1':['30'],'conditions1':[''],'functions2':[''],'values2':[''],'conditions2':[''],'functions3':[''],'values3':['']"), all(3), all(4));
        // Michael's null age fails VALUE_EQUALS, so his row reaches the failing output.
        assertTrue(rows(wf, 4).contains("{'name':'Michael','validation_result':0,'validation_result_reason':' | age is not equal to 30'}"), rows(wf, 4));
    }

    @Test
    public void validationMainShowsPeople() throws Exception {
        // show() prints to Scala's console
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        // Console.withOut sends Scala console output into the buffer while the block runs. The
        // block returns null because it is a Function0.
        scala.Console.withOut(shown, () -> {
            NodeValidationMultiple.main(new String[0]);
            return null;
        });
        // Only this one row of the printed table is checked.
        assertTrue(shown.toString().contains("|  19| Justin|                1|                     bbb|"), shown.toString());
    }
}
