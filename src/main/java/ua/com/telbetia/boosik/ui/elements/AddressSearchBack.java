/*
 * A search bar that turns typed or spoken text into one chosen address. Each edit of the field
 * sends a Places autocomplete request, and tapping a prediction fetches its place details. If the
 * details have no street number, the city and street are written back into the field so the user
 * can type a number. Otherwise the coordinates are reverse-geocoded, and the first geocode result
 * goes to AdrSaver, is stored by HistorySaver and is passed to SearchSelectBehaviour. Saved
 * history is listed when the field is tapped, and picking a history entry with a street number
 * skips the network entirely.
 */
package ua.com.telbetia.boosik.ui.elements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.google.android.gms.maps.model.LatLng;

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
import ua.com.telbetia.boosik.models.pojo.GeocodeResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.Languages;
import ua.com.telbetia.boosik.utils.enums.PlacesTypes;
import ua.com.telbetia.boosik.utils.savers.HistorySaver;

public class AddressSearchBack extends LinearLayout implements View.OnClickListener, VoiceResult {
	/**
	 * Sent with every autocomplete request together with AUTOCOMPLETE_TYPES and the key.
	 */
	private static final String COUNTRY_CODE = "country:UA";
	private static final String AUTOCOMPLETE_TYPES = "address";
	/**
	 * Passed to StartVoiceRecognition and checked in onVoiceResult, so voice results carrying any
	 * other request code are ignored.
	 */
	private static final int REQUEST_SPEECH_FROM_SEARCH = 437;
	private String GOOGLE_API_KEY;
	/**
	 * True only while the clear button's setText("") runs. setText calls the watcher
	 * synchronously, so the watcher leaves the icons and the result list alone for that one edit.
	 */
	private boolean isCleared = false;
	private RESTClient restClient = RESTClient.getInstance();
	private View mSearchResultCard;
	private EditText mSearchInputEditText;
	private ImageView mSearchVoiceImageView;
	private ImageView mSearchClearImageView;
	private ListView mResultListView;
	private TextView mHistoryLabelTextView;
	private List<GeoInfo> historyList;
	private HistorySaver historySaver;
	private ListView mHistoryListView;
	private TextView mEmptyHistoryTextView;
	private boolean fromHistory = true;
	/**
	 * Shared across requests. A details result containing a street number sets it to false. Each
	 * details response and a geocode response that passes its checks set it back to true.
	 */
	private boolean isRoute = true;
	/**
	 * Default only: initView replaces it with the language from LocaleHelper, and it is then sent
	 * with details and geocode requests.
	 */
	private String mLanguageCode = Languages.ru.name();
	private AdrSaver adrSaver;
	private StartVoiceRecognition startVoiceRecognition;
	private Context context;
	private AttributeSet attrs;
	private int defStyleAttr;
	private View view;
	/**
	 * Told about the chosen address after a history pick or a geocode result; when null, only an
	 * error is logged.
	 */
	private SearchSelectBehaviour searchSelectBehaviour;

	/**
	 * Every constructor stores the context before initView, because initView inflates with it and
	 * the back button later casts it to Activity.
	 */
	public AddressSearchBack(Context context) {
		super(context);
		this.context = context;
		LocaleHelper.onAttach(context);
		initView();
	}

	public AddressSearchBack(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.attrs = attrs;
		LocaleHelper.onAttach(context);
		initView();
	}

	public AddressSearchBack(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		this.attrs = attrs;
		this.defStyleAttr = defStyleAttr;
		LocaleHelper.onAttach(context);
		initView();
	}

	public void setAdrSaver(AdrSaver adrSaver) {
		this.adrSaver = adrSaver;
	}

	public void setStartVoiceRecognition(StartVoiceRecognition startVoiceRecognition) {
		this.startVoiceRecognition = startVoiceRecognition;
	}

