/*
 * Holds a column schema as four parallel arrays, where index i describes column i by name, type,
 * format and ML type. A schema is built from space separated strings, from arrays or from a Spark
 * StructType, grows one column at a time through addColumn, and converts back to a Spark
 * StructType. Name lookups ignore case. Type names from several sources map onto the Type enum,
 * and unknown names become STRING. ML types are derived from the column types unless given.
 */
package fire.workflowengine;

import fire.httpserver.HttpSerialization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.spark.ml.linalg.SQLDataTypes;
import org.apache.spark.ml.linalg.VectorUDT;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * The schema of a DataFrame as the workflow sees it: a name, a type, a format and an ML type for
 * each column.
 */
public class FireSchema implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        STRING, INTEGER, LONG, DOUBLE, FLOAT, BOOLEAN, DECIMAL, DATE, TIMESTAMP, VECTORUDT
    }

    public enum MLType {
        NUMERIC, TEXT
    }

    /**
     * Empty arrays rather than null let addColumn extend a schema made by the no-argument
     * constructor.
     */
    public String[] colNames = new String[0];
    public Type[] colTypes = new Type[0];
    public String[] colFormats = new String[0];
    public MLType[] colMLTypes = new MLType[0];

    public FireSchema() {
    }

    /**
     * Space separated names, type names and ML type names ("numeric" or "text").
     */
    public FireSchema(String names, String types, String mlTypes) {
        this(names, types, null, mlTypes);
    }

    public FireSchema(String names, String types, String formats, String mlTypes) {
        // Names and types are split separately, so their counts can differ; when setColMLTypes
        // runs, it reads a missing type as STRING.
        colNames = names.trim().split("\\s+");
        String[] typeNames = types.trim().split("\\s+");
        colTypes = new Type[typeNames.length];
        for (int i = 0; i < typeNames.length; i++) {
            colTypes[i] = getType(typeNames[i]);
        }
        colFormats = formats == null ? new String[0] : formats.trim().split("\\s+");
        // Formats whose count differs from the names, including no formats at all, become one
        // empty string per column; e.g. names "a b" with formats "x" give "", "".
        if (colFormats.length != colNames.length) {
            setColFormats();
        }
        // Without ML type names, they are derived from colTypes; given names go through valueOf
        // after upper-casing, so "numeric text" gives NUMERIC, TEXT and an unknown name throws
        // IllegalArgumentException.
        if (mlTypes == null || mlTypes.trim().isEmpty()) {
            setColMLTypes();
        } else {
            String[] mlTypeNames = mlTypes.trim().split("\\s+");
            colMLTypes = new MLType[mlTypeNames.length];
            for (int i = 0; i < mlTypeNames.length; i++) {
                colMLTypes[i] = MLType.valueOf(mlTypeNames[i].toUpperCase());
            }
        }
    }

    public FireSchema(String[] names, Type[] types) {
        this(names, types, null);
    }

    public FireSchema(String[] names, Type[] types, String[] formats) {
        // The arrays are kept as given, so changes made through this schema reach the caller's
        // arrays until addColumn or removeColumn replaces them with copies.
        colNames = names;
        colTypes = types;
        colFormats = formats;
        if (formats == null || formats.length != names.length) {
            setColFormats();
        }
        setColMLTypes();
    }

    /**
     * The schema of a Spark DataFrame.
     */
    public FireSchema(StructType structType) {
        for (StructField field : structType.fields()) {
            // A VectorUDT field is recognised by its class; every other field goes by its Spark
            // type name, e.g. "decimal(10,2)", which getType turns into DECIMAL.
            Type type = field.dataType() instanceof VectorUDT ? Type.VECTORUDT : getType(field.dataType().typeName());
            addColumn(field.name(), type, null);
        }
        // Replaces the null ML types that addColumn stored with ones derived from the column
        // types.
        setColMLTypes();
    }

    public Type[] getColTypes() {
        return colTypes;
    }

    public String[] getColNames() {
        return colNames;
    }

    /**
     * Copies each array one element longer, so adding n columns one by one copies O(n²) elements;
     * the new column gets an empty format and mlType as given, null included.
     */
    public void addColumn(String name, Type type, MLType mlType) {
        int n = colNames.length;
        colNames = Arrays.copyOf(colNames, n + 1);
        colNames[n] = name;
        colTypes = Arrays.copyOf(colTypes, n + 1);
        colTypes[n] = type;
        colFormats = Arrays.copyOf(colFormats, n + 1);
        colFormats[n] = "";
        colMLTypes = Arrays.copyOf(colMLTypes, n + 1);
        colMLTypes[n] = mlType;
    }

    public int getColIdx(String name) {
        for (int i = 0; i < colNames.length; i++) {
            // The first match wins, so with columns "Id" and "ID" a lookup of either name always
            // returns the first.
            if (colNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public void removeColumn(String name) {
        int idx = getColIdx(name);
        if (idx < 0) {
            return;
        }
        // Rebuilds through addColumn and then writes each original format over addColumn's empty
        // one, so formats survive; only the first column matching the name is removed.
        FireSchema result = new FireSchema();
        for (int i = 0; i < colNames.length; i++) {
            if (i != idx) {
                result.addColumn(colNames[i], colTypes[i], colMLTypes[i]);
                result.colFormats[result.colFormats.length - 1] = colFormats[i];
            }
        }
        colNames = result.colNames;
        colTypes = result.colTypes;
        colFormats = result.colFormats;
        colMLTypes = result.colMLTypes;
    }

    /**
     * The given columns, in the given order; names not in the schema are left out.
     */
    public FireSchema getSchemaForColumns(String[] cols) {
        FireSchema result = new FireSchema();
        // A name listed twice in cols gives that column twice in the result.
        for (String col : cols) {
            int idx = getColIdx(col);
            if (idx >= 0) {
                result.addColumn(colNames[idx], colTypes[idx], colMLTypes[idx]);
                result.colFormats[result.colFormats.length - 1] = colFormats[idx];
            }
        }
        return result;
    }

    /**
     * The schema of a join using joinCol: the join column, then the other columns of this schema,
     * then those of the other one.
     */
    public FireSchema join(FireSchema other, String joinCol) {
        // A join column missing from this schema is left out, but it is still dropped from both
        // sides by name ignoring case; e.g. (id, a) joined with (ID, b) on "id" gives id, a, b.
        FireSchema result = getSchemaForColumns(new String[] {joinCol});
        for (FireSchema schema : new FireSchema[] {this, other}) {
            ArrayList<String> cols = new ArrayList<>(Arrays.asList(schema.colNames));
            cols.removeIf(col -> col.equalsIgnoreCase(joinCol));
            FireSchema rest = schema.getSchemaForColumns(cols.toArray(new String[0]));
            for (int i = 0; i < rest.colNames.length; i++) {
                // Only name, type and ML type are carried over, so these columns get empty
                // formats.
                result.addColumn(rest.colNames[i], rest.colTypes[i], rest.colMLTypes[i]);
            }
        }
        return result;
    }

    public void setColMLTypes() {
        colMLTypes = new MLType[colNames.length];
        for (int i = 0; i < colNames.length; i++) {
            // Columns past the end of colTypes count as STRING and so become TEXT.
            Type type = i < colTypes.length ? colTypes[i] : Type.STRING;
            switch (type) {
                case INTEGER: case LONG: case DOUBLE: case FLOAT: case DECIMAL: case VECTORUDT:
                    colMLTypes[i] = MLType.NUMERIC;
                    break;
                default:
                    colMLTypes[i] = MLType.TEXT;
            }
        }
    }

    public void setColFormats() {
        colFormats = new String[colNames.length];
        Arrays.fill(colFormats, "");
    }

    public StructType toSparkSQLStructType() {
        StructField[] fields = new StructField[colNames.length];
        for (int i = 0; i < colNames.length; i++) {
            // Every field is nullable, and formats and ML types are not part of the Spark schema.
            fields[i] = DataTypes.createStructField(colNames[i], getSparkSQLType(colTypes[i]), true);
        }
        return DataTypes.createStructType(fields);
    }

    public static DataType getSparkSQLType(Type type) {
        switch (type) {
            case INTEGER: return DataTypes.IntegerType;
            case LONG: return DataTypes.LongType;
            case DOUBLE: return DataTypes.DoubleType;
            case FLOAT: return DataTypes.FloatType;
            case BOOLEAN: return DataTypes.BooleanType;
            // Type keeps no precision, so Spark's default of precision 38 and scale 18 is used.
            case DECIMAL: return DecimalType.SYSTEM_DEFAULT();
            case DATE: return DataTypes.DateType;
            case TIMESTAMP: return DataTypes.TimestampType;
            case VECTORUDT: return SQLDataTypes.VectorType();
            default: return DataTypes.StringType;
        }
    }

    /**
     * The type for a type name of the workflow editor, of JDBC or Hive, or of Spark, in any case;
     * a length or precision in brackets is ignored. Any other name is a string.
     */
    public static Type getType(String typeName) {
        String name = typeName.trim().toLowerCase();
        // Cutting at the bracket turns "varchar(255)" into "varchar", which falls to STRING, and
        // "decimal(10,2)" into "decimal".
        int bracket = name.indexOf('(');
        if (bracket >= 0) {
            name = name.substring(0, bracket).trim();
        }
        switch (name) {
            case "int": case "integer": case "smallint": case "tinyint": case "short": case "byte":
                return Type.INTEGER;
            case "bigint": case "long":
                return Type.LONG;
            case "double": case "double precision":
                return Type.DOUBLE;
            case "float": case "real":
                return Type.FLOAT;
            case "boolean": case "bool":
                return Type.BOOLEAN;
            case "decimal": case "numeric":
                return Type.DECIMAL;
            case "date":
                return Type.DATE;
            case "timestamp":
                return Type.TIMESTAMP;
            case "vectorudt": case "vector":
                return Type.VECTORUDT;
            default:
                return Type.STRING;
        }
    }

    public static FireSchema fromJSON(String json) {
        return HttpSerialization.fromjson_fireschema(json);
    }
}
