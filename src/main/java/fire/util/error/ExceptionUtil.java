package fire.util.error;

public class ExceptionUtil {

    /**
     * The message of the innermost cause, or its class name when it has none.
     */
    public static String getMessageToDisplay(Throwable ex) {
        Throwable cause = ex;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        return message == null ? cause.getClass().getName() : message;
    }
}
