/*
 * Pairs a mime type with text content; isValid() accepts only a type/subtype with no slash or
 * whitespace in either part, plus non-empty content, e.g. "application/json" with "{}".
 */
package cattura.utils.parsing;

public class StringMimeType {
    private final String _mimeType;
    private final String _content;

    public StringMimeType(String mimeType, String content) {
        _mimeType = mimeType;
        _content = content;
    }

    public String getContent() { return _content; }
    public boolean isValid() { return _mimeType != null && _mimeType.matches("[^/\\s]+/[^/\\s]+") && _content != null && !_content.isEmpty(); }
}
