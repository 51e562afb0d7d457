/*
 * Generic confirmation dialog that reports true for yes and false for no to YesNoListener before
 * dismissing. Four constructors fill in the title and, depending on the overload, the subtitle and
 * the button texts, either from resource ids or from strings. Fields left null keep the layout's
 * defaults. onCreate applies the title and subtitle, and setupButtons applies the button texts.
 * The dialog cannot be cancelled, so the user can only close it through one of the two buttons.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import misarex.com.machremote.R;

public class YesNoDialog extends Dialog {

    private final Activity activity;
    private final String title;
    /**
     * Only the six-argument constructor sets this. While it is null the subtitle view keeps the
     * visibility the layout declares.
     */
    private String subtitle = null;
    /**
     * A null yesText or noText leaves the layout's own button text in place.
     */
    private String yesText = null;
    private String noText = null;
    private final YesNoListener listener;


    /**
     * The title id is resolved right away with getString, so an unknown id throws
     * Resources.NotFoundException here instead of in onCreate.
     */
    public YesNoDialog(Activity activity, int title, YesNoListener resultListener) {
        super(activity);
        this.activity = activity;
        this.title = activity.getString(title);
        this.listener = resultListener;

    }

    private void setupButtons() {
        Button yesButton = findViewById(R.id.turn_off_dialog_button_yes);
        Button noButton = findViewById(R.id.turn_off_dialog_button_no);

        // Each text is applied separately, so one custom label can be paired with the layout's
        // default for the other.
        if(yesText != null) {
            yesButton.setText(yesText);
        }

        if(noText != null) {
            noButton.setText(noText);
        }

        yesButton.setOnClickListener(this::onYesClick);
        noButton.setOnClickListener(this::onNoClick);
    }

    private void onYesClick(View v) {
        // The listener runs before dismiss, on the click's thread.
        listener.onResult(true);
        this.dismiss();
    }
    private void onNoClick(View v) {
        listener.onResult(false);
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yes_no_confirm_dialog);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = this.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView dialogTitle = findViewById(R.id.yes_no_confirm_dialog_title);
        dialogTitle.setText(title);


        TextView dialogSubtitle = findViewById(R.id.yes_no_confirm_dialog_subtitle);

        // The subtitle is made VISIBLE only when one is given. Otherwise nothing changes, and the
        // subtitle shows only if the layout itself declares it visible.
        if(subtitle != null) {
            dialogSubtitle.setText(subtitle);
            dialogSubtitle.setVisibility(View.VISIBLE);
        }

        setupButtons();

    }

    public YesNoDialog(Activity activity, int title, int yesText, int noText, YesNoListener resultListener) {
        super(activity);
        this.activity = activity;
        this.title = activity.getString(title);
        this.yesText = activity.getString(yesText);
        this.noText = activity.getString(noText);
        this.listener = resultListener;

    }

    public YesNoDialog(Activity activity, int title, int subtitle, int yesText, int noText, YesNoListener resultListener) {
        super(activity);
        this.activity = activity;
        this.title = activity.getString(title);
        this.subtitle = activity.getString(subtitle);
        this.yesText = activity.getString(yesText);
        this.noText = activity.getString(noText);
        this.listener = resultListener;
    }

    /**
     * The strings are used as given, so passing null for yesText or noText keeps the layout
     * default, as the three-argument constructor does.
     */
    public YesNoDialog(Activity activity, String title, String yesText, String noText, YesNoListener resultListener) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.yesText = yesText;
        this.noText = noText;
        this.listener = resultListener;
    }

    public interface YesNoListener {
        void onResult(boolean result);
    }

}
