package fire.execute;

import java.util.Properties;

public class WorkflowExecuteUI {

    /**
     * Space separated key=value pairs; a token without exactly one "=" is skipped, and null or
     * blank gives none.
     */
    public static Properties varsStringtoProperties(String vars) {
        Properties properties = new Properties();
        if (vars == null) {
            return properties;
        }
        for (String token : vars.trim().split(" ")) {
            String[] keyValue = token.trim().split("=");
            if (keyValue.length == 2) {
                properties.setProperty(keyValue[0], keyValue[1]);
            }
        }
        return properties;
    }
}
