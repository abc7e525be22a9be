/*
 * Shows the user's transactions in a RecyclerView, with a label in place of the list when there is
 * nothing to show. onCreateView reads the language and the stored user before initView sets up the
 * toolbar and list and starts getUserTransactions, so the request always sees those values. The
 * request goes through the credit card service with the user's token while a spinner dialog is
 * shown, and each callback closes the dialog and picks whether the list or the label is visible.
 * Without a stored token no request is made and the label stays visible.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.adapters.TransactionsAdapter;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.TransactionItem;
import ua.com.telbetia.boosik.models.pojo.TransactionsResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;

/**
 * Фрагмент для отображения транзакций
 */
public class TransactionsFragment extends Fragment {

    private ProgressDialog progress;
    private RecyclerView recyclerView;
    private TransactionsAdapter adapter;
    private TextView emptyListTextView;

    private User authUserData;
    private RESTClient restClient = RESTClient.getInstance();
    /**
     * Default until onCreateView reads the app locale.
     */
    private String mLanguageCode = "en";

    /**
     * Given to the adapter at creation and replaced by the server's list on a successful response.
     */
    private List<TransactionItem> transactionsList = new ArrayList<>();

    /**
     * Создаёт новый экземпляр фрагмента
     *
     * @return фрагмент
     */
    public static Fragment newInstance() {
        // The arguments bundle is empty; the fragment reads nothing from it.
        Bundle args = new Bundle();
        Fragment fragment = new TransactionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_transactions, container, false);

        mLanguageCode = LocaleHelper.getLanguage(getContext());

        BoosikSP boosikSP = BoosikSP.getInstance(getContext().getApplicationContext());
        // Reset first so a failed read leaves null, which makes getUserTransactions skip the
        // request.
        authUserData = null;
        try {
            authUserData = boosikSP.getUserData();
        } catch (NullPointerException e) {
            Logger.e("null user");
        }
        initView(v);
        return v;
    }

    private void initView(View view) {

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_new_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                navigateBack();
            }
        });

        emptyListTextView = view.findViewById(R.id.empty_transactions_list_label);
        recyclerView = view.findViewById(R.id.transactions_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The empty label shows until a response with at least one transaction arrives.
        emptyListTextView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        adapter = new TransactionsAdapter(transactionsList);
        recyclerView.setAdapter(adapter);
        getUserTransactions();
    }

    private void navigateBack() {
        FragmentManager fragmentManager = getFragmentManager();
        // Pops this fragment's manager back stack when it has entries; otherwise the host activity
        // handles the back press.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            Logger.i(this.getClass().getSimpleName() + " popping backstack");
            fragmentManager.popBackStack();
        } else if (getActivity() != null) {
            //fallback
            getActivity().onBackPressed();
        } else {
            Logger.i(this.getClass().getSimpleName() + " nothing in backstack");
            if (getContext() != null && getActivity() != null && isAdded()) {
                startActivity(new Intent(getContext(), MainActivity.class));
            }
        }
    }

    private void createProgressDialog() {
        // The dialog is built once and reused by later calls.
        if (progress == null && getContext() != null && getActivity() != null && isAdded()) {
            progress = new ProgressDialog(getContext());
            progress.setMessage(getString(R.string.general_downloading_label));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.setProgress(0);
        }
        if (getActivity() != null) {
            progress.show();
        }
    }

    private void cancelProgressDialog() {
        // Cancels only a dialog that exists while an activity is attached.
        if (progress != null && getActivity() != null) {
            progress.cancel();
        }
    }


    private void getUserTransactions() {
        // A missing user or an empty token only logs; no dialog is shown.
        if (authUserData == null || TextUtils.isEmpty(authUserData.getToken())) {
            Logger.e(this.getClass().getSimpleName() + " getUserTransactions null user data ");
        } else {
            createProgressDialog();
            restClient.getCreditCardService().getUserTransactions(authUserData.getToken(), mLanguageCode).enqueue(new Callback<TransactionsResult>() {
                @Override
                public void onResponse(final Call<TransactionsResult> call, final Response<TransactionsResult> response) {
                    // Success needs an HTTP success code, a body, and a status string equal to
                    // "true".
                    if (response.isSuccessful() && response.body() != null && response.body().getStatus().equals(String.valueOf(true))) {
                        transactionsList = response.body().getTransactions();
                        adapter.setData(response.body().getTransactions());
                        // A null or empty list counts as empty and shows the label.
                        if (transactionsList != null && transactionsList.size() > 0) {
                            emptyListTextView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        } else {
                            emptyListTextView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    } else {
                        Logger.e(TransactionsFragment.class.getSimpleName() + " getUserTransactions false response ");
                        emptyListTextView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                    // Runs after both branches, so the dialog closes on any response.
                    cancelProgressDialog();
                }

                @Override
                public void onFailure(final Call<TransactionsResult> call, final Throwable t) {
                    serverError(t);
                    cancelProgressDialog();
                    emptyListTextView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    t.printStackTrace();
                }
            });
        }
    }

    private void serverError(final Throwable t) {
        // The toast and the Crashlytics report happen only while the fragment is attached with a
        // context and an activity.
        if (getContext() != null && getActivity() != null && isAdded()) {
            Toast.makeText(
                    getContext(),
                    getString(R.string.internet_error),
                    Toast.LENGTH_SHORT
            ).show();
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

}
