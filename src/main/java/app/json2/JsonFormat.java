/*
 * Enum of three output styles: PLAIN, FORMATTED and HJSON.
 */
package app.json2;

public enum JsonFormat {
    PLAIN,
    FORMATTED,
    HJSON
}
