/*
 * Checks the ETL nodes that change the columns of a single input. Each test builds a small
 * workflow with EtlWorkflows: a dataset node, sometimes a filter, and then the node under test.
 * rows runs the workflow up to a node and returns that node's rows, sorted as strings and
 * single-quoted. outputSchema asks the workflow for the node's declared schema without running it.
 * error runs the workflow and returns the message of whatever it throws. Expected rows are written
 * in that sorted text form, so changing column order or number formatting in a node changes these
 * strings.
 */
package fire.nodes.etl;

import static fire.nodes.etl.EtlWorkflows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.workflowengine.Workflow;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

/**
 * The nodes that change the columns of one input, each in a workflow built from its JSON.
 */
public class EtlColumnNodesTest {

    /**
     * From/to pairs giving the edges 1 to 2 and 2 to 3: a three-node line.
     */
    static final int[] CHAIN = {1, 2, 2, 3};

    /**
     * Cars at node 1, a row filter at node 2 that keeps ids 1 and 2 only, and the given node at
     * node 3. The node under test therefore sees two rows.
     */
    static Workflow firstCars(String node) throws Exception {
        return workflow(CHAIN, cars(1), node("NodeRowFilter", 2, "'conditionExpr':'id < 3'"), node);
    }

    @Test
    public void castColumnTypeCastsAndMovesTheColumn() throws Exception {
        // The cast id column is moved after the others, and its values become the strings '1' and
        // '2'.
        Workflow wf = firstCars(node("NodeCastColumnType", 3, "'inputCols':['id'],'outputColType':'STRING'"));
        assertEquals("{'label':0,'f1':2.5,'f2':120.0,'id':'1'}\n{'label':1,'f1':3.1,'f2':95.0,'id':'2'}", rows(wf, 3));
        assertEquals("label:INTEGER f1:DOUBLE f2:DOUBLE id:STRING", outputSchema(wf, 3));
        // an empty entry, as a double space gives, is skipped
        wf = firstCars(node("NodeCastColumnType", 3, "'inputCols':['','id'],'outputColType':'STRING'"));
        // The output is the same as with 'id' alone.
        assertEquals("{'label':0,'f1':2.5,'f2':120.0,'id':'1'}\n{'label':1,'f1':3.1,'f2':95.0,'id':'2'}", rows(wf, 3));
        // The error names only the missing column nope. The message text is compared exactly, so
        // any change to its wording breaks this test.
        wf = firstCars(node("NodeCastColumnType", 3, "'inputCols':['ID','nope']"));
        assertEquals("column name nope does't exist", error(wf, 3));
    }

    @Test
    public void multiCastColumnTypeAddsOrReplaces() throws Exception {
        // The flags apply per column. f1 is not replaced, so f1-new is appended as an integer: 2.5
        // becomes 2 and 3.1 becomes 3. label is replaced by a double and appears last in the rows.
        Workflow wf = firstCars(node("NodeMultiCastColumnType", 3,
                "'inputColNames':['f1','label'],'outputColTypes':['integer','double'],'replaceExistingCols':[false,true]"));
        assertEquals("{'id':1,'f1':2.5,'f2':120.0,'f1-new':2,'label':0.0}\n{'id':2,'f1':3.1,'f2':95.0,'f1-new':3,'label':1.0}", rows(wf, 3));
        assertEquals("id:INTEGER label:DOUBLE f1:DOUBLE f2:DOUBLE f1-new:INTEGER", outputSchema(wf, 3));
    }

    @Test
    public void coalesceKeepsTheRows() throws Exception {
        // Coalescing to one partition before a SQL count over the 'coalesced' temp table. All ten
        // cars should still be counted.
        Workflow wf = workflow(CHAIN, cars(1), node("NodeCoalesce", 2, "'numPartitions':1"),
                node("NodeSQL", 3, "'tempTable':'coalesced','sql':'select count(*) as n from coalesced'"));
        assertEquals("{'n':10}", rows(wf, 3));
        // Node 2 itself also hands on all ten rows.
        assertEquals(10, rows(wf, 2).split("\n").length);
    }

    @Test
    public void columnFilterAndColumnsRename() throws Exception {
        Workflow wf = workflow(CHAIN, cars(1), node("NodeColumnFilter", 2, "'outputCols':['f1','id']"),
                node("NodeColumnsRename", 3, "'currentColNames':['id','f1'],'newColNames':['key',' ']"));
        assertEquals("f1:DOUBLE id:INTEGER", outputSchema(wf, 2));
        // Rows are compared as sorted strings, so the first one is the row with the smallest f1
        // text, 1.9.
        assertTrue(rows(wf, 2).startsWith("{'f1':1.9,'id':5}\n"), rows(wf, 2));
        assertEquals("f1:DOUBLE key:INTEGER", outputSchema(wf, 3));
        assertTrue(rows(wf, 3).startsWith("{'f1':1.9,'key':5}\n"), rows(wf, 3));
        // One current name against two new names must give the mismatch error.
        wf = workflow(CHAIN, cars(1), node("NodeColumnFilter", 2, "'outputCols':['id']"),
                node("NodeColumnsRename", 3, "'currentColNames':['id'],'newColNames':['a','b']"));
        assertEquals("Number of current columns does not match the number of renamed columns", error(wf, 3));
    }

