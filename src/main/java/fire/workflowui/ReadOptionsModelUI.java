/*
 * Holds read options as string key/value pairs and converts them to and from a flat JSON object
 * through Gson.
 */
package fire.workflowui;

import com.google.gson.Gson;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Because this is a Hashtable, a put with a null key or value throws NullPointerException.
 */
public class ReadOptionsModelUI extends Hashtable<String, String> 
{
	static private final Logger logger = LoggerFactory.getLogger(ReadOptionsModelUI.class);

	private static final long serialVersionUID = 1L;

	public ReadOptionsModelUI()
	{
		
	}
	
	public String toJSON()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	/**
	 * Returns null instead of throwing when the text cannot be parsed, after logging the error, so
	 * callers must check for null.
	 */
	public static ReadOptionsModelUI fromJSON(String json)
	{
		Gson gson = new Gson();
		
		try
		{
			return gson.fromJson(json, ReadOptionsModelUI.class);
		}
		catch(Exception ex)
		{
			logger.error(ex.getMessage(), ex);
		}	
		
		return null;
	}
	
	public static void main(String[] args) 
	{
		ReadOptionsModelUI options = new ReadOptionsModelUI();
		options.put("aaa", "bbb");
		options.put("ccc", "ddd");
		options.put("eee", "fff");
		String json = options.toJSON();
		logger.info(json);
		ReadOptionsModelUI parsed = fromJSON(json);
		logger.info(parsed.toString());
	}

}
