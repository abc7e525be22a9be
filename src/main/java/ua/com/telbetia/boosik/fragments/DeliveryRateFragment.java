/*
 * Lets the user rate a delivered order with stars and one photo, then uploads the rating as a
 * multipart request. The order id comes from the fragment arguments and is copied into an
 * OrderRating in onCreate, and initView wires the toolbar, the rating bar and the done text. A
 * picked photo returns through onActivityResult, which keeps its local path in mLocalUrls. The
 * rating bar listener stores the star count and enables or blocks the done text. The done tap
 * needs both a photo and a positive rating; it blocks itself and calls sendOrderRating, and a
 * "true" status moves the app to MainActivity and finishes this activity.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.activities.OrdersActivity;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.OrderRating;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.ui.imagepicker.view.SingleImageView;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;

public class DeliveryRateFragment extends Fragment
        implements RatingBar.OnRatingBarChangeListener {

    /**
     * Bundle key for the order id: the class's simple name followed by a fixed suffix.
     */
    private static final String ORDER_ID_KEY = DeliveryRateFragment.class.getSimpleName() +
            "DELIVERY_RATING_KEY";

    private String mOrderId;
    /**
     * Whole-star rating set by onRatingChanged; 0 means no rating, and the done tap then does
     * nothing.
     */
    private int mRating;
    private SingleImageView mPhotoGrid;
    /**
     * Null until an OK picker result arrives; each such result replaces it with a new list holding
     * one path.
     */
    private List<String> mLocalUrls ;
    private ProgressDialog progress;
    /**
     * Replaced in initView by the language from LocaleHelper and sent with the rating request.
     */
    private String mLanguageCode = "en";
    private OrderRating mOrderRating;
    private RESTClient restClient = RESTClient.getInstance();
    /**
     * Reset to a single space before each request and sent as the rating description.
     */
    private String mDescription = " ";
    /**
     * The done control, enabled or blocked through the TextView overload of blockButton.
     */
    private TextView deliveryRatingDoneText;

    /**
     * The id travels in the arguments, so it is still there when the framework re-creates the
     * fragment.
     */
    public static DeliveryRateFragment newInstance(String orderId) {
        Bundle args = new Bundle();
        args.putString(ORDER_ID_KEY, orderId);
        DeliveryRateFragment fragment = new DeliveryRateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance; without arguments getArguments() returns null and
        // this line throws.
        mOrderId = getArguments().getString(ORDER_ID_KEY);
        mOrderRating = new OrderRating();
        mOrderRating.setOrderId(mOrderId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delivery_rate, container, false);
        initView(view);

        return view;
    }

    private void initView(View view) {
        mLanguageCode = LocaleHelper.getLanguage(getContext());
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setTitle(getString(R.string.delivery_rate_label));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow starts OrdersActivity as a new activity; the current activity is
                // not finished here.
                openOrdersScreen();
            }
        });
        mPhotoGrid = view.findViewById(R.id.delivery_rate_photo);
        RatingBar ratingBar = view.findViewById(R.id.delivery_rating_bar);
        ratingBar.setOnRatingBarChangeListener(this);

        TextView motivationText = view.findViewById(R.id.delivery_rate_motivation_text_view);

        // The two-argument fromHtml exists only from API 24, so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            motivationText.setText(Html.fromHtml(getString(R.string.delivery_rate_motivation_label),
                    Html.FROM_HTML_MODE_LEGACY));
        } else {
            motivationText.setText(Html.fromHtml(getString(R.string.delivery_rate_motivation_label)));
        }
        // Without a movement method, links in the HTML text would show but not respond to taps.
        motivationText.setMovementMethod(LinkMovementMethod.getInstance());

        deliveryRatingDoneText = view.findViewById(R.id.delivery_rating_done_text);

        deliveryRatingDoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first stored path is uploaded; with no photo or a zero rating the tap
                // is ignored without feedback.
                if (mLocalUrls != null && mLocalUrls.size() > 0 && mRating > 0) {
                    // The button is disabled before the request so repeated taps cannot send the
                    // upload twice. A failed request or non-true status re-enables it.
                    blockButton(   true, deliveryRatingDoneText);
                    sendOrderRating(mOrderId, mLocalUrls.get(0), mRating);
                }
            }
        });
    }

    /**
     * Same rule as the TextView overload below, but it recolours the background and text instead
     * of swapping drawables.
     */
    private void blockButton(boolean disable, final Button button) {
        if(disable){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    button.setEnabled(false);
                    button.setBackgroundColor(ContextCompat.
                            getColor(getActivity(), R.color.divider));
                    button.setTextColor(ContextCompat.
                            getColor(getActivity(), R.color.primaryText));
                }
            });
        }
        else{
            button.setEnabled(true);
            button.setBackgroundColor(ContextCompat.
                    getColor(getActivity(), R.color.colorPrimary));
            button.setTextColor(ContextCompat.
                    getColor(getActivity(), R.color.icons));
        }
    }

    /**
     * Blocking is posted through runOnUiThread, while enabling runs inline, so the enable path
     * must be called on the main thread. On Android, Retrofit delivers enqueue callbacks on the
     * main thread. Both paths need getActivity() to be non-null, which the callers check with
     * isAdded.
     */
    private void blockButton(boolean disable, final TextView button) {
        if(disable){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    button.setEnabled(false);
                    button.setBackground(ContextCompat.
                            getDrawable(getActivity(), R.drawable.ic_rounded_solid_passive));
                }
            });
        }
        else{
            button.setEnabled(true);
            button.setBackground(ContextCompat.
                    getDrawable(getActivity(), R.drawable.ic_rounded_solid_active));
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves the previous path, or null, in place.
        if (Activity.RESULT_OK == resultCode) {
            mPhotoGrid.onParentResult(requestCode, data);
            mLocalUrls = new ArrayList<>();
            // The path is read after onParentResult has handled the result.
            mLocalUrls.add(mPhotoGrid.getLocalUrl());
        }
    }

    private void sendOrderRating(String orderId, String localUri, int rate) {
        // A NullPointerException while reading the stored user is caught and leaves user null. The
        // check below then sends nothing.
        BoosikSP boosikSharedPrefs = BoosikSP.getInstance(getActivity());
        User user = null;
        try {
            user = boosikSharedPrefs.getUserData();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // If any condition fails, no dialog appears and no request goes out.
        if (user != null && !TextUtils.isEmpty(user.getToken()) &&
                !TextUtils.isEmpty(localUri) && rate > 0 && !TextUtils.isEmpty(orderId)) {
            File file = new File(localUri);
            // The whole file is the part body, sent under the form field "picture" with the file's
            // own name, so "/x/img_1.jpg" is sent as "img_1.jpg".
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            MultipartBody.Part body = MultipartBody.Part.createFormData("picture", file.getName(), requestFile);
            showProgressDialog();
            mDescription = " ";
            Call<StatusResult> call = restClient.getOrdersService().
                    setOrderRating(user.getToken(), mLanguageCode,
                            mOrderId, rate, mDescription, body);
            // The call runs asynchronously; its callbacks can arrive after the fragment is
            // detached, which is why each one checks isAdded.
            call.enqueue(new Callback<StatusResult>() {
                @Override
                public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                    // Success means the body's status string equals "true". Any other reply closes
                    // the dialog, re-enables the done button and leaves the user on this screen.
                    if (response.isSuccessful() && response.body() != null
                            && response.body().getStatus() != null
                            && response.body().getStatus().equals(String.valueOf(true))) {
                        hideProgressDialog();
                        // Finishing the host after starting MainActivity means Back does not
                        // return to the rating screen.
                        if (isAdded() && getActivity() != null) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                        }

                    }else {
                        // server failure
                        hideProgressDialog();
                        if (isAdded() && getActivity() != null) {
                            blockButton(false, deliveryRatingDoneText);
                        }
                    }
                }

                @Override
                public void onFailure(Call<StatusResult> call, Throwable t) {
                    // Shows the connection toast and records the throwable, but only while the
                    // fragment is attached.
                    serverError(t);
                    hideProgressDialog();
                    if (isAdded() && getActivity() != null) {
                        blockButton(false, deliveryRatingDoneText);
                    }
                }
            });

        }
    }

    private void serverError(Throwable t) {
        if (isAdded() && getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(t);
        }

    }

    /**
     * The dialog is built once on first use and reused; later calls only show it again.
     */
    public void showProgressDialog() {
        if (progress == null) {
            progress = new ProgressDialog(getContext());
            progress.setMessage(getString(R.string.general_downloading_label));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.setProgress(0);
            progress.show();
        } else {
            progress.show();
        }

    }

    /**
     * Does nothing when no dialog was ever created.
     */
    public void hideProgressDialog() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    private void openOrdersScreen() {
        startActivity(new Intent(getContext(), OrdersActivity.class));
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Only the delivery rating bar is handled; any other id falls through with no effect.
        switch (ratingBar.getId()) {
            case R.id.delivery_rating_bar:
                // The cast truncates, so 3.5 stars becomes 3 and 0.5 becomes 0.
                mRating = (int) rating;
                // A rating of 0 gives disable = true; 1 or more enables the done text.
                boolean disable = !(mRating > 0);
                blockButton(disable, deliveryRatingDoneText);
                break;
            default:
                break;
        }
    }

}
