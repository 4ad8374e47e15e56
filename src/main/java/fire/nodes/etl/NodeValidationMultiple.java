/*
 * Checks each row of the incoming Spark dataset column by column, appends an integer pass flag (1
 * or 0) and a text of failure reasons, then splits the rows by that flag. execute first turns the
 * configured string arrays into enums, column-typed values and integers. It then maps every row
 * through checkValidation, which runs up to three validate calls per column and joins their
 * results with two logical operators. compareValue backs the ordered comparisons, and
 * getOutputSchema declares the same two appended columns.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.util.helperclasses.StringBoolean;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.IntegerType;
import org.apache.spark.sql.types.LongType;
import org.apache.spark.sql.types.StringType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeValidationMultiple extends Node {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeValidationMultiple.class);
	
	/**
	 * Every array below is read by column position: entry i of functionsN, valuesN and conditionsN
	 * applies to inputCols[i], so each needs at least inputCols.length entries when execute runs.
	 * conditions1 links check 1 to check 2, conditions2 links check 2 to check 3, and an empty
	 * string means NONE.
	 */
	public String[] inputCols = { "id", "fn", "age", "city"};
	public String[] functions1 = { };
	public String[] values1 = { "" };
	public String[] conditions1 = { "" };
	public String[] functions2 = { };
	public String[] values2 = { "" };
	public String[] conditions2 = { "" };
	public String[] functions3 = { };
	public String[] values3 = { "" };

	public NodeValidationMultiple() {
		super();
	}
	
	public NodeValidationMultiple(int id, String name) {
		super(id, name);
	}
	
	public NodeValidationMultiple(int id, String name, String docFile) {
		this(id, name);
	}
	
	public NodeValidationMultiple(int id, String name, String docFile, Long windowLength) {
		this(id, name, docFile);
	}
	
	/**
	 * ovalue is cast to the column value's own type, which holds because toValues parses with the
	 * column's type. A null column value falls through to "Cannot compare", and a configured value
	 * that failed to parse arrives as null and raises "Value not specified".
	 */
	public int compareValue(String inputCol, Object inputColValue, Object ovalue) throws Exception {
		if(ovalue == null) throw new Exception("Value not specified for " + inputCol);
		if(inputColValue instanceof Integer) {
			return ((Integer)inputColValue).compareTo((Integer)ovalue);
		}
		else if(inputColValue instanceof Long) {
			return ((Long)inputColValue).compareTo((Long)ovalue);
		}
		else if(inputColValue instanceof Double) {
			return ((Double)inputColValue).compareTo((Double)ovalue);
		}else {
			throw new Exception("Cannot compare value for " + inputCol);
		} 
	}
	
	/**
	 * Returns the literal "true" on success or a message naming the failure, and the empty string
	 * for NONE via default. value is the raw configured text used in messages, ivalue its integer
	 * form for length checks, and ovalue its column-typed form.
	 */
	public String validate(Object inputColValue, String inputCol, ValidationFunction function, String value, int ivalue, Object ovalue) throws Exception {
		String reason = "";
		int comparison = 0; 
		switch(function){
		case IS_NULL:
			if(inputColValue==null) {
				reason = "true";
			}else {
				reason = inputCol + " is not null";
			}
			break;
		case IS_NOT_NULL:
			if(inputColValue!=null) {
				reason = "true";
			}else {
				reason = inputCol + " is null";
			}
			break;	
		case VALUE_EQUALS:
			if(inputColValue != null && inputColValue.equals(ovalue)) {
				reason = "true";
			}else {
				reason = inputCol + " is not equal to " + value;
			}
			break;
		case VALUE_GREATER_THAN:
			comparison = compareValue(inputCol, inputColValue, ovalue);
			if(comparison>0) {
				reason = "true";
			}else {
				reason = inputCol + " is not greater than " + value;
			}
			break;
		case VALUE_LESS_THAN:
			comparison = compareValue(inputCol, inputColValue, ovalue);
			if(comparison<0) {
				reason = "true";
			}else {
				reason = inputCol + " is not less than " + value;
			}
			break;
		case LENGTH_EQUALS:
			// Length checks pass only for String values, so numbers and null fail. A non-numeric
			// configured value gives ivalue 0, so with value "x", LENGTH_GREATER_THAN passes any
			// non-empty string.
			if(inputColValue instanceof String && inputColValue.toString().length()==ivalue) {
				reason = "true";
			}else {
				reason = inputCol + " value length is not equal to " + ovalue;
			}	
			break;
		case LENGTH_GREATER_THAN:
			if(inputColValue instanceof String && inputColValue.toString().length()>ivalue) {
				reason = "true";
			}else {
				reason = inputCol + " value length is not greater than " + ovalue;
			}	
			break;
		case LENGTH_LESS_THAN:
			if(inputColValue instanceof String && inputColValue.toString().length()<ivalue) {
				reason = "true";
			}else {
				reason = inputCol + " value length is not less than " + ovalue;
			}	
			break;	
		case IS_VALID_EMAIL_ADDRESS:
			// Accepts a local part of letters, digits, _, - and +, optionally dot-separated, then
			// @, then domain labels ending in one of two or more letters.
			final String EMAIL_PATTERN = 
					"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
			if(inputColValue != null && inputColValue.toString().matches(EMAIL_PATTERN)) {
				reason = "true";
			}else {
				reason = inputColValue + " is not a valid email address";
			}			
			break;
		case IS_VALID_DATE_FORMAT:
			// For this check the configured value is the SimpleDateFormat pattern itself.
			final String DATE_TIME_FORMAT = ovalue.toString();
			SimpleDateFormat sdfrmt = new SimpleDateFormat(DATE_TIME_FORMAT);
		     // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
		     // them over.
		     sdfrmt.setLenient(false);
		     try
		     {
		         //Try throw an exception when date not in valid format, or not wholly one
		    	 ParsePosition position = new ParsePosition(0);
		    	 // Parsing with a ParsePosition stops at the first unusable text instead of
		    	 // throwing, so the index must reach the full length. With pattern yyyy-MM-dd, a
		    	 // valid date plus one trailing character leaves the index one short and fails. A
		    	 // null value is checked as the text "null".
		    	 if (sdfrmt.parse(String.valueOf(inputColValue), position) == null || position.getIndex() != String.valueOf(inputColValue).length())
		    		 throw new ParseException(String.valueOf(inputColValue), position.getIndex());
		    	 reason = "true";
		     }catch (ParseException ex1) {
		    	reason = inputColValue + " is not a valid given date format " + DATE_TIME_FORMAT;
		     }						
			break;	
		default:
			break;
		}
		return reason;
	}
	
	public StringBoolean checkValidation(Row row, String inputCol, ValidationFunction function1, String value1, int ivalue1, Object ovalue1, LogicalOperator condition1, 
			ValidationFunction function2, String value2, int ivalue2, Object ovalue2, LogicalOperator condition2,
			ValidationFunction function3, String value3, int ivalue3, Object ovalue3) throws Exception {
		// The column is looked up by name in the row's schema, so a name in inputCols that is
		// missing from the data fails here.
		Object inputValue = row.get(row.schema().fieldIndex(inputCol));
		boolean validation_result = false;
		String validation_result_reason ="";
		String reason1 ="";
		String reason2 ="";
		String reason3 ="";
		if (function1 != ValidationFunction.NONE) {
			reason1 = validate(inputValue, inputCol, function1, value1, ivalue1, ovalue1);
		}
		if (function2 != ValidationFunction.NONE) {
			reason2 = validate(inputValue, inputCol, function2, value2, ivalue2, ovalue2);
		}
		if (function3 != ValidationFunction.NONE) {
			reason3 = validate(inputValue, inputCol, function3, value3, ivalue3, ovalue3);
		}
		// A condition counts only when the check after it exists; with function2 NONE, condition1
		// becomes NONE and reason1 alone decides.
		if(function2==ValidationFunction.NONE) {
			condition1 = LogicalOperator.NONE;
		}
		if(function3==ValidationFunction.NONE) {
			condition2 = LogicalOperator.NONE;
		}
		// Only these seven pairings are recognised; any other, such as condition1 NONE with
		// condition2 AND, leaves the result false. The == tests rely on validate returning the
		// same "true" literal.
		if(condition1==LogicalOperator.NONE && condition2==LogicalOperator.NONE) {
			if(reason1.equals("true")) {
				validation_result = true;
			}
		}
		else if(condition1==LogicalOperator.AND && condition2==LogicalOperator.NONE) {
			if(reason1 == "true" && reason2 =="true") {
				validation_result = true;
			}
		}
		else if(condition1==LogicalOperator.OR && condition2==LogicalOperator.NONE) {
			if(reason1 == "true" || reason2 =="true") {
				validation_result = true;
			}
		}else if(condition1==LogicalOperator.AND && condition2==LogicalOperator.AND) {
			if(reason1 == "true" && reason2 =="true" && reason3=="true") {
				validation_result = true;
			}
		}
		else if(condition1==LogicalOperator.AND && condition2==LogicalOperator.OR) {
			// Java precedence makes this (r1 AND r2) OR r3, while the OR-then-AND case below is
			// grouped as (r1 OR r2) AND r3, so both read left to right.
			if(reason1 == "true" && reason2 =="true" || reason3=="true") {
				validation_result = true;
			}
		}
		else if(condition1==LogicalOperator.OR && condition2==LogicalOperator.AND) {
			if((reason1 == "true" || reason2 =="true") && reason3=="true" ) {
				validation_result = true;
			}
		}
		else if(condition1==LogicalOperator.OR && condition2==LogicalOperator.OR) {
			if(reason1 == "true" || reason2 =="true" || reason3=="true" ) {
				validation_result = true;
			}
		}
		// Failure messages are kept even when the combined result passes: under OR, reason1
		// failing and reason2 "true" gives true with reason1's message. Messages are joined with "
		// , ", and empty reasons from absent checks are skipped.
		if(reason1 != "true") {
			validation_result_reason += reason1;
		}
		if(reason2 != "true" && !reason2.isEmpty()) {
			if(validation_result_reason=="") {
				validation_result_reason += reason2;
			}else {
				validation_result_reason += " , " + reason2;
			}
			
		}
		if(reason3 != "true" && !reason3.isEmpty()) {
			if(validation_result_reason=="") {
				validation_result_reason += reason3;
			}else {
				validation_result_reason += " , " + reason3;
			}			
		}
		return new StringBoolean(validation_result_reason, validation_result);
	}
	
	/**
	 * Standalone demo on a local two-thread session: reads data/people.json and appends a fixed
	 * flag 1 and the reason "bbb" to every row, without running any check.
	 */
	public static void main(String[] args) {
	    SparkSession spark = SparkSession
	      .builder()
	      .appName("Java Spark SQL basic example")
	      .master("local[2]")
	      .config("spark.some.config.option", "some-value")
	      .getOrCreate();
		
		Dataset<Row> dataFrame = spark
		  .read()
		  .json("data/people.json");
		
		dataFrame.show();
		
		StructType schema = dataFrame.schema();
		schema = schema.add(DataTypes.createStructField("validation_result", DataTypes.IntegerType, true));
		schema = schema.add(DataTypes.createStructField("validation_result_reason", DataTypes.StringType, true));
 	 	
 		JavaRDD<Row> newRows = dataFrame.toJavaRDD().map(new Function<Row, Row>() {
 			@Override
			public Row call(Row row) {
 				int validation_result = 1;
 				String validation_result_reason = "bbb";
				ArrayList<Object> arrayList = new ArrayList<Object>();
				for(int i=0; i < row.length(); i++) {
					arrayList.add(row.get(i));
				} 				    
				arrayList.add(validation_result);
				arrayList.add(validation_result_reason);
				return RowFactory.create(arrayList.toArray());
 			}
 		});
 		
 		Dataset<Row> outDf = spark.sqlContext().createDataFrame(newRows, schema);
 		outDf.show();
	}
	
	/**
	 * Empty strings map to NONE; other entries must match a constant name exactly, as valueOf
	 * throws IllegalArgumentException otherwise.
	 */
	private ValidationFunction[] toValidationFunction(String[] functions) {
		ValidationFunction[] result = new ValidationFunction[functions.length];
		for(int i=0; i < functions.length; i++) {
			if(functions[i].length()==0) {
				result[i] = ValidationFunction.NONE;
			}else {
				result[i] = ValidationFunction.valueOf(functions[i]);
			}
		}
		return result;
	}
	
	private LogicalOperator[] toLogicalOperator(String[] operators) {
		LogicalOperator[] result = new LogicalOperator[operators.length];
		for(int i=0; i < operators.length; i++) {
			if(operators[i].length()==0) {
				result[i] = LogicalOperator.NONE;
			}else {
				result[i] = LogicalOperator.valueOf(operators[i]);
			}
		}
		return result;
	}
	
	/**
	 * Parses each value to the type of its column, for integer, long, double and string columns only.
	 * Parse failures and other column types give null, which compareValue reports as "Value not
	 * specified". values must not be longer than columns.
	 */
	private Object[] toValues(StructType schema, String [] columns, String[] values) {
		Object[] result = new Object[values.length];
		for(int i=0; i < values.length; i++) {
			String colName = columns[i];
			String value = values[i];
			StructField column = schema.apply(colName);
			DataType columnType = column.dataType();
			Object obj = null;
			try {
				if(columnType instanceof IntegerType) {
					obj = Integer.parseInt(value); 
				}else if(columnType instanceof LongType) {
					obj = Long.parseLong(value);
				}else if(columnType instanceof DoubleType) {
					obj = Double.parseDouble(value);
				}else if(columnType instanceof StringType) {
					obj = value;
				}
			}catch(Exception ex) {
				obj = null;
			}
			result[i] = obj;
		}
		return result;
	}
	/**
	 * Integer form of each configured value for the length checks; text that is not a whole
	 * number, including the empty string, becomes 0.
	 */
	private int[] toIntValues(StructType schema, String [] columns, String[] values) {
		int[] result = new int[values.length];
		for(int i=0; i < values.length; i++) {
			String colName = columns[i];
			String value = values[i];
			int temp = 0;
			try {
				temp = Integer.parseInt(values[i]);
			}catch(Exception ex) {
				temp = 0;
			}
			result[i] = temp;
		}
		return result;
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
		// The extended schema is needed by createDataFrame below, and toValues can look up columns
		// in it because the original columns keep their names.
		StructType schema = dataFrame.schema();
		schema = schema.add(DataTypes.createStructField("validation_result", DataTypes.IntegerType, true));
		schema = schema.add(DataTypes.createStructField("validation_result_reason", DataTypes.StringType, true));
        // The conversions run once on the driver, so a bad enum name fails before any row is
        // processed, and the final arrays can be captured by the row function.
        final ValidationFunction[] vfunctions1 = toValidationFunction(functions1);
        final ValidationFunction[] vfunctions2 = toValidationFunction(functions2);
        final ValidationFunction[] vfunctions3 = toValidationFunction(functions3);
        
        final LogicalOperator[] lconditions1 = toLogicalOperator(conditions1);
        final LogicalOperator[] lconditions2 = toLogicalOperator(conditions2);
        
        final Object[] ovalues1 = toValues(schema, inputCols, values1);
        final Object[] ovalues2 = toValues(schema, inputCols, values2);
        final Object[] ovalues3 = toValues(schema, inputCols, values3);
        
        final int[] ivalues1 = toIntValues(schema, inputCols, values1);
        final int[] ivalues2 = toIntValues(schema, inputCols, values2);
        final int[] ivalues3 = toIntValues(schema, inputCols, values3);
        
 		// The function reaches inputCols, the values arrays and checkValidation through the
 		// enclosing node, so the node is serialized with it.
 		JavaRDD<Row> newRows = dataFrame.toJavaRDD().map(new Function<Row, Row>() {
 			@Override
 			public Row call(Row row) throws Exception {
 				boolean validation_result = true;
 				String validation_result_reason ="";
 				// A row passes only if every column passes. Each failing column adds its reasons
 				// after a leading " | ", so one failure on age gives " | age is not greater than
 				// 18".
 				for(int i=0; i<inputCols.length; i++) {
 					StringBoolean result = checkValidation(row, inputCols[i], vfunctions1[i], values1[i], ivalues1[i], ovalues1[i], lconditions1[i], vfunctions2[i], values2[i], ivalues2[i], ovalues2[i], lconditions2[i], vfunctions3[i], values3[i], ivalues3[i], ovalues3[i]);
 					if(result!=null){
 						if(validation_result==true && result.b==true) {
 							validation_result = true;
 						}else {
 							validation_result = false;
 						}
 						if(result.b==false) {
 							validation_result_reason += " | " + result.str;
 						}
 		 			}
 				} 				
 				ArrayList<Object> arrayList = new ArrayList<Object>();
 				for(int i=0; i < row.length(); i++) {
 						arrayList.add(row.get(i));
 				} 	
 				// Stored as 1 or 0 to match the IntegerType field added to the schema and the
 				// filters below.
 				int validation_result_int = 1;
 				if(validation_result==false) {
 					validation_result_int = 0;
 				}
 				arrayList.add(validation_result_int);
 				arrayList.add(validation_result_reason);
 				return RowFactory.create(arrayList.toArray());
 			}
 		});
 		
 		Dataset<Row> outDf = jobContext.sqlctx().createDataFrame(newRows, schema);
 		outDf.show();
 		// Split rows into those that passed and those that failed validation
		Dataset<Row> outDf_1 = outDf.filter("validation_result = 1");
		Dataset<Row> outDf_0 = outDf.filter("validation_result = 0");
		// Both subsets are passed on, then executeNextNodes runs with only the passing rows.
		passDataFrameToNextNodes(jobContext, outDf_1, outDf_0);
		executeNextNodes(jobContext, outDf_1);
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Must name and order the columns as execute appends them, so that downstream schemas
		// match the data produced.
		inputSchema.addColumn("validation_result", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);
		inputSchema.addColumn("validation_result_reason", FireSchema.Type.STRING, FireSchema.MLType.TEXT);
		return inputSchema;
	}
	
}