    @Test
    public void hashOfTheJoinedColumns() throws Exception {
        // MD5 over name and age joined with '-'. Michael has no age but still gets a hash.
        Workflow wf = workflow(new int[] {1, 2}, people(1), node("NodeHash", 2,
                "'inputCols':['name','age'],'hashingAlgorithm':'MD5','outputCol':'h','sep':'-'"));
        String rows = rows(wf, 2);
        assertTrue(rows.contains("{'age':30,'name':'Andy','h':'e46348ece390f20311b277985be6b207'}"), rows);
        assertTrue(rows.contains("{'name':'Michael','h':'3e06fa3927cbdf4e9d93ba4541acce86'}"), rows);
        // SHA2 with a 256-bit length over the name alone, checked as a 64-character hex value.
        wf = workflow(new int[] {1, 2}, people(1), node("NodeHash", 2,
                "'inputCols':['name'],'hashingAlgorithm':'SHA2','bitLength':256,'outputCol':'h'"));
        assertTrue(rows(wf, 2).contains("'80f2aed3c618c423ddf05a2891229fba44942d907173152442cf6591441ed6dc'"));
        // The declared schema lists only the added column h, while the rows carry every column.
        assertEquals("h:STRING", outputSchema(wf, 2));
    }

    @Test
    public void mathFunctionAddsItsColumn() throws Exception {
        // pow with scale 2: 2.5 gives 6.25, and 3.1 gives the double 9.610000000000001.
        Workflow wf = firstCars(node("NodeMathFuntions", 3, "'inputCol':'f1','mathFunction':'pow','outputCol':'p','scale':2"));
        assertEquals("{'id':1,'label':0,'f1':2.5,'f2':120.0,'p':6.25}\n{'id':2,'label':1,'f1':3.1,'f2':95.0,'p':9.610000000000001}", rows(wf, 3));
    }

    @Test
    public void mathFunctionsMultipleOnePerColumn() throws Exception {
        // The functions apply per column. round keeps f1 and adds f1_round (2.5 gives 3.0). LOG,
        // given in upper case, replaces id: log of 1 is 0.0.
        Workflow wf = firstCars(node("NodeMathFunctionsMultiple", 3,
                "'inputCols':['f1','id'],'functions_2':['round','LOG'],'replaceExistingCols':['false','true'],'scales':[0,0]"));
        assertTrue(rows(wf, 3).startsWith("{'label':0,'f1':2.5,'f2':120.0,'f1_round':3.0,'id':0.0}\n"), rows(wf, 3));
        // The declared schema still lists id as INTEGER even though LOG replaced it.
        assertEquals("id:INTEGER label:INTEGER f1:DOUBLE f2:DOUBLE f1_round:DOUBLE", outputSchema(wf, 3));
        // sqrt without replacement appends id_sqrt as a DOUBLE.
        wf = firstCars(node("NodeMathFunctionsMultiple", 3,
                "'inputCols':['id'],'functions_2':['sqrt'],'replaceExistingCols':['false'],'scales':[0]"));
        assertEquals("id:INTEGER label:INTEGER f1:DOUBLE f2:DOUBLE id_sqrt:DOUBLE", outputSchema(wf, 3));
    }

    @Test
    public void mathFunctionsMultipleTakesEveryNumericTypeAndChecksItsFields() throws Exception {
        // age is read as a long
        Workflow wf = workflow(new int[] {1, 2}, people(1), node("NodeMathFunctionsMultiple", 2,
                "'inputCols':['age'],'functions_2':['sqrt'],'replaceExistingCols':['false'],'scales':[0]"));
        // The square root of 30 is 5.477225575051661.
        assertTrue(rows(wf, 2).contains("{'age':30,'name':'Andy','age_sqrt':5.477225575051661}"), rows(wf, 2));
        wf = workflow(new int[] {1, 2}, people(1), node("NodeMathFunctionsMultiple", 2,
                "'inputCols':['name'],'functions_2':['sqrt'],'replaceExistingCols':['false'],'scales':[0]"));
        // The leading and trailing spaces are part of the expected message.
        assertEquals(" Input column should be of numeric type ", error(wf, 2));
        wf = workflow(new int[] {1, 2}, people(1), node("NodeMathFunctionsMultiple", 2,
                "'inputCols':['age'],'functions_2':[' '],'replaceExistingCols':['false'],'scales':[0]"));
        assertEquals("Function cannot be empty or null", error(wf, 2));
    }

