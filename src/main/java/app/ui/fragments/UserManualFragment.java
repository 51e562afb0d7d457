/*
 * Shows a vehicle's user manual as sections in a spinner, where each section has a floor image
 * with numbered hotspot buttons and a list of hotspot names that open a chapter screen. onCreate
 * reads the vehicle config, builds the query parameters and a device-list request body, creates
 * the Manuals holder and starts a background load. onActivityCreated then shows the cached
 * sections at once, or shows the loading indicator until the fetch callback ends. Manuals reads
 * the cached JSON and posts to the server, then downloads changed backgrounds and chapters into
 * the user_manuals folder, rewrites the cache and reports whether anything changed. Most view
 * updates are posted with runOnUiThread behind checks that the activity is still running.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.activity.MainActivity.FragmentBackstackManager;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.lib.misc.utils.misc.exceptions.RequestFailedException;

import analytics.AppConstants;
import app.callback2.Callback;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.loading.LoadingIndicator;
import app.net.HttpClient;
import app.utils.AndroidUtils;
import app.utils.AndroidUtils.LapTimer;
import codec.RetryPolicy;
import spinneradapter.SelectionHighlightAdapter;
import machine.data.MachineData;
import misarex.com.machremote.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManualFragment extends MachFragment {

	private static final String TAG = UserManualFragment.class.getSimpleName();
	/**
	 * Side length in pixels of each square hotspot button, taken from 25 sp. Half of it is
	 * subtracted from the margins to center a button on its point, and half is added to the floor
	 * layout height.
	 */
	private static final int hotspotSize = UiMessages.spToPx(25);

    private ImageView floorImage;
    private RelativeLayout floorLayout;
    private LinearLayout hotspotListLayout;
    private LinearLayout loadingLayout;
    private LinearLayout contentLayout;
    private TextView messageView;
    private Spinner sectionSpinner;
    private LayoutInflater inflater;
    private View.OnClickListener hotspotClickListener;
    private AdapterView.OnItemSelectedListener spinnerItemListener;
    private LoadingIndicator loadingAnimation;
    private SharedPreferences preferences;
	private Manuals manuals;
	private JSONObject requestBody;
    /**
     * Decoded backgrounds keyed by backgroundFile, so sections that share a file name decode it
     * only once.
     */
    private final HashMap<String, Bitmap> bitmapCache = new HashMap<>();

    private String model = "genericRV";
    private String season = null;
    private String techNumber = null;
    private String variant = null;
    private String chassisNumber = null;
    private String chassisId = null;
    /**
     * These values are defaults that onCreate overwrites. manualsKey must hold its final value
     * before Manuals is constructed, because that constructor builds the cache file name from it.
     */
    private String manualsKey = "demo";

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LapTimer lapTimer = new LapTimer("UMANUAL", "onCreateView");

        View v = inflater.inflate(R.layout.fragment_user_manual, container, false);
        CardTitleView fragmentCTV = v.findViewById(R.id.fragment_ctv);
        fragmentCTV.setIconVisibility(View.GONE);
        fragmentCTV.resetTitleMargin();

        // Kept for addHotspotViews. It is taken from the activity rather than the parameter, which
        // is only valid during this call.
        this.inflater = LayoutInflater.from(getActivity());
        loadingLayout = v.findViewById(R.id.animation_with_message);
        contentLayout = v.findViewById(R.id.user_manual_content);
        messageView = v.findViewById(R.id.animation_message);
        sectionSpinner = v.findViewById(R.id.spinner);
		floorImage = v.findViewById(R.id.background_floor);
		floorLayout = v.findViewById(R.id.relative_floor);
		hotspotListLayout = v.findViewById(R.id.listLayout);

		spinnerItemListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("UMANUAL", "spinner onItemSelected()");
                // The tag holds the last position already applied, so picking the same item again
                // does nothing. populateSpinnerSections2 clears it so a restored selection is
                // always applied.
                if (parent.getTag() != null && (Integer) parent.getTag() == position)
                    return;
                // Ignores selections made before sections are loaded, or positions past the end of
                // a shorter section list.
                if (manuals == null || manuals.sections.size() <= position)
                    return;
				Section section = manuals.sections.get(position);

				populateHotspots2(section);
                parent.setTag(position);
                SharedPreferences.Editor editor = preferences.edit();
                // Saved so setSpinnerAdapter can restore it later. For example, choosing the third
                // section stores 2.
                editor.putInt("selected_s", position);
                editor.apply();
            }

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		};
		hotspotClickListener = this::onHotspotClicked;

        lapTimer.logElapsed();

		return v;
    }

	@Override
	public void onStop() {
		super.onStop();
		// Stops the loading animation and shows the content layout, so the animation does not keep
		// running while the fragment is stopped.
		setLoading(false);
	}

    @Override
    public void onResume() {
		super.onResume();
		if (machHandler != null)
			onStateChanged(null, machHandler.getState2());
    }

    /**
     * Callers include background threads such as the fetch callback, so the view change is posted
     * to the UI thread. It is dropped once the activity is finishing.
     */
    private void setLoading(boolean isLoading) {
		Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> showLoading(isLoading));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            loadingAnimation = new LoadingIndicator(activity);
            // The spinner listener and setSpinnerAdapter both read this, so it must exist before
            // any sections are shown.
            preferences = activity.getSharedPreferences("user_manuals_prefs", Context.MODE_PRIVATE);
        }

        try {
            // Without a callback this only parses the cache and never fetches. A true result means
            // cache text existed, so the sections are shown now; otherwise the indicator stays
            // until the callback from onCreate calls setLoading(false).
            if (manuals.loadFromCache(null)) {
                setLoading(false);
                populateSpinnerSections2(manuals);
            } else {
                setLoading(true);
            }
        } catch (Throwable e) {
            // Reached for parse errors, and for the IllegalStateException thrown when the activity
            // is no longer running.
            showMessage(getString(R.string.manual_unknown_error));
            Log.e(TAG, "Error loading manuals cache:" + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MachApp app = (MachApp) getActivity().getApplication();
		Motorhome motorhome = app.getMotorhome();
		if (motorhome == null) {
			// This should not happen.
			Log.e(TAG, "This should not happen. Fix the issue somwwhere else");
			FirebaseCrashlytics.getInstance().log("Motorhome instance null in fragment onCreate. Fix the issue somwwhere else");
			// On this return manuals stays null and no load starts.
			return;
		}

        app.sendScreenEvent(AppConstants.Screen.SCREEN_MAIN_USER_MANUAL.name());

        MachineData config = motorhome.getConfig();
        model = config.getVehicleModel();
        manualsKey = config.getMachId();
        techNumber = config.getLoadValue();
        season = config.getSeason();
        variant = config.getVariant();
        chassisNumber = config.getChassisNumber();
        chassisId = config.getChassisId();

        // Builds the body {"devices": [...]} that is posted with every manuals fetch. Chapter
        // downloads send no body.
        requestBody = new JSONObject();
        JSONArray devices = new JSONArray();
		for (String dev : config.getDevices()) {
			devices.put(dev);
		}
        try {
            requestBody.put("devices", devices);
        } catch (JSONException e) {
            Log.e(TAG, "Error constructing devices JSON for POST request for the server");
        }

		// The Manuals constructor reads model, the optional config fields and manualsKey, so it
		// has to come after the assignments above.
		manuals = new Manuals(app.getAnalyticsStore(), getString(R.string.manual_api_url));
		Callback<Boolean> callback = new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean isNew) {
				setLoading(false);
				if (isNew)
                    populateSpinnerSections2(manuals);
			}

            @Override
            public void onError(Throwable e) {
                // Once detached, getString would fail, so errors that arrive late are dropped.
                if (getActivity() == null)
                    return;

                if (e instanceof RequestFailedException) {
                    RequestFailedException rfe = (RequestFailedException) e;

                    // The code comes either from the HTTP layer or from an error object in the
                    // response (see parseResponse). 402 and 403 get specific messages, and any
                    // other code leaves the current message unchanged.
                    if (rfe.getStatusCode() == 402) {
                        if (model == null) {
                            showMessage(getString(R.string.manual_no_layout_error_null_model));
                        } else {
                            showMessage(getString(R.string.manual_no_layout_error, model));
                        }
                    } else if (rfe.getStatusCode() == 403) {
                        showMessage(getString(R.string.manual_multiple_layouts_error, model));
                    }
                } else {
                    showMessage(getString(R.string.manual_unknown_error, model));
                }
            }
        };
		// Runs on a background executor because loadFromCache reads a file. That call also starts
		// the network fetch.
		AsyncTask.execute(() -> loadManuals(callback));
    }

    private void loadManuals(Callback<Boolean> callback) {
        try {
            if (getActivity() != null)
                showMessage(getString(R.string.manual_downloading_chapter_info));
        	// This is the only load that passes a callback, so it is the one that triggers the
        	// server fetch.
        	manuals.loadFromCache(callback);
        } catch (Throwable e) {
            if (getActivity() != null)
                showMessage(getString(R.string.manual_unknown_error, model));
            Log.e(TAG, "Error loading manuals cache:" + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The list rows are added on the UI thread right away. The buttons on the image come later
     * from placeHotspots, once loadBackground has decoded the bitmap on a worker thread.
     */
    private void populateHotspots2(Section section) {
        Log.d("UMANUAL", "populateHotspots()");

        AsyncTask.execute(() -> loadBackground(section));

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;
        activity.runOnUiThread(() -> addHotspotViews(section));
    }

    private void populateSpinnerSections2(Manuals manuals) {
        Log.d("UMANUAL", "populateSpinnerSections()");

        // Prevent onItemSelected from firing in the spinner

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;

        // Clearing the tag stops onItemSelected from treating the restored position as an
        // already-applied repeat.
        sectionSpinner.setTag(1);
        sectionSpinner.setOnItemSelectedListener(null);
        sectionSpinner.setTag(null);

        // This may run on a background thread from the fetch callback, so only the adapter is
        // built here and it is attached on the UI thread. Each spinner label comes from
        // Section.toString.
        ArrayAdapter<Section> adapter = new SelectionHighlightAdapter<>(
                activity, R.layout.spinner_item_main, manuals.sections);

		activity.runOnUiThread(() -> setSpinnerAdapter(adapter));
    }

    private void showMessage(String message) {
		Activity activity = getActivity();
        // Also checks isDestroyed, because a message can arrive from a background fetch long after
        // the screen is gone.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(() -> setMessageText(message));
        }
    }

    private void showLoading(boolean isLoading) {
        if (isLoading) {
            loadingLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            // loadingAnimation is created in onActivityCreated, and this must run on the UI
            // thread.
            loadingAnimation.start();
        } else {
            loadingAnimation.stop();
            loadingLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setMessageText(String text) {
        messageView.setText(text);
    }

    private void setSpinnerAdapter(ArrayAdapter<?> adapter) {
        sectionSpinner.setAdapter(adapter);
        adapter.setDropDownViewResource(R.layout.spinner_item_popup);

        // Restores the last chosen section, or the first one when nothing has been saved yet.
        int selectedSpinnerItem = preferences.getInt("selected_s", 0);
        sectionSpinner.setSelection(selectedSpinnerItem);

        // The listener is attached again only after the adapter and selection are in place.
        sectionSpinner.setOnItemSelectedListener(spinnerItemListener);
    }

    private void addHotspotViews(Section section) {
        // Clears the previous section's rows and its Button children. Only Buttons are removed
        // from floorLayout, so the floor image view stays in place.
        hotspotListLayout.removeAllViews();

        // The buttons are collected before removal, because removing children while indexing them
        // would skip every child after a removed one.
        ArrayList<View> hotspots = new ArrayList<>(floorLayout.getChildCount());
        for (int i = 0; i < floorLayout.getChildCount(); i++) {
            View view = floorLayout.getChildAt(i);
            if (view instanceof Button)
                hotspots.add(view);
        }
        for (View v : hotspots) {
            floorLayout.removeView(v);
        }

        // Add names of all hotspots on the bottom list
        for (Hotspot hotspot : section.hotspots) {
            LinearLayout listItem = (LinearLayout) inflater.inflate(R.layout.user_manual_hotspot_list_item, null);
            // The row and its number button both carry the chapterId tag, so onHotspotClicked
            // works whichever one is tapped.
            listItem.setTag(hotspot.chapterId);
            listItem.setOnClickListener(hotspotClickListener);

            Button hotspotView = listItem.findViewById(R.id.btn_hotspot);
            hotspotView.setTag(hotspot.chapterId);
            hotspotView.setOnClickListener(hotspotClickListener);

            // Hotspots without a position show no index, since they have no matching button on the
            // image.
            if (hotspot.hasPosition())
                hotspotView.setText(String.valueOf(hotspot.index));

            TextView textView = listItem.findViewById(R.id.hotspot_name);
            textView.setText(hotspot.name);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0,0,0, (int) UiMessages.dpToPx(8));
            hotspotListLayout.addView(listItem, params);
        }
    }

    /**
     * Runs on a worker thread. It reads floorImage's width there, so an image view not yet laid
     * out gives a width of 0 and hence a target height of 0.
     */
    private void loadBackground(Section section) {
        try {
            Bitmap bitmap = section.getBackground2();
            if (bitmap == null)
                return;

            int sourceHeight = bitmap.getHeight();
            int sourceWidth = bitmap.getWidth();
            int targetWidth = floorImage.getWidth();
            // Keeps the aspect ratio. For example, a 1000x500 bitmap at width 720 gives 0.5 * 720
            // = 360.
            int targetHeight = (int) (1.0 * sourceHeight / sourceWidth * targetWidth);

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing())
                return;

            activity.runOnUiThread(() -> placeHotspots(bitmap, targetHeight, section, targetWidth));
        } catch (Throwable e) {
            showMessage(getString(R.string.manual_unknown_error));
            Log.e(TAG, "Error loading manuals cache:" + e.getMessage());
        }
    }

    private void placeHotspots(Bitmap bitmap, int targetHeight, Section section, int targetWidth) {
        floorImage.setImageBitmap(bitmap);
        floorImage.setAdjustViewBounds(true);
        // Adds half a button of height so buttons centered near the bottom edge are not clipped.
        floorLayout.getLayoutParams().height = targetHeight + hotspotSize / 2;

        for (Hotspot hotspot : section.hotspots) {
            Button hotspotButton = createHotspotButton(hotspot);
            if (hotspotButton == null) {
                continue;
            }
            if (!hotspot.hasPosition())
                continue;
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) hotspotButton.getLayoutParams();
            // left and top are percentages of the image size, shifted by +1 and -4 points, and
            // half a button is subtracted to center it. For example, with width 720, left 50 and a
            // 66 px button: 720 * 51 / 100 = 367, minus 33 gives 334.
            rl.leftMargin = (int) (targetWidth * (hotspot.left + 1) / 100.0) - hotspotSize / 2;
            rl.topMargin = (int) (targetHeight * (hotspot.top - 4) / 100.0) - hotspotSize / 2;
            floorLayout.addView(hotspotButton, rl);
        }
    }

    /**
     * Returns null when the activity is gone, and placeHotspots then skips that hotspot.
     */
    private Button createHotspotButton(Hotspot hotspot) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return null;

        Button hotspotButton = new Button(activity);
        hotspotButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.hotspot_button));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(hotspotSize, hotspotSize);
        hotspotButton.setLayoutParams(layoutParams);
        hotspotButton.setPadding(0, 0,0, 0);
        if (hotspot.hasPosition())
            hotspotButton.setText(String.valueOf(hotspot.index));
        hotspotButton.setTextColor(getResources().getColor(R.color.white));
        hotspotButton.setId(View.generateViewId());
        hotspotButton.setTag(hotspot.chapterId);
        hotspotButton.setOnClickListener(hotspotClickListener);
        return hotspotButton;
    }

    /**
     * The view is a list row or a hotspot button, and its tag is the Integer chapterId. The
     * chapter title is the name of the section currently selected in the spinner.
     */
    private void onHotspotClicked(View linearLayout) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "User somehow clicked the button on unexisting activity");
            return;
        }

        FragmentBackstackManager backstackManager = activity.getBackstackManager();
        UserManualChapterFragment fragment = (UserManualChapterFragment) activity.getBackstackManager().createFragment("ManualsChapter");
        fragment.setChapterIndex((Integer) linearLayout.getTag());
        fragment.setChapterTitle(sectionSpinner.getSelectedItem().toString());
        backstackManager.addFragment(fragment, "ManualsChapter");
    }

    /**
     * Resolves both paths canonically and requires the child to start with the folder path plus a
     * separator. So "img/a.png" passes, while "../a.png" or a sibling such as "user_manuals2"
     * fails. Null, empty names and IOExceptions give false.
     */
    private static boolean isInsideFolder(String folder, String name) {
        if (name == null || name.isEmpty())
            return false;
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return new File(folder, name).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * No reaction to state changes. onResume forwards the current state here.
     */
    @Override
    public void onStateChanged(Throwable e, Map<String, PropertyValue> changedProperties) {
    }

    @Override
    public void onConfigChanged(MachineData config) {
    }

    /**
     * Holds one parsed manual (sections, raw JSON, modified time) and performs the cache and
     * network work. parseResponse also creates instances that act only as containers for a
     * response.
     */
    private class Manuals {
        private List<Section> sections = new ArrayList<>();
        private long modified;
        private String json;
        /**
         * Fixed at construction from manualsKey, for example user_manuals/<key>.json.
         */
        private final String cacheFile = RetryPolicy.joinPath("user_manuals", manualsKey + ".json");
		private final HttpClient api;
		private final String baseUrl;
		private final String manualsUrl;
		private final String chapterUrl;
		/**
		 * Built once. The optional keys are present only when the config value was non-null, and
		 * lang is the default locale's language at construction time.
		 */
		private final HashMap<String, String> queryParams;
		private final HashMap<String, String> headers;

		public Manuals(HttpClient api, String baseUrl) {
			this.api = api;
			this.baseUrl = baseUrl;
			// The endpoint names are appended directly, so baseUrl must already end with its
			// separator.
			this.manualsUrl = baseUrl + "get-manuals";
			this.chapterUrl = baseUrl + "get-chapter";
			queryParams = new HashMap<>();
            queryParams.put("model", model);
			queryParams.put("lang", Locale.getDefault().getLanguage());
            if (techNumber != null)
            	queryParams.put("techNum", techNumber);
            if (season != null)
            	queryParams.put("season", season);
            if (variant != null)
            	queryParams.put("variant", variant);
            if (chassisNumber != null)
            	queryParams.put("chassisNumber", chassisNumber);
            if (chassisId != null)
            	queryParams.put("chassisId", chassisId);
			headers = new HashMap<>();
			headers.put("token", "YOUR_API_TOKEN");
		}

		private void fetchAsync(Callback<Boolean> callback) {
			AsyncTask.execute(() -> fetchManuals(callback));
		}

		public boolean loadFromCache(Callback<Boolean> callback) throws JSONException, RequestFailedException {
			FragmentActivity activity = getActivity();
			if (activity == null || activity.isFinishing()) {
				throw new IllegalStateException("Cannot load UserManual, because activity is not running!");
			}

			// Read on every call, even when sections are loaded, because both the return value and
			// the early onSuccess depend on it.
			String text = AndroidUtils.readText(activity, this.cacheFile);
			// The cache is parsed only while no sections are loaded. Later calls, for example the
			// second of the onCreate and onActivityCreated loads, do not parse it again.
			if (this.sections.size() == 0) {
				if (text != null && !text.isEmpty()) {
					this.copyFrom(parseResponse(text));

					// Decodes each distinct background file once into bitmapCache, so the first
					// section selection does not wait on disk.
					HashSet<String> keys = new HashSet<>();
					for (Section s : this.sections) {
						if (keys.contains(s.backgroundFile))
							continue;
						keys.add(s.backgroundFile);
						s.getBackground2();
					}
				}
			} else if (callback != null) {
				callback.onSuccess(text != null);
			}
			// Only a call with a callback fetches, so the result reaches the UI and one fetch runs.
			if (callback != null)
				fetchAsync(callback);
			// Reports only whether cache text existed, not whether it was parsed on this call.
			return text != null;
		}

		/**
		 * Collects matching hotspots across all sections, because several markers may link to the
		 * same chapter.
		 */
		private List<Hotspot> getHotspotsForChapter(int chapterId) {
        	ArrayList<Hotspot> result = new ArrayList<>();
        	for (Section s : this.sections) {
        		for (Hotspot h : s.hotspots) {
        			if (h.chapterId == chapterId)
        				result.add(h);
				}
			}
        	return result;
		}

		private List<Hotspot> getAllHotspots() {
			ArrayList<Hotspot> result = new ArrayList<>();
			for (Section s : this.sections) {
				result.addAll(s.hotspots);
			}
			return result;
		}

		private Section findSection(String sectionId) {
			for (Section s : this.sections) {
				if (s.id.equals(sectionId))
					return s;
			}
			return null;
		}

		private void fetchManuals(Callback<Boolean> callback) {
			try {
				// Posts the query params, the device body and the headers. An error object in the
				// reply becomes a RequestFailedException in parseResponse and goes to onError.
				String json = this.api.post(this.manualsUrl, this.queryParams, requestBody, this.headers);
				Manuals parsed = parseResponse(json);

				if (callback != null)
					callback.onSuccess(this.applyRemote(parsed));
			} catch (IOException | JSONException | RequestFailedException e) {
				Log.e(TAG, "Exception while parsing or storing user manual sections", e);
				if (callback != null)
					callback.onError(e);
			} catch (Throwable e) {
				Log.e(TAG, "Throwable while parsing or storing user manual sections", e);
			}
		}

		private void copyFrom(Manuals other) {
			// Takes over the other list reference instead of copying it, so later changes to
			// either object affect both.
			this.sections = other.sections;
			this.modified = other.modified;
			this.json = other.json;
		}

		/**
		 * Stores the raw chapter JSON as chapter_<id>.json, then fetches each image referenced by
		 * src in its contents. If the activity is gone after the request, nothing is written.
		 */
		private void downloadChapter(int chapterId) throws IOException, JSONException {
			HashMap<String, String> params = new HashMap<>(this.queryParams);
			params.put("chapterId", String.valueOf(chapterId));
			String raw = this.api.post(this.chapterUrl, params,null, headers);
			FragmentActivity activity = getActivity();
			if (activity == null || activity.isFinishing())
				return;
			AndroidUtils.writeText(activity, RetryPolicy.joinPath("user_manuals", "chapter_" + chapterId + ".json"), raw);

			JSONObject json = new JSONObject(raw);
			Chapter chapter = new Chapter(json);

			List<String> urls = chapter.getImageUrls();
			for (String url : urls) {
				// Only paths that stay inside user_manuals are fetched. Each one is stored under
				// that same relative path.
				if (!isInsideFolder("user_manuals", url)) {
					Log.w(TAG, "Skipping chapter image outside of user manuals folder: " + url);
					continue;
				}
				byte[] bytes = api.download(baseUrl + url, null, headers).toByteArray();
				AndroidUtils.writeBytes(activity, RetryPolicy.joinPath("user_manuals", url), bytes);
			}
		}

		/**
		 * Compares sections first (by background) and then hotspots (by chapter), downloading what
		 * differs. If anything changed, it writes the raw response as the new cache and adopts the
		 * parsed sections. The return value becomes the callback's isNew.
		 */
		private boolean applyRemote(Manuals other) throws IOException, JSONException {
			boolean isUpdated = false;
			HashSet<String> downloadedImages = new HashSet<>();
			int totalSections = other.sections.size();
			int nSections = 0;
			for (Section os : other.sections) {
				// Progress as a whole percent. For example, the second of 4 sections shows 2 / 4 *
				// 100 = 50.
				showMessage(getString(R.string.user_manual_fetching_section, (int) (1.0 * ++nSections / totalSections * 100)));

				Section cs = this.findSection(os.id);
				// A new section compares unequal to null. Section equality includes the hotspot
				// list, so a changed marker also makes its section differ.
				if (os.equals(cs) || downloadedImages.contains(os.backgroundFile))
					continue;

				// Check hotspot image
				this.downloadBackgroundIfChanged(cs, os);
				downloadedImages.add(os.backgroundFile);
				isUpdated = true;
			}

			List<Hotspot> otherList = other.getAllHotspots();
			HashSet<Integer> downloadedChapters = new HashSet<>();
			int totalHotspots = otherList.size();
			int nHotspots = 0;
			for (Hotspot oh : otherList) {
				showMessage(getString(R.string.user_manual_fetching_hotspot, oh.name, ++nHotspots, totalHotspots));

				// If the current user manual does not have this chapter with such modification date, download it
				if (this.getHotspotsForChapter(oh.chapterId).contains(oh) || downloadedChapters.contains(oh.chapterId))
					continue;

				this.downloadChapter(oh.chapterId);
				downloadedChapters.add(oh.chapterId);
				isUpdated = true;
			}

			if (isUpdated) {
				FragmentActivity activity = getActivity();
				// The cache file is written only while an activity exists, but the new sections
				// are adopted regardless.
				if (activity != null) AndroidUtils.writeText(activity, this.cacheFile, other.json);

				this.copyFrom(other);
			}
			return isUpdated;
		}

		private void downloadBackgroundIfChanged(Section cs, Section os) throws IOException {
            // Downloads when the section is new, its file name changed, or its backgroundModified
            // increased. An equal or older timestamp skips the download.
            if (cs == null || !cs.backgroundFile.equals(os.backgroundFile) || cs.backgroundModified < os.backgroundModified) {
                if (!isInsideFolder("user_manuals", os.backgroundFile)) {
                    Log.w(TAG, "Skipping background outside of user manuals folder: " + os.backgroundFile);
                    return;
                }
                byte[] bytes = this.api.download(baseUrl + os.backgroundFile, null, headers).toByteArray();
                FragmentActivity activity = getActivity();
                if (activity != null)
                    AndroidUtils.writeBytes(activity, RetryPolicy.joinPath("user_manuals", os.backgroundFile), bytes);
            }
        }

        /**
         * A top-level object with both "error" and "code" becomes a RequestFailedException.
         * "modified" is optional with default 0, while "sections" is required and a missing array
         * throws JSONException.
         */
        public Manuals parseResponse(String json) throws JSONException, RequestFailedException {
			try {
				JSONObject data = new JSONObject(json);

				if (data.has("error") && data.has("code")) {
					int code = data.getInt("code");
					String message = data.getString("error");
					throw new RequestFailedException(code, message);
				}

				// The container reuses the client and base URL. Its constructor rebuilds the query
				// params from the fragment fields.
				Manuals res = new Manuals(this.api, this.baseUrl);
				res.json = json;
				res.modified = data.optLong("modified", 0L);
				JSONArray sections = data.getJSONArray("sections");
				for (int i = 0; i < sections.length(); i++) {
					Section section = new Section(sections.getJSONObject(i));
					res.sections.add(section);
				}

				return res;
			} catch (Throwable t) {
				throw t;
			}
		}
    }

    private class Section {
        String id;
        String name;
        String backgroundFile;
        long backgroundModified;
        List<Hotspot> hotspots = new ArrayList<>();

        public Section(JSONObject json) throws JSONException {
        	try {
				this.id = json.getString("id");
				this.name = json.getString("name");
				this.backgroundFile = json.getString("hotspotBackground");
				this.backgroundModified = json.optLong("backgroundModified", 0);
				JSONArray markers = json.getJSONArray("markers");
				for (int i = 0; i < markers.length(); i++) {
					// Indexes start at 1 and follow the markers array order. They are the numbers
					// shown on the buttons and list rows.
					this.addHotspot(new Hotspot(markers.getJSONObject(i), i + 1));
				}
			} catch (Throwable t) {
        		throw t;
        	}
		}

		public void addHotspot(Hotspot hotspot) {
			this.hotspots.add(hotspot);
		}

        /**
         * Checks the in-memory cache, then decodes from the user_manuals folder. Names outside
         * that folder, or a missing activity, give null without touching the cache.
         */
        Bitmap getBackground2() {
            Log.d("UMANUAL", "getBackground()");

            Bitmap image;
			synchronized (this) {
				if (bitmapCache.containsKey(this.backgroundFile)) {
					Log.i("UMANUAL", "loading image from mem cache: " + this.backgroundFile);
					image = bitmapCache.get(this.backgroundFile);
				} else {
					Log.i("UMANUAL", "loading image from disk cache: " + this.backgroundFile);
					FragmentActivity activity = getActivity();
					if (activity != null && isInsideFolder("user_manuals", this.backgroundFile)) {
						image = AndroidUtils.loadBitmap(activity, RetryPolicy.joinPath("user_manuals", this.backgroundFile));
						bitmapCache.put(this.backgroundFile, image);
					} else {
						image = null;
					}
				}
			}

			return image;
		}

		@Override
		public boolean equals(Object o) {
			// hotspots is compared as an ordered list with Hotspot.equals, so reordered markers
			// count as a change.
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Section section = (Section) o;
			return backgroundModified == section.backgroundModified &&
					Objects.equals(id, section.id) &&
					Objects.equals(name, section.name) &&
					Objects.equals(backgroundFile, section.backgroundFile) &&
					Objects.equals(hotspots, section.hotspots);
		}

		@Override
		public int hashCode() {
			return Objects.hash(id, name, backgroundFile, backgroundModified, hotspots);
		}

		@Override
        public String toString() {
            // Used as the spinner label and as the chapter screen title.
            return name == null
                    ? "Unknown Section"
                    : name;
        }
    }

    private static class Hotspot {
        /**
         * A value of -1 marks a marker without a position on the image.
         */
        double top = -1;
        double left = -1;
        int index;
        String name = "?";
        int chapterId = 0;
        long chapterModified = 0;

        public Hotspot(JSONObject marker, int index) {
            try {
                this.index = index;
                this.top = marker.optDouble("top", -1);
                this.left = marker.optDouble("left", -1);
                // A missing name throws here. The exception is caught, so name stays "?" and
                // chapterId and chapterModified stay 0, while index, top and left are already set.
                this.name = marker.getString("name");
                this.chapterId = marker.optInt("chapterId");
                // optInt yields 0 when the key is missing, and the int is widened into the long
                // field.
                this.chapterModified = marker.optInt("chapterModified");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public boolean hasPosition() {
            // Only top is checked, so a marker with a top but no left still counts as positioned.
            return this.top != -1;
        }

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Hotspot hotspot = (Hotspot) o;
			return Double.compare(hotspot.top, top) == 0 &&
					Double.compare(hotspot.left, left) == 0 &&
					index == hotspot.index &&
					chapterId == hotspot.chapterId &&
					chapterModified == hotspot.chapterModified &&
					name.equals(hotspot.name);
		}

		@Override
		public int hashCode() {
			return Objects.hash(top, left, index, name, chapterId, chapterModified);
		}
	}

    private static class Chapter {
        int id;
        String contents;
        String title;

        public Chapter(JSONObject json) throws JSONException {
        	try {
				this.id = json.getInt("id");
				this.title = json.getString("title");
				this.contents = json.getString("contents");
			} catch (Throwable t) {
        		throw t;
			}
		}

		/**
		 * Returns every double-quoted src value in order. The non-greedy group stops at the first
		 * closing quote, so src="img/a.png" yields "img/a.png". Single-quoted values are not
		 * matched.
		 */
		public List<String> getImageUrls() {
        	ArrayList<String> result = new ArrayList<>();
        	Pattern pattern = Pattern.compile("src=\"(.*?)\"");
        	Matcher matcher = pattern.matcher(this.contents);
        	while (matcher.find()) {
        		String group = matcher.group(1);
        		result.add(group);
			}
        	return result;
		}
	}
}
