/*
 * Lets the user pick an address by typing, by voice or from saved history, and passes the chosen
 * place to handlers the host supplies through setters. Each edit of the input runs through a text
 * watcher that sends the whole text to Places autocomplete and fills the result list with the
 * predictions. Tapping a prediction fetches its place details. A result with a street number is
 * saved, added to history and used to move the camera. A result without one has its city and
 * street written back into the input so the user can type a house number, which starts
 * autocomplete again. Voice results come back through onVoiceResult and enter the same
 * autocomplete path.
 */
package ua.com.telbetia.boosik.ui.elements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.adapters.GooglePlacesAdapter;
import ua.com.telbetia.boosik.models.GeoInfo;
import ua.com.telbetia.boosik.models.pojo.Autocomplete;
import ua.com.telbetia.boosik.models.pojo.Details;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.Languages;
import ua.com.telbetia.boosik.utils.enums.PlacesTypes;
import ua.com.telbetia.boosik.utils.savers.HistorySaver;

import static ua.com.telbetia.boosik.utils.enums.PlacesTypes.administrative_area_level_1;
import static ua.com.telbetia.boosik.utils.enums.PlacesTypes.country;
import static ua.com.telbetia.boosik.utils.enums.PlacesTypes.locality;
import static ua.com.telbetia.boosik.utils.enums.PlacesTypes.route;
import static ua.com.telbetia.boosik.utils.enums.PlacesTypes.street_number;

/**
 * The click listener on the input, voice and clear icons is this class itself, and the host
 * forwards speech recognition results to it as a VoiceResult.
 */
public class AddressSearch extends LinearLayout implements View.OnClickListener, VoiceResult {
    /**
     * Sent as the component filter so autocomplete predictions come from one country only.
     */
    private static final String COUNTRY_CODE = "country:UA";
    /**
     * Type filter sent with every autocomplete request.
     */
    private static final String AUTOCOMPLETE_TYPES = "address";

    /**
     * Read from string resources in initView and sent with both autocomplete and details requests.
     */
    private String GOOGLE_API_KEY;

    /**
     * True only while the clear button handler runs, so the text watcher fired by setText("")
     * neither swaps the icons back nor hides the result list.
     */
    private boolean isCleared = false;
    private RESTClient restClient = RESTClient.getInstance();

    private StartVoiceRecognition startVoiceRecognition;
    private AdrSaver adrSaver;
    private BottomElementsHider bottomElementsHider;
    private SearchSelectBehaviour searchSelectBehaviour;
    private HistorySaver historySaver;
    /**
     * Cached saved places shown when the input is tapped; placeDetails reloads it after saving a
     * place, but a pick from history does not reload it.
     */
    private List<GeoInfo> historyList;

    private View view;
    private Context context;
    private boolean fromHistory = true;
    /**
     * Starts true and becomes false when a details response holds a street_number component;
     * placeDetails sets it back to true only after delivering that full address.
     */
    private boolean isRoute = true;

    private TextView mHistoryLabelTextView;
    private TextView mEmptyHistoryTextView;
    private EditText mSearchInputEditText;
    private ListView mHistoryListView;
    private ListView mResultListView;
    private ImageView mSearchVoiceImageView;
    private ImageView mSearchClearImageView;
    private View mSearchResultCard;
    /**
     * Default language for details requests until initView replaces it with the language
     * LocaleHelper reports.
     */
    private String mLanguageCode = Languages.ru.name();
    private AttributeSet attrs;

    private int defStyleAttr;

    public AddressSearch(Context context) {
        super(context);
        this.context = context;
        // LocaleHelper runs before initView, which reads the language and inflates the layout from
        // this context.
        LocaleHelper.onAttach(this.context);
        initView();
    }