    @Test
    public void removeUnwantedCharacters() throws Exception {
        // Digits and signs are removed but spaces are kept. "  Hello  World 42!" becomes "  Hello
        // World ", and "a,b c" becomes "ab c".
        Workflow wf = workflow(new int[] {1, 2}, events(1), node("NodeRemoveUnwantedCharacters", 2,
                "'inputCols':['text'],'removeDigits':true,'removeSigns':true"));
        String rows = rows(wf, 2);
        assertTrue(rows.contains("'text':'  Hello  World '}") && rows.contains("'text':'ab c'}"), rows);
    }

    @Test
    public void sqlNodesRunTheirStatementsOnTheirTable() throws Exception {
        // The table registered at node 2 is queried by name at node 3. Grouping by label gives
        // five cars for each label.
        Workflow wf = workflow(CHAIN, cars(1), node("NodeRegisterTempTable", 2, "'tempTable':'regcars'"), node("NodeSQL", 3,
                "'sql':'select label, count(*) as n from regcars group by label','outputColNames':['label','n'],'outputColTypes':['INTEGER','LONG']"));
        assertEquals("{'label':0,'n':5}\n{'label':1,'n':5}", rows(wf, 3));
        assertEquals("label:INTEGER n:LONG", outputSchema(wf, 3));
        // The library code holds two statements separated by ';'. The rows of the last select are
        // handed on, here ids 1 and 2.
        wf = workflow(new int[] {1, 2}, cars(1), node("NodeSQLLibrary", 2, "'tempTable':'libcars','code':"
                + "'create or replace temporary view lib as select id from libcars where id < 3; select * from lib',"
                + "'outputColNames':['id'],'outputColTypes':['INTEGER']"));
        assertEquals("{'id':1}\n{'id':2}", rows(wf, 2));
        assertEquals("id:INTEGER", outputSchema(wf, 2));
    }

    @Test
    public void sqlExpressionComputesAndReplacesColumnsInTurn() throws Exception {
        // the second expression replaces the column the first one made
        Workflow wf = firstCars(node("NodeSQLExpression", 3,
                "'outputCols':['s','s','f1'],'expressions':['f1 + 1','s * 2','f1 * 10']"));
        // The expressions run in order. For row 1: s = 2.5 + 1 = 3.5, then s = 3.5 * 2 = 7.0, then
        // f1 = 25.0. The replaced f1 moves to the end.
        assertEquals("{'id':1,'label':0,'f2':120.0,'s':7.0,'f1':25.0}\n{'id':2,'label':1,'f2':95.0,'s':8.2,'f1':31.0}", rows(wf, 3));
    }

    @Test
    public void sampleWithASeedTakesTheSameRows() throws Exception {
        // Only 0 < n < 10 is checked, not an exact count. A second run with the same seed must
        // give identical rows.
        Workflow wf = workflow(new int[] {1, 2}, cars(1), node("NodeSample", 2, "'fraction':0.5,'seed':42"));
        String rows = rows(wf, 2);
        int n = rows.split("\n").length;
        assertTrue(n > 0 && n < 10, rows);
        assertEquals(rows, rows(wf, 2));
    }

    @Test
    public void stringFunctions() throws Exception {
        // upper without replacement adds name_upper. Sorting puts rows starting with 'age' before
        // Michael's row, which has no age.
        Workflow wf = workflow(new int[] {1, 2}, people(1), node("NodeStringFunctions", 2,
                "'inputCols':['name'],'stringFunction':'upper','replaceExistingCols':false"));
        assertEquals("{'age':19,'name':'Justin','name_upper':'JUSTIN'}\n{'age':30,'name':'Andy','name_upper':'ANDY'}\n"
                + "{'name':'Michael','name_upper':'MICHAEL'}", rows(wf, 2));
        // The declared schema holds only the added column.
        assertEquals("name_upper:STRING", outputSchema(wf, 2));
        wf = workflow(new int[] {1, 2}, events(1), node("NodeStringFunctionsMultiple", 2,
                "'inputCols':['text','ip'],'functions_2':['trim','removewhitespace'],'replaceExistingCols':['true','false']"));
        assertTrue(rows(wf, 2).startsWith("{'ip':'10.0.0.1','ts':'2024-01-01 10:00:00','text':'Hello  World 42!','ip_removewhitespace':'10.0.0.1'}"), rows(wf, 2));
        assertEquals("ip:STRING ts:STRING text:STRING ip_removewhitespace:STRING", outputSchema(wf, 2));
        // with no replace flags, each function adds its column
        wf = workflow(new int[] {1, 2}, events(1), node("NodeStringFunctionsMultiple", 2, "'inputCols':['ip'],'functions_2':['upper']"));
        // text is untouched here, so it keeps its leading spaces.
        assertTrue(rows(wf, 2).startsWith("{'ip':'10.0.0.1','ts':'2024-01-01 10:00:00','text':'  Hello  World 42!','ip_upper':'10.0.0.1'}"), rows(wf, 2));
    }

