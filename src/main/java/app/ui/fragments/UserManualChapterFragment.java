/*
 * Shows one user-manual chapter. The fragment is given a chapter index and title before display,
 * then reads chapter_<index>.json under user_manuals, shows the chapter's title and renders its
 * HTML contents, with ChapterImageGetter supplying the images. The index and title survive
 * recreation through the saved-instance bundle; device state and machine config play no part.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import codec.RetryPolicy;

import app.device3.PropertyValue;
import app.utils.AndroidUtils;

import com.misarex.app.ui.uiviews.CardTitleView;

import machine.data.MachineData;

import misarex.com.machremote.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManualChapterFragment extends MachFragment {
    private static final String TAG = UserManualChapterFragment.class.getSimpleName();
    private static final String KEY_CHAPTER_INDEX = "chapterIndex";
    private static final String KEY_CHAPTER_TITLE = "chapterTitle";
    private CardTitleView titleCardView;

    /**
     * These fields are package-private so ChapterImageGetter can read the title view's width.
     * chapterTitle and chapterIndex come from the setters or from the saved bundle.
     */
    String chapterTitle;
    TextView chapterTitleView;
    private TextView chapterContentsView;
    int chapterIndex;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_manua_chapter, container, false);
        titleCardView = (CardTitleView) view.findViewById(R.id.fragment_ctv);
        titleCardView.setIconVisibility(View.GONE);
        titleCardView.resetTitleMargin();
        chapterTitleView = (TextView) view.findViewById(R.id.chapter_title);
        chapterContentsView = (TextView) view.findViewById(R.id.chapter_contents);

        titleCardView.setText(chapterTitle);

        // Holds only the contents string, so the posted runnable can read it. If reading or
        // parsing fails, the object stays empty and optString returns an empty string, so no
        // contents are rendered.
        final JSONObject json = new JSONObject();
        // For example, index 3 gives chapter_3.json joined under user_manuals.
        String path = RetryPolicy.joinPath("user_manuals", "chapter_" + chapterIndex + ".json");
        try {
            String chapterJsonString = AndroidUtils.readText(getActivity(), path);
            JSONObject chapterJson = new JSONObject(chapterJsonString);
            json.put("contents", chapterJson.getString("contents"));
            chapterTitleView.setText(chapterJson.getString("title"));
        } catch (JSONException e) {
            Log.e(TAG, "Error reading chapter from cache");
            e.printStackTrace();
        }


        // Posted so it runs after the view is laid out, when chapterTitleView has a measured width
        // that ChapterImageGetter can scale images to.
        view.post(new Runnable() {
            @Override
            public void run() {
                int vieww = chapterTitleView.getWidth();

                chapterContentsView.setText(Html.fromHtml(json.optString("contents"), new ChapterImageGetter(UserManualChapterFragment.this), null));
            }
        });

        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (machHandler != null)
            onStateChanged(null, machHandler.getState2());
    }

    /**
     * Left empty because the chapter does not react to device state, so the replay in onResume has
     * no effect here.
     */
    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> changedValues) {

    }



    @Override
    public void onConfigChanged(MachineData md) {

    }

    public void setChapterIndex(Integer index){
        chapterIndex = index;
    }

    public void setChapterTitle(String title){
        chapterTitle = title;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (savedInstance != null) {
            // Missing keys fall back to the values already set through the setters.
            chapterIndex = savedInstance.getInt(KEY_CHAPTER_INDEX, chapterIndex);
            chapterTitle = savedInstance.getString(KEY_CHAPTER_TITLE, chapterTitle);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CHAPTER_INDEX, chapterIndex);
        outState.putString(KEY_CHAPTER_TITLE, chapterTitle);
    }
}
