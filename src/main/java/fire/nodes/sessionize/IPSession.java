/*
 * Serializable bean for one IP and its session number; Spark builds ip and sessionId columns from
 * its getters.
 */
package fire.nodes.sessionize;

import java.io.Serializable;

public class IPSession implements Serializable
{
    private static final long serialVersionUID = 1L;
    public String ip;
    public int sessionId;

	public String getIp()
	{
		return ip;
	}

	public int getSessionId()
	{
		return sessionId;
	}
}
