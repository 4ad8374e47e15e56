/*
 * Converts the server's schema, sample-data, configuration, dataset-type, HDFS and Hive listing
 * objects, and string tables, to and from JSON with Gson. Each method builds its own Gson
 * instance, so none of them keeps state between calls. The tojson overloads are chosen by the
 * static type of the argument.
 */
package fire.httpserver;

import com.google.gson.Gson;

import fire.schema.SampleData;
import fire.workflowengine.DatasetType;
import fire.workflowengine.FireSchema;

import java.util.ArrayList;

public class HttpSerialization {

	public static String tojson_arraylist_fireschema(
			ArrayList<FireSchema> arr) {
		Gson gson = new Gson();
		return gson.toJson(arr);
	}

	public static ArrayList<FireSchema> fromjson_arraylist_fireschema(
			String json) {
		return null;
	}

	public static String tojson(FireSchema fireSchema) {
		Gson gson = new Gson();
		return gson.toJson(fireSchema);
	}

	public static FireSchema fromjson_fireschema(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, FireSchema.class);
	}

	public static String tojson_arraylist_string(ArrayList<String> fireSchema) {
		Gson gson = new Gson();
		return gson.toJson(fireSchema);
	}

	public static ArrayList<String> fromjson_arraylist_string(String json) {
		return null;
	}

	public static String tojson(SampleData sampleData) {
		Gson gson = new Gson();
		return gson.toJson(sampleData);
	}

	public static SampleData fromjson_sampledata(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, SampleData.class);
	}

	public static String tojson(ConfigurationService configurationService) {
		Gson gson = new Gson();
		return gson.toJson(configurationService);
	}

	public static ConfigurationService fromjson_configurationservice(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, ConfigurationService.class);
	}
	
	public static String tojson_arraylist_hdfsitem(ArrayList<HdfsItem> hdfsItems) {
		Gson gson = new Gson();
		return gson.toJson(hdfsItems);
	}

	public static ArrayList<HdfsItem> fromjson_arraylist_hdfsitem(String json) {
		return null;
	}
	
	public static String tojson(DatasetType datasetType) {
		Gson gson = new Gson();
		return gson.toJson(datasetType);
	}
	
	public static String tojson_arraylist_hivetable(ArrayList<HiveTable> hiveTables) {
		Gson gson = new Gson();
		return gson.toJson(hiveTables);
	}

	public static ArrayList<HiveTable> fromjson_arraylist_hivetable(String json) {
		return null;
	}
	
	public static String tojson_arraylist_hivedatabase(ArrayList<HiveDatabase> hiveDatabases) {
		Gson gson = new Gson();
		return gson.toJson(hiveDatabases);
	}

	public static ArrayList<HiveDatabase> fromjson_arraylist_hivedatabase(String json) {
		return null;
	}
	
	public static String tojson_arraylist_hivetablefield(ArrayList<HiveTableField> hiveTables) {
		Gson gson = new Gson();
		return gson.toJson(hiveTables);
	}

	public static ArrayList<HiveTableField> fromjson_arraylist_hivetablefield(String json) {
		return null;
	}
	
	/**
	 * Reads a nested JSON array such as [["a","b"],["c"]] into a jagged String[][], so rows may
	 * differ in length.
	 */
	public static String[][] fromjson_stringstring(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, String[][].class);
	}
	
	/**
	 * Serialises a row table such as the one getTableRows returns. A null cell becomes JSON null,
	 * and fromjson_stringstring reads it back as a null entry.
	 */
	public static String tojson(String[][] arr) {
		Gson gson = new Gson();
		return gson.toJson(arr);
	}
}
