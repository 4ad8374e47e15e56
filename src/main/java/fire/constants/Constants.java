/*
 * String constants for content, action and path keys, plus the multipart/form-data content type.
 */
package fire.constants;

public interface Constants {

    static final String PARTIAL_CONTENT = "partialContent";
    static final String FULL_CONTENT = "fullContent";
    static final String ACTION = "action";
    static final String PATH = "path";
    static final String MULTIPART_CONTENT_TYPE = "multipart/form-data";

}
