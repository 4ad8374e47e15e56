package fire.nodes.etl;

import com.maxmind.geoip.LookupService;

import java.io.Serializable;

import org.apache.spark.sql.api.java.UDF1;

/**
 * Gives the country name of an IP address, looked up in a legacy GeoIP database file at path.
 * The file must be at the same path on the driver and on every executor.
 */
public class GeoIPUDF implements UDF1<String, String>, Serializable {
	private static final long serialVersionUID = 1L;
	private final String path;
	private transient LookupService lookupService;

	public GeoIPUDF(String path) {
		this.path = path;
	}

	@Override
	public String call(String ip) throws Exception {
		if (ip == null) {
			return null;
		}
		if (lookupService == null) {
			lookupService = new LookupService(path, LookupService.GEOIP_MEMORY_CACHE);
		}
		return lookupService.getCountry(ip.trim()).getName();
	}
}
