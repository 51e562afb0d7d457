/*
 * Four int constants holding string resource ids, usable wherever an Android string id is
 * expected.
 */
package resources;

/**
 * String resource ids.
 */
@SuppressWarnings({"ALL", "unused"})
public final class StringIds {

	public final static int stringIdOne = 2132017158;

	public final static int stringIdTwo = 2132017686;

	public final static int stringIdThree = 2132017698;

	public final static int stringIdFour = 2132017699;


}
