/*
 * Confirms receipt of an order: it loads the order by id, then collects a code of at least six
 * characters and a photo before uploading both. onCreateView only starts the order request, and
 * initView runs from that request's callback to wire the toolbar, the three code fields and the
 * two send controls. Each field edit and each photo result runs check() again, which rebuilds the
 * error text and enables or disables both send controls together. sendingPackage uploads the first
 * photo path with the code and order id as a multipart request and finishes the host activity when
 * the server answers with status "true"; other outcomes re-enable the controls.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.OrderById;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.ui.imagepicker.view.SingleCameraImageView;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;

public class OrderReceivingFragment extends Fragment {

    /**
     * Validation failures that check() collects; each adds one bullet line to the error text, and
     * only an empty set enables sending.
     */
    private enum Errors {
        code, photo
    }

    /**
     * Bundle key for the order id, prefixed with the class's simple name.
     */
    private static final String ORDER_ID_KEY = OrderReceivingFragment.class.getSimpleName() + "ORDER_ID_KEY";

    private RESTClient restClient = RESTClient.getInstance();
    /**
     * Created on the first send and reused for later sends; cancelProgress only dismisses it.
     */
    private ProgressDialog progress;
    private String orderId;
    /**
     * Read from preferences in initView; it stays null if that read throws, and sendingPackage
     * then refuses to send.
     */
    private User authUser;
    private OrderPojo currentOrder;
    private String mLanguage = "en";
    private BoosikSP boosikSP;
    /**
     * Code sent to the server: first the order's pickup verification code, then, after any field
     * edit, the three fields joined in order.
     */
    private String mCode;
    private SingleCameraImageView singleImageView;
    /**
     * Holds at most one photo path, replaced after each successful picker result; check() and both
     * send handlers read index 0.
     */
    private List<String> mLocalUrls;
    /**
     * Current validation failures; created empty in initView and updated only by check().
     */
    private Set<Errors> errorsSet;
    private TextView mErrorTextView;
    private Button mDoneButton;
    private TextView order_receiving_done_text;

    /**
     * Puts the order id in the fragment arguments, which the framework keeps when it re-creates
     * the fragment; onCreateView reads it back.
     */
    public static OrderReceivingFragment newInstance(String orderId) {

        Bundle args = new Bundle();
        args.putString(ORDER_ID_KEY, orderId);
        OrderReceivingFragment fragment = new OrderReceivingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public OrderReceivingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_receiving, container, false);
        Bundle bundle = getArguments();
        orderId = bundle.getString(ORDER_ID_KEY);
        // Only enqueues the lookup; initView runs later from its callback. Retrofit delivers
        // Android callbacks on the main thread, so mLanguage and boosikSP below are set before
        // initView reads them.
        getOrderById(orderId, view);
        mLanguage = LocaleHelper.getLanguage(getContext());
        boosikSP = BoosikSP.getInstance(getContext());
        return view;
    }

    private void initView(View view) {
        // A fresh set on each initView call, so errors from an earlier call do not carry over.
        errorsSet = new HashSet<>();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The title switches to the check label only when the order has products and a non-empty
        // product list; with a null order it keeps the layout's text.
        if (currentOrder != null) {
            if (currentOrder.isHasProduct()) {
                if (currentOrder.getProductList() != null && !currentOrder.getProductList().isEmpty()) {
                    TextView title = toolbar.findViewById(R.id.toolbar_text_view);
                    title.setText(R.string.order_receiving_label_check);
                }
            }
        }

        // A NullPointerException while reading the stored user is logged and leaves authUser null.
        try {
            authUser = boosikSP.getUserData();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            Logger.e(OrderReceivingFragment.class.getSimpleName() + " null user shp");
        }
        EditText mCodeEditText = view.findViewById(R.id.order_receiving_code01_edit_text);
        EditText mCode2EditText = view.findViewById(R.id.order_receiving_code23_edit_text);
        EditText mCode3EditText = view.findViewById(R.id.order_receiving_code45_edit_text);
        // Each of the three watchers rebuilds mCode from all three fields, taking its own field's
        // text from the Editable. For example, 12, 34 and 56 give 123456, which passes check(),
        // while 12, 34 and 5 give 12345, which fails the six-character minimum.
        mCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mCode = String.format(Locale.getDefault(), "%1$s%2$s%3$s",
                        String.valueOf(s),
                        String.valueOf(mCode2EditText.getText()),
                        String.valueOf(mCode3EditText.getText())
                );
                check();
            }
        });
        // Same rebuild as above, with this field's text in the middle.
        mCode2EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mCode = String.format(Locale.getDefault(), "%1$s%2$s%3$s",
                        String.valueOf(mCodeEditText.getText()),
                        String.valueOf(s),
                        String.valueOf(mCode3EditText.getText())
                );
                check();
            }
        });
        // Same rebuild, with this field's text last.
        mCode3EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mCode = String.format(Locale.getDefault(), "%1$s%2$s%3$s",
                        String.valueOf(mCodeEditText.getText()),
                        String.valueOf(mCode2EditText.getText()),
                        String.valueOf(s)
                );
                check();
            }
        });
        mErrorTextView = view.findViewById(R.id.order_receiving_error_text_view);
        // Also receives picker results through onActivityResult, which reads its local path.
        singleImageView = view.findViewById(R.id.order_receiving_photo);

        order_receiving_done_text = view.findViewById(R.id.order_receiving_done_text);
        order_receiving_done_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled before sending so a second tap cannot send twice. It stays disabled
                // until a failed or rejected send, or until check() runs again after an edit or a
                // new photo. mLocalUrls is non-empty
                // here because check() keeps this disabled while there is no photo.
                blockButton(true, order_receiving_done_text);

                sendingPackage(mLocalUrls.get(0), orderId, mCode);
            }
        });


        mDoneButton = view.findViewById(R.id.order_receiving_done_button);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same disable-before-send step as the text control above.
                blockButton(true, mDoneButton);

                sendingPackage(mLocalUrls.get(0), orderId, mCode);
            }
        });
        // The code fields are shown only for an order without products. While they are hidden,
        // nothing here edits them, so mCode keeps the order's pickup code and that is what gets
        // sent.
        if (currentOrder != null) {
            if (!currentOrder.isHasProduct()) {
                LinearLayout codeLayout = view.findViewById(R.id.receiving_code_linear_layout);
                codeLayout.setVisibility(View.VISIBLE);
            }
        }
        // Initial validation, so both send controls start in the state that matches mCode and any
        // photo already picked.
        check();
    }

    private void check(){
        // A code error when mCode is empty or shorter than six characters; otherwise any earlier
        // code error is removed.
        if (TextUtils.isEmpty(mCode) || mCode.length() < 6) {
            errorsSet.add(Errors.code);
        } else {
            if (errorsSet != null && errorsSet.contains(Errors.code)) errorsSet.remove(Errors.code);
        }
        // Only the first stored path counts as the photo, and an empty path is treated as missing.
        String url = null;
        if (mLocalUrls != null && mLocalUrls.size() > 0)
            url = mLocalUrls.get(0);
        if (TextUtils.isEmpty(url)) {
            errorsSet.add(Errors.photo);
        } else {
            if (errorsSet != null && errorsSet.contains(Errors.photo)) errorsSet.remove(Errors.photo);
        }
        // The set is copied to a list to iterate it; HashSet order is unspecified, so the two
        // bullet lines may appear in either order.
        ArrayList<Errors> errors = new ArrayList<>(errorsSet);
        StringBuilder message = new StringBuilder();
        if (errors.size() > 0) {
            // The message is HTML: a header line, then one " - " bullet per error, each ending in
            // a line break.
            message.append(String.format("%s<br>", getString(R.string.order_creation_error_label)));
            for (Errors item : errors)
                switch (item) {
                    case code:
                        message.append(String.format(" - %s<br>", getString(R.string.order_receiving_code_error)));
                        break;
                    case photo:
                        message.append(String.format(" - %s<br>", getString(R.string.order_receiving_photo_error)));
                        break;
                }
            // The Html.fromHtml overload with a mode flag exists from API 24 (N); older versions
            // use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mErrorTextView.setText(Html.fromHtml(message.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                mErrorTextView.setText(Html.fromHtml(message.toString()));
            }
            mErrorTextView.setVisibility(View.VISIBLE);
            // Any error disables both send controls together.
            blockButton(true, mDoneButton);
            blockButton(true, order_receiving_done_text);

        } else {
            mErrorTextView.setVisibility(View.INVISIBLE);
            blockButton(false, mDoneButton);
            blockButton(false, order_receiving_done_text);
        }
    }

    /**
     * Returns before showing progress or sending anything when the user, token, photo path, code
     * or order id is missing.
     */
    private void sendingPackage(String localUrl, String orderId, String code){
        if (authUser == null || TextUtils.isEmpty(authUser.getToken()) || TextUtils.isEmpty(localUrl) || TextUtils.isEmpty(code) || TextUtils.isEmpty(orderId)) {
            Logger.e(OrderReceivingFragment.class.getSimpleName() + " Null sendingPackage data");
            return;
        }
        createProgressDialog();

        File file = new File(localUrl);
        // The photo file goes in a part named picture under its own file name; the token,
        // language, order id and code travel as separate fields from args.
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("picture", file.getName(), requestFile);

        Map<String, String> args = new HashMap<>();
        args.put("csrftoken", authUser.getToken());
        args.put("language_code", mLanguage);
        args.put("order_id", orderId);
        args.put("code", code);

        // Plain form part that carries the fixed text sendingPackage alongside the photo.
        RequestBody description = RequestBody.create(MultipartBody.FORM, "sendingPackage");

        try {
            restClient.getOrdersService().sendingPackage(description, body, args).enqueue(new Callback<StatusResult>() {
                @Override
                public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                    // Success is a body whose status string equals "true", which finishes the host
                    // activity. Any other response, including a null body, re-enables both
                    // controls while the fragment is still attached. The progress dialog is
                    // dismissed either way.
                    StatusResult result = null;
                    if (response != null && response.body() != null) {
                        result = response.body();
                        String status = " null";
                        if (result != null && result.getStatus() != null) {
                            status = result.getStatus();
                            if (status.equals(String.valueOf(true)) && getActivity() != null) getActivity().finish();
                        }
                    }
                    if (isAdded() && (result == null || !String.valueOf(true).equals(result.getStatus()))) {
                        blockButton(false, mDoneButton);
                        blockButton(false, order_receiving_done_text);
                    }
                    cancelProgress();
                }

                @Override
                public void onFailure(Call<StatusResult> call, Throwable t) {
                    // Network or conversion failure: dismiss progress, re-enable the controls
                    // while attached, then show a toast and record the error.
                    cancelProgress();
                    if (isAdded()) {
                        blockButton(false, mDoneButton);
                        blockButton(false, order_receiving_done_text);
                    }
                    serverError(t);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the connection-error toast and records the throwable in Crashlytics, but only while
     * the fragment is attached and has a context.
     */
    private void serverError(Throwable throwable) {
        if (isAdded() && getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }

    /**
     * Builds an indeterminate spinner dialog on first use and shows the same instance on later
     * sends.
     */
    private void createProgressDialog() {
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

    private void cancelProgress() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Disabling is posted through runOnUiThread, while enabling changes the view directly, so
     * enable calls must already run on the UI thread. Both paths call getActivity(), so the
     * fragment must be attached.
     */
    private void blockButton(boolean isBlock, final Button button) {
        if (isBlock) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    button.setEnabled(false);
                    button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divider));
                    button.setTextColor(ContextCompat.getColor(getActivity(), R.color.primaryText));
                }
            });
        } else {
            button.setEnabled(true);
            button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            button.setTextColor(ContextCompat.getColor(getActivity(), R.color.icons));
        }
    }

    /**
     * TextView variant: swaps the rounded background between the passive and active drawables
     * instead of setting colours.
     */
    private void blockButton(boolean isBlock, final TextView button) {
        if (isBlock) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    button.setEnabled(false);
                    button.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_rounded_solid_passive));
                }
            });
        } else {
            button.setEnabled(true);
            button.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_rounded_solid_active));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are used. The image view reads the picked photo from the intent,
        // its path replaces mLocalUrls as a one-item list, a non-empty path is also saved in
        // preferences under MOCK_PHOTO_LOCAL_URL_KEY, and check() validates again.
        if (resultCode == Activity.RESULT_OK) {
            singleImageView.onParentResult(requestCode, data);
            mLocalUrls = new ArrayList<>();
            mLocalUrls.add(singleImageView.getLocalUrl());
            if (mLocalUrls != null && mLocalUrls.size() > 0 && !TextUtils.isEmpty(mLocalUrls.get(0))) boosikSP.putString("MOCK_PHOTO_LOCAL_URL_KEY", mLocalUrls.get(0));
            check();
        }
    }

    private void getOrderById(String orderId, final View view) {
        String language = LocaleHelper.getLanguage(getContext());
        BoosikSP boosikSP = BoosikSP.getInstance(getContext());
        // Uses a local preferences instance and user rather than the fields. The token is added
        // only when non-empty, and the lookup is sent either way.
        User authUser = null;
        try {
            authUser = boosikSP.getUserData();
        } catch (NullPointerException npe) {
            Logger.e("null user");
            npe.printStackTrace();
        }
        Map<String, String> args = new HashMap<>();
        if (authUser != null && authUser.getToken() != null && authUser.getToken().length() > 0) {
            args.put("csrftoken", authUser.getToken());
            Logger.e("Token present");
        } else {
            Logger.e("Null token");
        }
        args.put("language_code", language);
        // API call
        restClient.getOrdersService().getOrderById(args, orderId).enqueue(new Callback<OrderById>() {
            @Override
            public void onResponse(Call<OrderById> call, Response<OrderById> response) {
                // A body with an order stores it, seeds mCode from the pickup code and builds the
                // view if still attached. A null body or a body without an order only logs, so
                // initView is not called and no listeners are wired.
                if (response.body() != null) {
                    if (response.body().getOrder() != null) {
                        currentOrder = response.body().getOrder();
                        mCode = String.valueOf(currentOrder.getVerificationCodePickup());
                        if (isAdded() && getContext() != null) {
                            initView(view);
                        }
                    }
                } else {
                    Logger.e("getOrderById response.body()=null");
                }
            }

            @Override
            public void onFailure(Call<OrderById> call, Throwable t) {
                Logger.e("getOrderDetailInfo onFailure");
                t.printStackTrace();
                // On failure the view is still built with currentOrder null, so the title and code
                // layout keep their layout defaults and mCode stays unset until the user types.
                if (isAdded() && getContext() != null) {
                    initView(view);
                }
                serverError(t);
            }
        });
    }
}
