/*
 * Checks how FireSchema maps type names to its Type values and how it sets each column's ML type.
 * The asserts show that getType takes editor names such as "int", upper-case JDBC names, Hive
 * names with precision or length, and a nested type, which falls back to STRING.
 */
package fire.workflowengine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fire.workflowengine.FireSchema.MLType;
import fire.workflowengine.FireSchema.Type;

import org.junit.jupiter.api.Test;

public class FireSchemaTest {

    @Test
    public void typeNamesOfTheEditorJdbcAndHive() {
        assertEquals(Type.INTEGER, FireSchema.getType("int"));
        assertEquals(Type.INTEGER, FireSchema.getType("INTEGER"));
        assertEquals(Type.LONG, FireSchema.getType("bigint"));
        assertEquals(Type.DECIMAL, FireSchema.getType("decimal(10,2)"));
        assertEquals(Type.STRING, FireSchema.getType("varchar(20)"));
        assertEquals(Type.TIMESTAMP, FireSchema.getType("Timestamp"));
        assertEquals(Type.VECTORUDT, FireSchema.getType("vectorudt"));
        assertEquals(Type.STRING, FireSchema.getType("array<string>"));
    }

    @Test
    public void mlTypesAreGivenOrFollowTheTypes() {
        // When ML types are given they are taken as written, so even the double column is TEXT.
        FireSchema given = new FireSchema("a b", "double string", "text text");
        assertArrayEquals(new MLType[] {MLType.TEXT, MLType.TEXT}, given.colMLTypes);

        // With nulls for ML types and formats, a numeric type such as double or bigint gives
        // NUMERIC and string gives TEXT; each column's format is an empty string.
        FireSchema derived = new FireSchema("a b c", "double string bigint", null, null);
        assertArrayEquals(new MLType[] {MLType.NUMERIC, MLType.TEXT, MLType.NUMERIC}, derived.colMLTypes);
        assertArrayEquals(new String[] {"", "", ""}, derived.colFormats);
    }
}
