/*
 * Enum of value kinds: the six JSON kinds plus DSF.
 */
package app.json2;

public enum JsonType {
    STRING,
    NUMBER,
    OBJECT,
    ARRAY,
    BOOLEAN,
    NULL,
    DSF
}
