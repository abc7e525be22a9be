/*
 * Completes an order by sending a confirmation code and one photo to the server. onCreateView
 * reads the order id from the arguments and starts getOrderById, and initView wires the screen
 * only from that request's callbacks. After that, each code edit and each accepted photo result
 * runs check(), which rebuilds the missing-input list and enables or disables the send controls.
 * Tapping the send text calls completeOrder, and the activity is finished only when the server
 * returns a true status. The shared state mCode, mLocalUrls, errorsSet, authUser and the view
 * references is set in initView and onActivityResult, so check() depends on initView having run.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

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
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.OrderById;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.ui.imagepicker.view.SingleCameraImageView;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;

public class OrderIssuanceFragment  extends Fragment {
    /**
     * The key is prefixed with the class's simple name, so it is specific to this fragment's
     * arguments bundle.
     */
    private static final String ORDER_ID_KEY = OrderIssuanceFragment.class.getSimpleName() + "ORDER_ID_KEY";
    /**
     * Each value marks one missing input. errorsSet is a Set, so check() holds at most one entry
     * per value and writes one error line for each.
     */
    private static enum Errors {
        code, photo
    }
    /**
     * Set only when getOrderById returns an order, and stays null after a failed load. initView
     * reads it only to choose the toolbar title.
     */
    private OrderPojo currentOrder;
    private RESTClient restClient = RESTClient.getInstance();
    /**
     * Taken from the arguments in onCreateView and passed again by the send click.
     */
    private String orderId;
    private Button mDoneButton;
    private User authUser;
    /**
     * Holds "en" until initView replaces it with LocaleHelper's language. It is sent as the
     * language argument of compliteOrder.
     */
    private String mLanguage = "en";
    /**
     * Created on the first send and reused by later sends.
     */
    private ProgressDialog progress;
    private TextView order_receiving_done_text;
    /**
     * Holds the three code fields joined together. It is null until the first edit, which check()
     * treats the same as empty.
     */
    private String mCode;
    private TextView mErrorTextView;
    /**
     * Replaced with a new one-element list on every RESULT_OK activity result, and null until the
     * first one. Only index 0 is ever read.
     */
    private List<String> mLocalUrls;
    private SingleCameraImageView singleImageView;
    /**
     * Created in initView, so check() can only run after initView.
     */
    private Set<Errors> errorsSet;

    /**
     * Puts the id in the arguments bundle, which the framework keeps when it re-creates the
     * fragment.
     */
    public static OrderIssuanceFragment newInstance(String orderId) {
        Bundle args = new Bundle();
        args.putString(ORDER_ID_KEY, orderId);
        OrderIssuanceFragment fragment = new OrderIssuanceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_issuance, container, false);
        // getArguments() is null unless the fragment was built through newInstance, so that is a
        // precondition here.
        orderId = getArguments().getString(ORDER_ID_KEY);
        // The view is returned before the order arrives. Its fields get listeners only when the
        // request's callback calls initView.
        getOrderById(orderId, view);
        return view;
    }

    /**
     * Called from both the success and the failure callbacks of getOrderById, so currentOrder may
     * still be null here.
     */
    private void initView(View view) {
        errorsSet = new HashSet<>();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.order_issuance_label));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
        // The product title replaces the default one only when the order has a non-empty product
        // list.
        if (currentOrder != null && currentOrder.isHasProduct() && currentOrder.getProductList() != null && !currentOrder.getProductList().isEmpty()) {
            TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_text_view);
            toolbarTitle.setText(R.string.order_issuance_label_product);
        }

        mLanguage = LocaleHelper.getLanguage(getContext());
        BoosikSP shp = BoosikSP.getInstance(getContext());
        // getUserData may throw a NullPointerException when no user is stored. Catching it leaves
        // authUser null, and completeOrder then refuses to send.
        try {
            authUser = shp.getUserData();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Logger.e(OrderReceivingFragment.class.getSimpleName() + " null user shp");
        }
        final EditText mCodeEditText = view.findViewById(R.id.order_receiving_code01_edit_text);
        final EditText mCode2EditText = view.findViewById(R.id.order_receiving_code23_edit_text);
        final EditText mCode3EditText = view.findViewById(R.id.order_receiving_code45_edit_text);

        // The code is split across three fields; rebuild it whenever any of them changes.
        mCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // String.valueOf of an Editable gives its text. For example, "12", empty and "56"
                // give "1256", which check() accepts because it only tests for emptiness.
                mCode = String.format(Locale.getDefault(), "%1$s%2$s%3$s", String.valueOf(s), String.valueOf(mCode2EditText.getText()), String.valueOf(mCode3EditText.getText()));
                check();
            }
        });
        mCode2EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mCode = String.format(Locale.getDefault(), "%1$s%2$s%3$s", String.valueOf(mCodeEditText.getText()), String.valueOf(s), String.valueOf(mCode3EditText.getText()));
                check();
            }
        });
        mCode3EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mCode = String.format(Locale.getDefault(), "%1$s%2$s%3$s", String.valueOf(mCodeEditText.getText()), String.valueOf(mCode2EditText.getText()), String.valueOf(s));
                check();
            }
        });
        // These lookups come before the first check() below, which writes to mErrorTextView and
        // changes both buttons.
        mErrorTextView = view.findViewById(R.id.order_issuance_error_text_view);
        singleImageView = view.findViewById(R.id.delivery_rate_photo);
        mDoneButton = view.findViewById(R.id.order_issuance_done_button);


        order_receiving_done_text = view.findViewById(R.id.order_receiving_done_text);
        order_receiving_done_text.setOnClickListener(new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View v) {
                                                             // The button is disabled before sending and is
                                                             // re-enabled by a failed or rejected send, or by a later
                                                             // check() after a code edit or a new photo. Reading index 0 relies on the
                                                             // button being enabled only when check() found a
                                                             // photo.
                                                             blockButton(true, order_receiving_done_text);
                                                             completeOrder(mLocalUrls.get(0), orderId, mCode);
                                                         }
                                                     });

        // On first run mCode is null and there is no photo, so both errors are listed and both
        // controls are disabled.
        check();
    }
    /**
     * Disabling is posted through runOnUiThread, while enabling touches the view on the calling
     * thread. Callers that enable must therefore already be on the UI thread, which holds for
     * check() and Retrofit's Android callbacks.
     */
    private void blockButton(boolean isBlock, final TextView button){
        if(isBlock){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    button.setEnabled(false);
                    button.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_rounded_solid_passive));

                }
            });
        }else{
            button.setEnabled(true);
            button.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_rounded_solid_active));

        }
    }

    /**
     * Sends nothing and only logs when the token, photo path, code or order id is missing.
     * Otherwise it shows the progress dialog and uploads the photo with the other values.
     */
    private void completeOrder(String imagePath, String orderId, String code) {
        if (authUser == null || TextUtils.isEmpty(authUser.getToken()) || TextUtils.isEmpty(imagePath) || TextUtils.isEmpty(code) || TextUtils.isEmpty(orderId)) {
            Logger.e(OrderReceivingFragment.class.getSimpleName() + " Null sendingPackage data");
            return;
        }
        createProgressDialog();
        File file = new File(imagePath);
        // The whole file becomes the request body, sent as form part "picture" under its own file
        // name.
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("picture", file.getName(), requestFile);
        restClient.getOrdersService().compliteOrder(authUser.getToken(),mLanguage, orderId, code, body).enqueue(new Callback<StatusResult>() {
            @Override
            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                // Success requires a status string that Boolean.parseBoolean reads as true
                // (case-insensitive "true"). Anything else hides the dialog, shows the server's
                // error if it sent one and leaves the user on this screen.
                if (response.isSuccessful()&&response.body()!=null&&response.body().getStatus()!=null && Boolean.parseBoolean(response.body().getStatus())) {
                    cancelProgress();
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }else{
                    cancelProgress();
                    if (isAdded()) {
                        blockButton(false, order_receiving_done_text);
                    }
                    if (response.body() != null && response.body().getErrors() != null && !response.body().getErrors().isEmpty()) {
                        // Only the first error's description is shown, and it replaces any text
                        // that check() wrote.
                        mErrorTextView.setText(response.body().getErrors().get(0).getDescription());
                        mErrorTextView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<StatusResult> call, Throwable t) {
                // A transport failure shows a toast, records the throwable in Crashlytics, hides
                // the dialog and re-enables sending if the fragment is still attached.
                serverError(t);
                cancelProgress();
                if (isAdded()) {
                    blockButton(false, order_receiving_done_text);
                }
            }
        });
    }
    /**
     * Guarded by isAdded because getString needs an attached context. When the fragment is
     * detached, the exception is not recorded either.
     */
    private void serverError(Throwable t){
        if(isAdded()&&getContext()!=null){
            Toast.makeText(getContext(),getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }
    /**
     * The dialog cannot be cancelled by the back key or by touches outside it, so it stays up
     * until a callback dismisses it.
     */
    private void createProgressDialog(){
        if (progress == null) {
            progress = new ProgressDialog(getContext());
            progress.setMessage(getString(R.string.general_downloading_label));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.setProgress(0);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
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
     * Rebuilds the error set from mCode and the first photo path, then either lists the errors and
     * disables both send controls, or hides the list and enables them.
     */
    private void check() {
        if (TextUtils.isEmpty(mCode)) {
            errorsSet.add(Errors.code);
        } else if (errorsSet != null && errorsSet.contains(Errors.code)) {
            errorsSet.remove(Errors.code);
        }

        // An empty first path, as well as a null or empty list, counts as a missing photo.
        String filePath = mLocalUrls != null && mLocalUrls.size() > 0 ? mLocalUrls.get(0) : null;
        if (TextUtils.isEmpty(filePath)) {
            errorsSet.add(Errors.photo);
        } else if (errorsSet != null && errorsSet.contains(Errors.photo)) {
            errorsSet.remove(Errors.photo);
        }
        // The lines follow HashSet iteration order, which is not tied to the enum's order. For
        // example, an empty code with a photo present gives "<b>label</b><br> - code error<br>".
        List<Errors> errors = new ArrayList<>(errorsSet);
        StringBuilder text = new StringBuilder();
        if (errors.size() > 0) {
            text.append(String.format("<b>%s</b><br>", getString(R.string.order_creation_error_label)));
            for (Errors error : errors) {
                switch (error) {
                    case code:
                        text.append(String.format(" - %s<br>", getString(R.string.order_receiving_code_error)));
                        break;
                    case photo:
                        text.append(String.format(" - %s<br>", getString(R.string.order_receiving_photo_error)));
                        break;
                }
            }
            // API 24 and later needs the flags overload of fromHtml. Older versions only have the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mErrorTextView.setText(Html.fromHtml(text.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                mErrorTextView.setText(Html.fromHtml(text.toString()));
            }
            mErrorTextView.setVisibility(View.VISIBLE);
           blockButton(true, mDoneButton);
            blockButton(true, order_receiving_done_text);

        } else {
            // INVISIBLE keeps the error area's space in the layout, so the controls do not shift
            // when errors come and go.
            mErrorTextView.setVisibility(View.INVISIBLE);
            blockButton(false,mDoneButton);
            blockButton(false, order_receiving_done_text);
        }
    }
    /**
     * Overload for Button that uses colours instead of drawables. Its threading matches the
     * TextView version: disabling is posted, enabling runs directly.
     */
    private void blockButton(boolean isBlock, final Button button){
        if(isBlock){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    button.setEnabled(false);
                    button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.divider));
                    button.setTextColor(ContextCompat.getColor(getActivity(), R.color.primaryText));

                }
            });
        }else{
            button.setEnabled(true);
            button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            button.setTextColor(ContextCompat.getColor(getActivity(), R.color.icons));


        }
    }
    /**
     * Pops the back stack when it has entries. Otherwise it starts MainActivity without finishing
     * the current activity.
     */
    private void navigateBack() {
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            Logger.i("OrderControlFragment", "popping backstack");
            fm.popBackStack();
        } else {
            Logger.i("OrderControlFragment", "nothing on backstack");
            Intent intent = new Intent(getContext(), MainActivity.class);
            startActivity(intent);
        }
    }
    /**
     * Every RESULT_OK result goes to singleImageView, whatever its request code. singleImageView
     * is assigned in initView, so a result that arrives earlier has no target.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            singleImageView.onParentResult(requestCode, data);
            // A new list means only the latest photo is sent.
            mLocalUrls = new ArrayList<>();
            mLocalUrls.add(singleImageView.getLocalUrl());
            check();
        }
    }

    /**
     * The token is added as the "csrftoken" header only when it is non-empty, while
     * "language_code" is always sent.
     */
    private void getOrderById(String order_id, final View fragmentView) {

        String language = LocaleHelper.getLanguage(getContext());

        BoosikSP shp = BoosikSP.getInstance(getContext());
        User user = null;
        try {
            user = shp.getUserData();
        } catch (NullPointerException e) {
            Logger.e("null user");
            e.printStackTrace();
        }
        Map<String, String> header = new HashMap<>();
        if (user != null && user.getToken() != null && user.getToken().length() > 0) {
            header.put("csrftoken", user.getToken());
            Logger.e("Token set");
        } else {
            Logger.e("Null token");
        }

        header.put("language_code", language);

        restClient.getOrdersService().getOrderById(header, order_id).enqueue(new Callback<OrderById>() {
            @Override
            public void onResponse(Call<OrderById> call, Response<OrderById> response) {
                // initView runs only when the body holds an order. A null body or a null order is
                // only logged, and the screen is left without listeners.
                if (response.body() != null) {
                    if (response.body().getOrder() != null) {
                        currentOrder = response.body().getOrder();
                        if(isAdded()&&getContext()!=null){
                            initView(fragmentView);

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
                // The screen is still built after a failed load so that a code and photo can be
                // entered. currentOrder stays null, so the default title is kept.
                if (isAdded() && getContext() != null) {
                    initView(fragmentView);
                }
                serverError(t);
            }
        });
    }


}
