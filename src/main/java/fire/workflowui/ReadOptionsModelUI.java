package fire.workflowui;

import com.google.gson.Gson;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
		String json = gson.toJson(this);
		return json;
	}
	
	public static ReadOptionsModelUI fromJSON(String json)
	{
		Gson gson = new Gson();
		
		try
		{
			ReadOptionsModelUI readOptionsModelUI =  gson.fromJson(json, ReadOptionsModelUI.class);
			return readOptionsModelUI;
		}
		catch(Exception ex)
		{
			logger.error(ex.getMessage(), ex);
		}	
		
		return null;
	}
	
	public static void main(String[] args) 
	{
		ReadOptionsModelUI temp = new ReadOptionsModelUI();
		temp.put("aaa", "bbb");
		temp.put("ccc", "ddd");
		temp.put("eee", "fff");
		String json = temp.toJSON();
		logger.info(json);
		ReadOptionsModelUI temp1 = fromJSON(json);
		logger.info(temp1.toString());
	}

}