	/**
	 * Inflates the layout, wires every listener, loads history once and opens with the result card
	 * and the history list showing.
	 */
	private void initView() {
		view = this;
		inflate(context, R.layout.view_adr_search_with_back, this);
		mLanguageCode = LocaleHelper.getLanguage(this.getContext());
		mSearchResultCard = view.findViewById(R.id.search_result_card);
		mSearchInputEditText = view.findViewById(R.id.search_input_edit_text);
		mSearchInputEditText.setOnClickListener(this);
		mSearchInputEditText.addTextChangedListener(new SearchTextWatcher());
		mSearchVoiceImageView = view.findViewById(R.id.search_voice_image_view);
		mSearchVoiceImageView.setOnClickListener(this);
		mSearchClearImageView = view.findViewById(R.id.search_clear_image_view);
		mSearchClearImageView.setOnClickListener(this);
		ImageView backImageView = view.findViewById(R.id.back_image_view);
		backImageView.setOnClickListener(this);
		// GoogleMap api keys
		GOOGLE_API_KEY = context.getString(R.string.google_android_map_api_key);
		// get result list view
		mResultListView = view.findViewById(R.id.search_result_list);
		// Only predictions that carry a place id start a details lookup, and its result arrives
		// asynchronously in placeDetails.
		mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GeoInfo place = (GeoInfo) parent.getItemAtPosition(position);
				if(place != null) {
					String placeId = place.getPlaceId();
					if(placeId != null) {
						placeDetails(placeId);
					}
				}
			}
		});

		// Hides the keyboard on any touch; returning false leaves scrolling and item clicks to the
		// list itself.
		mResultListView.setOnTouchListener((View v, MotionEvent event) -> {
				InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchInputEditText.getWindowToken(), 0);
				return false;
		});
		// Init history list
		mHistoryLabelTextView = view.findViewById(R.id.search_history_label_text_view);
		mEmptyHistoryTextView = view.findViewById(R.id.search_empty_history_text_view);
		historySaver = new HistorySaver();
		historySaver.setContext(this.getContext());
		// Loaded once here; it is refreshed only after geocode saves a new place.
		historyList = historySaver.getHistoryList();
		mHistoryListView = view.findViewById(R.id.search_history_list);
		mHistoryListView.setOnTouchListener((v, event) -> {
				InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchInputEditText.getWindowToken(), 0);
				return false;
		});
		// Only entries with a street number are accepted, and they go straight to AdrSaver and are
		// saved to history again. Clearing the field first still fires the watcher, which sends an
		// autocomplete request for the empty string.
		mHistoryListView.setOnItemClickListener((parent, view, position, id) -> {
				GeoInfo history = (GeoInfo) parent.getItemAtPosition(position);
				if (history != null && history.getStreetNumber() != null) {
					mSearchInputEditText.setText("");
					adrSaver.onSaveAdr(history);
					historySaver.savePlace(history);
					if(searchSelectBehaviour != null) searchSelectBehaviour.onSelectedAdrCameraMove(history);
					else Logger.e("searchSelectBehaviour=null");
				}
		});
		mSearchResultCard.setVisibility(VISIBLE);
		showHistoryList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.search_clear_image_view:
				// The flag brackets setText so the watcher callbacks it triggers see isCleared as
				// true; the icons are then swapped here by hand.
				isCleared=true;
				mSearchInputEditText.setText("");
				hideView(mSearchClearImageView);
				showView(mSearchVoiceImageView);
				isCleared = false;
				break;
			case R.id.search_voice_image_view:
				// Requires setStartVoiceRecognition to have been called first; the text comes back
				// later through onVoiceResult.
				startVoiceRecognition.onRecognitionStart(REQUEST_SPEECH_FROM_SEARCH);
				break;
			case R.id.search_input_edit_text:
				showHistoryList();
				fromHistory = true;
				mSearchInputEditText.setCursorVisible(true);
				break;
			case R.id.back_image_view:
				((Activity)this.context).onBackPressed();
				break;
		}
	}

	/**
	 * Changes visibility only when the view is GONE or INVISIBLE.
	 */
	private void showView(View view) {
		int visibility = view.getVisibility();
		if (visibility == GONE || visibility == INVISIBLE) view.setVisibility(VISIBLE);
	}

	/**
	 * Uses GONE rather than INVISIBLE, so hidden views take up no layout space.
	 */
	private void hideView(View view) {
		if (view.getVisibility() == VISIBLE) view.setVisibility(GONE);
	}

	/**
	 * Builds a new adapter on every call. The result card is made visible only when history has
	 * entries; an empty history shows the empty message instead. The autocomplete list is hidden
	 * in both cases.
	 */
	private void showHistoryList() {
		showView(mHistoryLabelTextView);
		if (historyList.size() > 0) {
			GooglePlacesAdapter adapter = new GooglePlacesAdapter(this.getContext(), historyList);
			mHistoryListView.setAdapter(adapter);
			showView(mHistoryListView);
			showView(mSearchResultCard);
		} else {
			Logger.e(AddressSearchBack.class.getSimpleName() + " empty history list");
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

	/**
	 * Takes only the first recognition result, the recognizer's best match. Setting the text fires
	 * the watcher, so spoken text starts an autocomplete request just like typed text.
	 */
	public void onVoiceResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_SPEECH_FROM_SEARCH) {
			if (resultCode == Activity.RESULT_OK) {
				List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String text = results.get(0);
				setEditText(mSearchInputEditText, text);
			}
		}
	}

	/**
	 * Moves the cursor to the end so further typing appends. For example, after "Kyiv
	 * Khreshchatyk, " is written, typed digits land after the comma.
	 */
	private void setEditText(EditText editText, String text) {
		editText.setText(text);
		int pos = editText.getText().length();
		editText.setSelection(pos, pos);
		InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	private class SearchTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Any edit except a clear shows the clear icon and hides the voice icon; history is
			// hidden for every edit, clears included.
			if (!isCleared) {
				showView(mSearchClearImageView);
				hideView(mSearchVoiceImageView);
			}
			hideHistory();
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			fromHistory = false;
			// Hides the old predictions until the response for the new text arrives.
			if (!isCleared) hideView(mResultListView);
			// Every edit, including clearing, sends one request. Only the response for the text
			// still in the field is shown.
			autocomplete(String.valueOf(s));
		}
		@Override
		public void afterTextChanged(Editable s) {
			mSearchInputEditText.setFocusable(true);
		}
	}

	// Autocomplete request Google
	private void autocomplete(String keyword) {
		restClient.getGoogleService().autocomplete(
				"https://maps.googleapis.com/maps/api/place/autocomplete/json",
				GOOGLE_API_KEY,
				COUNTRY_CODE,
				AUTOCOMPLETE_TYPES,
				keyword)
				.enqueue(new Callback<Autocomplete>() {
					@Override
					public void onResponse(Call<Autocomplete> call,
										   Response<Autocomplete> response) {
						// Drops stale responses. If the user types "Kh" and then "Kha" and the
						// reply for "Kh" arrives late, the field holds "Kha", so the reply is
						// ignored.
						if (!keyword.equals(mSearchInputEditText.getText().toString()))
							return;
						// A null body leaves the screen unchanged; an empty prediction list still
						// shows an empty result list.
						if (response.body() != null) {
							List<Autocomplete.Prediction> autoList = response.body().getPredictions();
							List<GeoInfo> list = new ArrayList<>();
							// Each prediction becomes a GeoInfo with only a place id, the main
							// text as route name and the secondary text as city. Coordinates are
							// filled in later by the details request.
							for (Autocomplete.Prediction p : autoList) {
								String street = p.getStructuredFormatting().getMainText();
								String city = p.getStructuredFormatting().getSecondaryText();
								String placeId = p.getPlaceId();
								GeoInfo place = new GeoInfo();
								place.setPlaceId(placeId);
								place.setCity(city);
								place.setRouteName(street);
								list.add(place);
								Logger.e(street + " " + city + " " + placeId);
							}
							GooglePlacesAdapter adapter = new GooglePlacesAdapter(getContext(), list);
							mResultListView.setAdapter(adapter);
							showView(mResultListView); // SHOW result list
							hideView(mHistoryLabelTextView); // HIDE history list if exist
							hideView(mEmptyHistoryTextView); // HIDE history empty message if exist
						}
					}

					@Override
					public void onFailure(Call<Autocomplete> call, Throwable t) {
						Logger.e("autocomplete onFailure");
						t.printStackTrace();
					}
				});
	}

	private void placeDetails(String place_id) {
		restClient.getGoogleService().placeDetail(
				"https://maps.googleapis.com/maps/api/place/details/json",
				GOOGLE_API_KEY,
				mLanguageCode,
				place_id)
				.enqueue(new Callback<Details>() {
					@Override
					public void onResponse(Call<Details> call, Response<Details> response) {
						// A null body or result is dropped silently. Nothing is shown to the user.
						if (response.body() == null || response.body().getResult() == null)
							return;
						GeoInfo place = new GeoInfo();
						place.setPlaceId(response.body().getResult().getPlaceId());

						place.setFormattedAddress(response.body().getResult().getFormattedAddress());
						place.setLat(response.body().getResult().getGeometry().getLocation().getLat());
						place.setLng(response.body().getResult().getGeometry().getLocation().getLng());
						// Reset before the scan, so a street number from an earlier request does
						// not carry over.
						isRoute = true;
						Set<PlacesTypes> types = new HashSet<>();
						for (Details.AddressComponent component : response.body().getResult().getAddressComponents()) {
							// A component is matched by its first type only, and its value is
							// copied into the GeoInfo field for that type.
							String type = component.getTypes().get(0);
							if (type.equals(PlacesTypes.street_number.name())) {
								place.setStreetNumber(component.getLongName());
								types.add(PlacesTypes.street_number);
								isRoute = false;
							}
							if (type.equals(PlacesTypes.route.name())) {
								place.setRouteName(component.getLongName());
								types.add(PlacesTypes.route);
							}
							if (type.equals(PlacesTypes.locality.name())) {
								place.setCity(component.getLongName());
								types.add(PlacesTypes.locality);
							}
							if (type.equals(PlacesTypes.administrative_area_level_1.name())) {
								types.add(PlacesTypes.administrative_area_level_1);
								place.setState(component.getLongName());
							}
							if (type.equals(PlacesTypes.country.name())) {
								types.add(PlacesTypes.country);
								place.setCountryName(component.getLongName());
								place.setCountryCode(component.getShortName());
							}
						}
						place.setPlacesTypes(types);
						// Without a street number, the field is set to "city route, " and the user
						// is left to type a number. That text change starts a new autocomplete
						// round; a missing city or route prints as "null".
						if (isRoute) {
							String searchKeyWord = String.format("%1$s %2$s, ",
									place.getCity(),
									place.getRouteName());
							setEditText(mSearchInputEditText, searchKeyWord);
						} else {
							// With a street number, the final address comes from reverse-geocoding
							// the details coordinates, not from the details result itself.
							geocode(new LatLng(place.getLat(), place.getLng()));
						}
					}

					@Override
					public void onFailure(Call<Details> call, Throwable t) {
						Logger.e("placeDetail onFailure");
						t.printStackTrace();
					}
				});
	}

	private void geocode(LatLng latLng) {
		// Builds the "lat,lng" query, for example 50.45 and 30.52 become "50.45,30.52".
		String latlngStr = String.format("%1$s,%2$s", latLng.latitude, latLng.longitude);
		restClient.getGoogleService().geoConvert(
				"https://maps.googleapis.com/maps/api/geocode/json",
				GOOGLE_API_KEY,
				mLanguageCode,
				latlngStr)
				.enqueue(new Callback<GeocodeResult>() {
					@Override
					public void onResponse(Call<GeocodeResult> call, Response<GeocodeResult> response) {
						// Unsuccessful or empty responses are dropped silently, and nothing is
						// saved.
						if (!response.isSuccessful() || response.body() == null || response.body().getResults() == null || response.body().getResults().size() <= 0)
							return;
						// The address fields and types are built from the first result only,
						// matched the same way as in placeDetails.
						GeoInfo place = new GeoInfo();
						place.setPlaceId(response.body().getResults().get(0).getPlaceId());
						place.setFormattedAddress(response.body().getResults().get(0).getFormattedAddress());
						place.setLat(response.body().getResults().get(0).getGeometry().getLocation().getLat());
						place.setLng(response.body().getResults().get(0).getGeometry().getLocation().getLng());
						Set<PlacesTypes> types = new HashSet<>();
						for (GeocodeResult.AddressComponent component : response.body().getResults().get(0).getAddressComponents()) {
							String type = component.getTypes().get(0);
							if (type.equals(PlacesTypes.street_number.name())) {
								place.setStreetNumber(component.getLongName());
								types.add(PlacesTypes.street_number);
							}
							if (type.equals(PlacesTypes.route.name())) {
								place.setRouteName(component.getLongName());
								types.add(PlacesTypes.route);
							}
							if (type.equals(PlacesTypes.locality.name())) {
								place.setCity(component.getLongName());
								types.add(PlacesTypes.locality);
							}
							if (type.equals(PlacesTypes.administrative_area_level_1.name())) {
								types.add(PlacesTypes.administrative_area_level_1);
								place.setState(component.getLongName());
							}
							if (type.equals(PlacesTypes.country.name())) {
								types.add(PlacesTypes.country);
								place.setCountryName(component.getLongName());
								place.setCountryCode(component.getShortName());
							}
						}
						place.setPlacesTypes(types);

						// The locality id comes from the first result whose types include both
						// locality and political. It stays unset when no result has both.
						for (GeocodeResult.Result result : response.body().getResults()) {
							boolean hasLocality = false;
							boolean hasPolitical = false;
							for (String type : result.getTypes()) {
								if (type.equals(PlacesTypes.locality.name())) {
									hasLocality = true;
								} else if (type.equals(PlacesTypes.political.name())) {
									hasPolitical = true;
								}
							}
							if (hasLocality && hasPolitical) {
								place.setLocalityId(result.getPlaceId());
								break;
							}
						}
						// Clearing the field fires the watcher, which sends an autocomplete
						// request for the empty string.
						mSearchInputEditText.setText("");
						adrSaver.onSaveAdr(place);
						historySaver.savePlace(place);
						Logger.e("Chosen geo " + place.strVal());
						// Reloaded so the next showHistoryList includes the place just saved.
						historyList = historySaver.getHistoryList();
						if(searchSelectBehaviour != null) searchSelectBehaviour.onSelectedAdrCameraMove(place);
						else Logger.e("searchSelectBehaviour=null");
						isRoute = true;
					}

					@Override
					public void onFailure(Call<GeocodeResult> call, Throwable t) {
						Logger.e("geocode onFailure");
						t.printStackTrace();
					}
				});
	}
}