    public AddressSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        LocaleHelper.onAttach(this.context);
        initView();
    }

    public AddressSearch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.attrs = attrs;
        this.defStyleAttr = defStyleAttr;
        LocaleHelper.onAttach(this.context);
        initView();
    }

    public void setAdrSaver(AdrSaver adrSaver) {
        this.adrSaver = adrSaver;
    }

    public void setBottomElementsHider(BottomElementsHider bottomElementsHider) {
        this.bottomElementsHider = bottomElementsHider;
    }

    public void setStartVoiceRecognition(StartVoiceRecognition startVoiceRecognition) {
        this.startVoiceRecognition = startVoiceRecognition;
    }

    /**
     * Hides the cursor, the history block and the soft keyboard when the map is tapped; the result
     * list keeps its state.
     */
    public void hideOnMapClicked() {
        mSearchInputEditText.setCursorVisible(false);
        hideHistory();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchInputEditText.getWindowToken(), 0);
    }

    public void setSearchSelectBehaviour(SearchSelectBehaviour searchSelectBehaviour) {
        this.searchSelectBehaviour = searchSelectBehaviour;
    }

    /**
     * Inflates the layout into this view first, because every findViewById lookup below depends on
     * it, then wires all listeners.
     */
    private void initView() {
        view = this;
        inflate(context, R.layout.view_adr_search, this);

        mLanguageCode = LocaleHelper.getLanguage(getContext());

        mSearchResultCard = findViewById(R.id.search_result_card);

        mSearchInputEditText = findViewById(R.id.search_input_edit_text);
        mSearchInputEditText.setOnClickListener(this);
        mSearchInputEditText.addTextChangedListener(new SearchTextWatcher());
        mSearchVoiceImageView = findViewById(R.id.search_voice_image_view);
        mSearchVoiceImageView.setOnClickListener(this);
        mSearchClearImageView = findViewById(R.id.search_clear_image_view);
        mSearchClearImageView.setOnClickListener(this);

        GOOGLE_API_KEY = context.getString(R.string.google_android_map_api_key);

        mResultListView = findViewById(R.id.search_result_list);
        // A prediction carries only place id, city and street, so a tap starts a details request
        // instead of saving the place directly.
        mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                GeoInfo geo = (GeoInfo) adapterView.getItemAtPosition(i);
                if (geo != null) {
                    String placeId = geo.getPlaceId();
                    if (placeId != null) placeDetails(placeId);
                }
            }
        });
        // Hides the keyboard on any touch of the list; returning false lets scrolling and item
        // clicks go ahead.
        mResultListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchInputEditText.getWindowToken(), 0);
                return false;
            }
        });

        mHistoryLabelTextView = findViewById(R.id.search_history_label_text_view);
        mEmptyHistoryTextView = findViewById(R.id.search_empty_history_text_view);

        historySaver = new HistorySaver();
        // HistorySaver gets its context here, before getHistoryList is called on the next line.
        historySaver.setContext(getContext());

        historyList = historySaver.getHistoryList();
        mHistoryListView = findViewById(R.id.search_history_list);
        mHistoryListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchInputEditText.getWindowToken(), 0);
                // Unlike the result list, touching history also hides the bottom elements.
                bottomElementsHider.onHideBottom();
                return false;
            }
        });
        mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                GeoInfo geo = (GeoInfo) adapterView.getItemAtPosition(i);
                // History entries are accepted only with a street number; they are delivered at
                // once with no network call and saved again to history.
                if (geo != null && geo.getStreetNumber() != null) {
                    // setText("") fires the text watcher, which hides the history and starts an
                    // autocomplete request for the empty string.
                    mSearchInputEditText.setText("");
                    adrSaver.onSaveAdr(geo);
                    historySaver.savePlace(geo);
                    if (searchSelectBehaviour != null) {
                        searchSelectBehaviour.onSelectedAdrCameraMove(geo);
                    } else
                        Logger.e("searchSelectBehaviour=null");
                    bottomElementsHider.onShowBottom();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_clear_image_view:
                // The flag must be set before setText("") and cleared after it, because the
                // watcher runs inside setText.
                isCleared = true;
                mSearchInputEditText.setText("");
                hideView(mSearchClearImageView);
                showView(mSearchVoiceImageView);
                isCleared = false;
                break;
            case R.id.search_input_edit_text:
                // showHistoryList hides the result list again, so after a tap on the input only
                // the history block is visible.
                showView(mResultListView);
                showHistoryList();
                fromHistory = true;
                mSearchInputEditText.setCursorVisible(true);
                break;
            case R.id.search_voice_image_view:
                // 437 is the request code that onVoiceResult checks before using the result.
                startVoiceRecognition.onRecognitionStart(437);
                break;
        }
    }

    /**
     * Changes visibility only when the view is GONE or INVISIBLE.
     */
    private void showView(View v) {
        int visibility = v.getVisibility();
        if (visibility == GONE || visibility == INVISIBLE) {
            v.setVisibility(VISIBLE);
        }
    }

    /**
     * Acts only on a VISIBLE view and uses GONE, so the hidden view takes no layout space; an
     * INVISIBLE view is left INVISIBLE.
     */
    private void hideView(View v) {
        if (v.getVisibility() == VISIBLE) {
            v.setVisibility(GONE);
        }
    }

    /**
     * Builds a new adapter from the cached historyList on each call; with an empty list the
     * empty-history message is shown in place of the list.
     */
    private void showHistoryList() {
        showView(mHistoryLabelTextView);
        if (historyList.size() > 0) {
            GooglePlacesAdapter adapter = new GooglePlacesAdapter(getContext(), historyList);
            mHistoryListView.setAdapter(adapter);
            showView(mHistoryListView);
        } else {
            hideView(mHistoryListView);
            showView(mEmptyHistoryTextView);
        }
        hideView(mResultListView);
    }

    private void hideHistory() {
        hideView(mHistoryLabelTextView);
        hideView(mHistoryListView);
        hideView(mEmptyHistoryTextView);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            bottomElementsHider.onHideBottom();
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            bottomElementsHider.onShowBottom();
        }
    }

    @Override
    public void onVoiceResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 437 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String adr = textMatchList.get(0);
            setEditText(mSearchInputEditText, adr);
        }
    }

    /**
     * Every change to the input runs through these callbacks, including setText calls made by this
     * class.
     */
    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Swaps the voice icon for the clear icon and hides the bottom elements, except during
            // a clear; the history is hidden in both cases.
            if (!isCleared) {
                showView(mSearchClearImageView);
                hideView(mSearchVoiceImageView);
                bottomElementsHider.onHideBottom();
            }
            hideHistory();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Hides the result list until a response shows it again, then requests predictions for
            // the full current text. Each keystroke sends its own request, and whichever response
            // arrives last sets the list.
            fromHistory = false;
            if (!isCleared) {
                hideView(mResultListView);
            }
            autocomplete(String.valueOf(charSequence));
        }

        @Override
        public void afterTextChanged(Editable editable) {
            mSearchInputEditText.setFocusable(true);
        }

    }

    /**
     * Puts the cursor after the last character and asks for the soft keyboard. For "Kyiv Main St,
     * " the length is 14, so the selection becomes 14 to 14.
     */
    private void setEditText(EditText editText, String text) {
        editText.setText(text);
        int position = editText.getText().length();
        editText.setSelection(position, position);

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void autocomplete(String input) {
        // The full endpoint URL is passed with each call, and enqueue runs the request off the
        // main thread.
        Call<Autocomplete> call = restClient.getGoogleService().autocomplete("https://maps.googleapis.com/maps/api/place/autocomplete/json",
                GOOGLE_API_KEY, COUNTRY_CODE, AUTOCOMPLETE_TYPES, input);
        call.enqueue(new Callback<Autocomplete>() {
            @Override
            public void onResponse(Call<Autocomplete> call, Response<Autocomplete> response) {
                // A null body, such as after an error status, is logged with its code and leaves
                // the current list unchanged.
                if (response.body() == null) {
                    Logger.e("autocomplete error " + response.code());
                    return;
                }
                List<Autocomplete.Prediction> predictions = response.body().getPredictions();
                List<GeoInfo> list = new ArrayList<>();
                for (Autocomplete.Prediction pr : predictions) {
                    // The prediction's main text is stored as the route name and its secondary
                    // text as the city.
                    String routeName = pr.getStructuredFormatting().getMainText(); /*route */
                    String city = pr.getStructuredFormatting().getSecondaryText();
                    String placeId = pr.getPlaceId();

                    GeoInfo geo = new GeoInfo();
                    geo.setPlaceId(placeId);
                    geo.setCity(city);
                    geo.setRouteName(routeName);

                    list.add(geo);
                    Logger.e(routeName + " " + city + " " + placeId);
                }
                // A new adapter replaces the list contents; the results are then shown while the
                // history label and empty message are hidden.
                GooglePlacesAdapter adapter = new GooglePlacesAdapter(getContext(), list);
                mResultListView.setAdapter(adapter);

                showView(mResultListView);
                hideView(mHistoryLabelTextView);
                hideView(mEmptyHistoryTextView);

            }

            @Override
            public void onFailure(Call<Autocomplete> call, Throwable t) {
                // A network failure is only logged, so the previous results stay on screen.
                Logger.e("autocomplete onFailure");
                t.printStackTrace();
            }
        });
    }

    private void placeDetails(String placeId) {
        // Details are requested in mLanguageCode, so names in the result follow the app language.
        Call<Details> call = restClient.getGoogleService().placeDetail("https://maps.googleapis.com/maps/api/place/details/json",
                GOOGLE_API_KEY, mLanguageCode, placeId);
        call.enqueue(new Callback<Details>() {
            @Override
            public void onResponse(Call<Details> call, Response<Details> response) {
                if (response.body() == null || response.body().getResult() == null) {
                    Logger.e("placeDetail error " + response.code());
                    return;
                }
                GeoInfo result = new GeoInfo();
                result.setPlaceId(response.body().getResult().getPlaceId());
                result.setFormattedAddress(response.body().getResult().getFormattedAddress());
                result.setLat(response.body().getResult().getGeometry().getLocation().getLat());
                result.setLng(response.body().getResult().getGeometry().getLocation().getLng());
                // Records which of the five handled component types the place contains.
                Set<PlacesTypes> placesTypesSet = new HashSet<>();
                for (Details.AddressComponent addrC : response.body().getResult().getAddressComponents()) {
                    // Only the first type of each component is compared, so a component listed as
                    // ["political", "locality"] sets no city.
                    final String type = addrC.getTypes().get(0);
                    if (type.equals(street_number.name())) {
                        result.setStreetNumber(addrC.getLongName());
                        placesTypesSet.add(street_number);
                        isRoute = false;
                    }
                    if (type.equals(route.name())) {
                        result.setRouteName(addrC.getLongName());
                        placesTypesSet.add(route);
                    }
                    if (type.equals(locality.name())) {
                        result.setCity(addrC.getLongName());
                        placesTypesSet.add(locality);
                    }
                    if (type.equals(administrative_area_level_1.name())) {
                        placesTypesSet.add(administrative_area_level_1);
                        result.setState(addrC.getLongName());
                    }
                    if (type.equals(country.name())) {
                        placesTypesSet.add(country);
                        result.setCountryName(addrC.getLongName());
                        result.setCountryCode(addrC.getShortName());
                    }
                }
                result.setPlacesTypes(placesTypesSet);
                // With no street number the place is a street. For city "Kyiv" and route "Main St"
                // the input becomes "Kyiv Main St, ", which starts a new autocomplete so the user
                // can pick the house.
                if (isRoute) {
                    String adr = String.format("%1$s %2$s, ", result.getCity(), result.getRouteName());
                    setEditText(mSearchInputEditText, adr);
                } else {
                    // Clearing the input fires the watcher before the address is delivered. The
                    // history cache is then reloaded so the next tap on the input shows this
                    // place.
                    mSearchInputEditText.setText("");
                    adrSaver.onSaveAdr(result);
                    historySaver.savePlace(result);
                    Logger.e("Chosen geo " + result.strVal());
                    historyList = historySaver.getHistoryList();
                    if (searchSelectBehaviour != null) {
                        searchSelectBehaviour.onSelectedAdrCameraMove(result);
                    } else {
                        Logger.e("searchSelectBehaviour=null");
                    }
                    bottomElementsHider.onShowBottom();
                    // Resetting here lets the next details response start from the street case
                    // again.
                    isRoute = true;
                }
            }

            @Override
            public void onFailure(Call<Details> call, Throwable t) {
                // A failed details request is only logged; the input and lists stay as they were.
                Logger.e("placeDetail onFailure");
                t.printStackTrace();
            }
        });
    }
}
