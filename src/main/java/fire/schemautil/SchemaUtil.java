/*
 * Helpers that turn column names into Column objects or positional indexes, build a StructType
 * from space-separated names and types, and read ML attribute metadata from a vector column. Each
 * overload that takes a space-separated string splits it on a single space and delegates to the
 * array form. Name lookups ignore case. getStructField finds its field through getColumnIndex, so
 * getColNamesForVectorAssembler follows the same matching rule.
 */
package fire.schemautil;

import fire.workflowengine.FireSchema;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.spark.ml.attribute.Attribute;
import org.apache.spark.ml.attribute.AttributeGroup;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONObject;

import scala.Option;
import scala.collection.Seq;
import scala.collection.mutable.ListBuffer;

public class SchemaUtil {

    public static Seq<Column> getColumnsAsSeq(Dataset<Row> df, String columns) {
        // The split uses exactly one space, so "a  b" yields an empty name between "a" and "b".
        String carr[] = columns.split(" ");
        return getColumnsAsSeq(df, carr);
    }

    public static Seq<Column> getColumnsAsSeq(Dataset<Row> df, String[] carr) {


        // ListBuffer is itself a Scala Seq, so it is returned as is, in input order. df.col throws
        // for a name it cannot resolve.
        ListBuffer<Column> list = new ListBuffer<Column>();
        for (String s : carr) {
            Column column = df.col(s);
            list.$plus$eq(column);
        }

        return list;
    }

    /**
     * The single column comes first, then the array in order. For example, "label" with {"a","b"}
     * gives [label, a, b].
     */
    public static Seq<Column> getColumnsAsSeq(Dataset<Row> df, String column, String[] columnArr) {


        ListBuffer<Column> list = new ListBuffer<Column>();
        Column col = df.col(column);
        list.$plus$eq(col);
        for (String s : columnArr) {
            col = df.col(s);
            list.$plus$eq(col);
        }

        return list;
    }

    public static int[] getColumnIndexes(Dataset<Row> df, String colstr) {
        String dcols[] = colstr.split(" ");
        return getColumnIndexes(df, dcols);
    }

    public static int[] getColumnIndexes(Dataset<Row> df, ArrayList<String> dcols) {
        String dcolsarr[] = dcols.toArray(new String[dcols.size()]);
        return getColumnIndexes(df, dcolsarr);
    }

    /**
     * Matching ignores case. If two columns differ only by case, the later one's index is kept. A
     * name that matches no column gets -1.
     */
    public static int[] getColumnIndexes(Dataset<Row> df, String[] dcols) {
        String columns[] = df.columns();
        int dcolsidx[] = new int[dcols.length];
        java.util.Arrays.fill(dcolsidx, -1);

        for (int i = 0; i < dcols.length; i++) {
            for (int j = 0; j < columns.length; j++) {
                if (dcols[i].compareToIgnoreCase(columns[j]) == 0) {
                    dcolsidx[i] = j;
                }
            }

        }

        return dcolsidx;
    }

    /**
     * Unlike getColumnIndexes, this returns the first case-insensitive match as soon as it is
     * found, or -1 when there is none.
     */
    public static int getColumnIndex(Dataset<Row> df, String col) {
        String columns[] = df.columns();

        for (int i = 0; i < columns.length; i++) {
            if (col.compareToIgnoreCase(columns[i]) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every column gets the ML type "numeric", whatever its SQL type. One token is added per entry
     * in coltypes, so "string double" gives two numeric entries.
     */
    public static StructType getSchema(String colnames, String coltypes) {

        String arr[] = coltypes.split(" ");
        String colmltypes = "";
        for (int i = 0; i < arr.length; i++) {
            colmltypes += "numeric ";
        }
        colmltypes.trim();

        return new FireSchema(colnames, coltypes, colmltypes).toSparkSQLStructType();
    }

    public static StructField getStructField(Dataset<Row> dataFrame, String colName) {
        // When the name matches no column, idx is -1 and the array access throws
        // ArrayIndexOutOfBoundsException.
        int idx = getColumnIndex(dataFrame, colName);
        StructType structType = dataFrame.schema();
        StructField[] fields = structType.fields();
        return fields[idx];
    }

    public static HashMap<Integer, String> getColumnMapping(StructField field) {
        // Maps each attribute position to its name. Option.get throws NoSuchElementException for
        // an attribute that has no name.
        AttributeGroup attributeGroup = AttributeGroup.fromStructField(field);
        HashMap<Integer, String> fieldMapping = new HashMap<Integer, String>();
        for (int i = 0; i < attributeGroup.size(); i++) {
            Attribute attribute = attributeGroup.getAttr(i);
            Option<String> attributeName = attribute.name();
            fieldMapping.put(i, attributeName.get());
        }
        return fieldMapping;
    }

    /**
     * Returns the List of Column Names As Array for Vector Assembler.
     */
    public static String[] getColNamesForVectorAssembler(Dataset<Row> dataFrame, String colName) throws Exception {
        //Step 1. Get the Vector Column's Struct Field
        StructField structField = getStructField(dataFrame, colName);

        // The metadata is expected to look like
        // {"ml_attr":{"attrs":{"numeric":[{"name":...},...]}}}. A missing key makes getJSONObject
        // or getJSONArray throw JSONException.
        String json = structField.metadata().json();
        JSONObject object = new JSONObject(json);

        JSONObject mlattr = object.getJSONObject("ml_attr");
        JSONObject attr = mlattr.getJSONObject("attrs");
        JSONArray numericArr = attr.getJSONArray("numeric");

        // Only names from the "numeric" group are read, in array order. Attributes in any other
        // group are left out of the result.
        String[] result = new String[numericArr.length()];
        for (int i = 0; i < numericArr.length(); i++) {
            result[i] = numericArr.getJSONObject(i).getString("name");
        }

        return result;
    }
}
