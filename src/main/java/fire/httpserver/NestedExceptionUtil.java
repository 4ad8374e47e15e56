/*
 * Rethrows the deepest of up to two nested causes that is an Exception, otherwise the exception
 * itself, so it never returns normally.
 */
package fire.httpserver;

public class NestedExceptionUtil {

	public static void handleNestedException(Exception ex) throws Exception {
		if (ex.getCause() != null) {
			Throwable cause = ex.getCause();
			if (cause.getCause() != null) {
				Throwable causeOfCause = cause.getCause();
				if (causeOfCause != null && causeOfCause instanceof Exception) {
					throw (Exception) causeOfCause;
				}
			}
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
		}

		throw ex;
	}
}
