package app.utils;

/**
 * Receives the help page the user picked in the how-to-use dialog.
 */
public interface HelpChoiceListener {

    /**
     * Called with the URL of the chosen page, or with null when the dialog was closed without a
     * choice.
     */
    void onHelpChoice(String url);
}