    @Test
    public void stringToUnixTime() throws Exception {
        // ts is parsed with the given format into epoch seconds in u.
        Workflow wf = workflow(new int[] {1, 2}, events(1), node("NodeStringToUnixTime", 2,
                "'inputColName':'ts','inputColFormat':'yyyy-MM-dd HH:mm:ss','outputColName':'u'"));
        // The expected value is computed in the JVM's default zone, so the check holds in any time
        // zone.
        long u = LocalDateTime.parse("2024-01-01T10:20:00").atZone(ZoneId.systemDefault()).toEpochSecond();
        assertTrue(rows(wf, 2).contains("'ts':'2024-01-01 10:20:00','text':'a,b c','u':" + u + "}"), rows(wf, 2));
        assertEquals("ip:STRING ts:STRING text:STRING u:LONG", outputSchema(wf, 2));
        // Without inputColFormat the node fails with this message.
        wf = workflow(new int[] {1, 2}, events(1), node("NodeStringToUnixTime", 2, "'inputColName':'ts','outputColName':'u'"));
        assertEquals("inputColFormat cannot be empty or null", error(wf, 2));
    }

    @Test
    public void substringFromStartToEndIndex() throws Exception {
        // Indices 1 to 3 are both included: "Michael" gives i, c, h, that is "ich".
        Workflow wf = workflow(new int[] {1, 2}, people(1), node("NodeSubstring", 2,
                "'inputCol':'name','startIdx':1,'endIdx':3,'outputCol':'s'"));
        assertTrue(rows(wf, 2).endsWith("{'name':'Michael','s':'ich'}"), rows(wf, 2));
    }

    @Test
    public void tokenizers() throws Exception {
        // The separator class [ ,] with gaps splits "a,b c" into a, b and c. The declared schema
        // still types words as STRING.
        Workflow wf = workflow(new int[] {1, 2}, events(1), node("NodeRegex", 2,
                "'inputCol':'text','outputCol':['words'],'pattern':'[ ,]','gaps':true"));
        assertTrue(rows(wf, 2).contains("'text':'a,b c','words':['a','b','c']}"), rows(wf, 2));
        assertEquals("ip:STRING ts:STRING text:STRING words:STRING", outputSchema(wf, 2));
        // gaps: the pattern matches the separators
        wf = workflow(new int[] {1, 2}, events(1), node("NodeRegexTokenizer", 2,
                "'inputCol':'text','outputCol':'words','pattern':',','gaps':true"));
        assertTrue(rows(wf, 2).contains("'text':'a,b c','words':['a','b c']}"), rows(wf, 2));
        // With no pattern and gaps false, "a,b c" gives 'a,b' and 'c'.
        wf = workflow(new int[] {1, 2}, events(1), node("NodeRegexTokenizer", 2,
                "'inputCol':'text','outputCol':'words','gaps':false"));
        assertTrue(rows(wf, 2).contains("'text':'a,b c','words':['a,b','c']}"), rows(wf, 2));
    }

    @Test
    public void grouperAggregatesEachColumn() throws Exception {
        // Each aggregate column pairs with the operation at the same position. The result columns
        // are named like max(f2) and count(id).
        Workflow wf = workflow(new int[] {1, 2}, cars(1), node("NodeGrouper", 2,
                "'groupingCols':['label'],'aggregateCols':['f2','id'],'aggregateOperations':['max','count']"));
        assertEquals("{'label':0,'max(f2)':140.0,'count(id)':5}\n{'label':1,'max(f2)':95.0,'count(id)':5}", rows(wf, 2));
    }

    @Test
    public void sessionizeStartsASessionAfterHalfAnHour() throws Exception {
        // ts is cast to TIMESTAMP at node 2 before sessionizing. The sessionize class is outside
        // fire.nodes.etl, so it is given with its package.
        Workflow wf = workflow(CHAIN, events(1), node("NodeCastColumnType", 2, "'inputCols':['ts'],'outputColType':'TIMESTAMP'"),
                node("fire.nodes.sessionize.NodeSessionize", 3, "'ipColumn':'ip','tsColumn':'ts'"));
        assertEquals("{'ip':'10.0.0.1','sessionId':0}\n{'ip':'10.0.0.1','sessionId':0}\n{'ip':'10.0.0.1','sessionId':1}\n{'ip':'10.0.0.2','sessionId':0}", rows(wf, 3));
        assertEquals("ip:STRING sessionId:INTEGER", outputSchema(wf, 3));
    }
}
