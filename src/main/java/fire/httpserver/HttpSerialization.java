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
		String str = gson.toJson(arr);
		return str;
	}

	/**
	 * Gson is not consulted here; this always returns null whatever the input.
	 */
	public static ArrayList<FireSchema> fromjson_arraylist_fireschema(
			String json) {
		Gson gson = new Gson();
		ArrayList<FireSchema> arr = null;
		return arr;
	}

	public static String tojson(FireSchema fireSchema) {
		Gson gson = new Gson();
		String str = gson.toJson(fireSchema);
		return str;
	}

	public static FireSchema fromjson_fireschema(String json) {
		Gson gson = new Gson();
		// Fields absent from json keep Java defaults; Gson returns null for null or empty input.
		FireSchema wf = gson.fromJson(json, FireSchema.class);
		return wf;
	}

	public static String tojson_arraylist_string(ArrayList<String> fireSchema) {
		Gson gson = new Gson();
		String str = gson.toJson(fireSchema);
		return str;
	}

	/**
	 * Always returns null; the json argument is ignored.
	 */
	public static ArrayList<String> fromjson_arraylist_string(String json) {
		Gson gson = new Gson();
		ArrayList<String> arr = null;
		return arr;
	}

	public static String tojson(SampleData sampleData) {
		Gson gson = new Gson();
		String str = gson.toJson(sampleData);
		return str;
	}

	public static SampleData fromjson_sampledata(String json) {
		Gson gson = new Gson();
		SampleData sampleData = gson.fromJson(json, SampleData.class);
		return sampleData;
	}

	public static String tojson(ConfigurationService configurationService) {
		Gson gson = new Gson();
		String str = gson.toJson(configurationService);
		return str;
	}

	public static ConfigurationService fromjson_configurationservice(String json) {
		Gson gson = new Gson();
		ConfigurationService configurationService = gson.fromJson(json, ConfigurationService.class);
		return configurationService;
	}
	
	public static String tojson_arraylist_hdfsitem(ArrayList<HdfsItem> hdfsItems) {
		Gson gson = new Gson();
		String str = gson.toJson(hdfsItems);
		return str;
	}

	/**
	 * Always returns null; the json argument is ignored.
	 */
	public static ArrayList<HdfsItem> fromjson_arraylist_hdfsitem(String json) {
		Gson gson = new Gson();
		ArrayList<HdfsItem> arr = null;
		return arr;
	}
	
	public static String tojson(DatasetType datasetType) {
		Gson gson = new Gson();
		String str = gson.toJson(datasetType);
		return str;
	}
	
	public static String tojson_arraylist_hivetable(ArrayList<HiveTable> hiveTables) {
		Gson gson = new Gson();
		String str = gson.toJson(hiveTables);
		return str;
	}

	/**
	 * Always returns null; the json argument is ignored.
	 */
	public static ArrayList<HiveTable> fromjson_arraylist_hivetable(String json) {
		Gson gson = new Gson();
		ArrayList<HiveTable> arr = null;
		return arr;
	}
	
	public static String tojson_arraylist_hivedatabase(ArrayList<HiveDatabase> hiveDatabases) {
		Gson gson = new Gson();
		String str = gson.toJson(hiveDatabases);
		return str;
	}

	/**
	 * Always returns null; the json argument is ignored.
	 */
	public static ArrayList<HiveDatabase> fromjson_arraylist_hivedatabase(String json) {
		Gson gson = new Gson();
		ArrayList<HiveDatabase> arr = null;
		return arr;
	}
	
	public static String tojson_arraylist_hivetablefield(ArrayList<HiveTableField> hiveTables) {
		Gson gson = new Gson();
		String str = gson.toJson(hiveTables);
		return str;
	}

	/**
	 * Always returns null; the json argument is ignored.
	 */
	public static ArrayList<HiveTableField> fromjson_arraylist_hivetablefield(String json) {
		Gson gson = new Gson();
		ArrayList<HiveTableField> arr = null;
		return arr;
	}
	
	/**
	 * Expects a JSON array of string arrays, e.g. [["a","b"],["c"]]; inner arrays may differ in
	 * length.
	 */
	public static String[][] fromjson_stringstring(String json) {
		Gson gson = new Gson();
		String[][]  arr = gson.fromJson(json, String[][].class);
		return arr;
	}
	
	public static String tojson(String[][] arr) {
		Gson gson = new Gson();
		String str = gson.toJson(arr);
		return str;
	}
}
