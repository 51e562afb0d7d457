package app.notify;

import misarex.com.machremote.R;

/**
 * Attribute arrays of the app's custom views, read by index with obtainStyledAttributes.
 */
public class StyleableAttrs {

    /**
     * CardTitleView: 0 icon box size, 1 label gravity (1 = right), 2 label min width, 4 semi-bold
     * text, 5 title text.
     */
    public static final int[] checkAttrs = R.styleable.CardTitleView;

    /**
     * ArcProgress, in the order of its declare-styleable (angle, colours, max, progress, stroke
     * width, suffix text and size, text colour and size, unfinished colour).
     */
    public static final int[] drawerAttrs = R.styleable.ArcProgress;
}
