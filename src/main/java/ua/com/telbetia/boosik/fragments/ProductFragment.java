/*
 * Shows one store's products in a paged, pull-to-refresh list loaded from the network API. The
 * store and share-only flag come from the arguments set by newInstance. onCreateView builds the
 * refresh layout, the list and its adapter, then requests page 1. Scrolling near the end asks for
 * the next page, while pull-to-refresh, new search text or a new category reset paging to page 1,
 * clear the adapter and reload. Every request goes through loadProducts, whose callback appends
 * rows to the adapter and updates the isLoading and isLastPage flags that the scroll listener
 * reads. The rows are moved out of the adapter on pause and put back on resume.
 */
package ua.com.telbetia.boosik.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.adapters.ProductsAdapter;
import ua.com.telbetia.boosik.models.pojo.Product;
import ua.com.telbetia.boosik.models.pojo.Store;
import ua.com.telbetia.boosik.net.api.Network;
import ua.com.telbetia.boosik.utils.PaginationScrollListener;

public class ProductFragment extends Fragment {

    private static final String ARG_SHARE_ONLY = "share_only";
    private static final String ARG_STORE = "store";
    /**
     * Pages are numbered from 1, and currentPage goes back to this value whenever the list is
     * reloaded from the start.
     */
    private static final int PAGE_START = 1;
    private int mShareOnly;
    private Store mStore;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private OnListFragmentInteractionListener mListener;
    private ProductsAdapter productsAdapter;
    /**
     * The scroll listener reads isLoading and isLastPage to decide whether it may request another
     * page; loadMoreItems sets isLoading, and the request callbacks clear it.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    private int currentPage = PAGE_START;
    private String mSearchQuery;
    /**
     * A value of -1 means no category filter, so loadProducts leaves out the category_id
     * parameter.
     */
    private int selectedCategoryID = -1;
    private int listPositionIndex;
    private List<Product> products;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ProductFragment() {
    }

    /**
     * The store must not be null, because loadProducts reads its id for every request; both values
     * travel in the arguments bundle so they are restored when the system recreates the fragment.
     */
    public static ProductFragment newInstance(int shareOnly, @NonNull Store store) {
        ProductFragment fragment = new ProductFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SHARE_ONLY, shareOnly);
        args.putSerializable(ARG_STORE, store);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mShareOnly = getArguments().getInt(ARG_SHARE_ONLY);
            mStore = (Store) getArguments().getSerializable(ARG_STORE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_product_list, container, false);

        // The layout's root view must itself be a SwipeRefreshLayout, or this cast fails.
        swipeRefreshLayout = (SwipeRefreshLayout) view;

        recyclerView = view.findViewById(R.id.list);

        init();

        return view;
    }

    private void init() {

        products = new ArrayList<>();

        setupSwipeRefresh();
        initRecycler();
        // The first load has no search text, so only share_only, page and any category filter are
        // sent.
        loadProducts(null, selectedCategoryID);
    }

    private void initRecycler() {

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);

        setRvAdapter();

        recyclerView.addOnScrollListener(new PaginationScrollListener(layoutManager) {
            @Override
            protected void loadMoreItems() {
                // Set before the request so the scroll listener does not ask for more pages until
                // a successful response or a failure resets it.
                isLoading = true;
                currentPage++;
                loadProducts(mSearchQuery, selectedCategoryID);
            }

            @Override
            public int getTotalPageCount() {
                return 0;
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setRefreshing(true);

        // Pull-to-refresh restarts at page 1 with the current search text and category, and clears
        // the shown rows first so the fresh page 1 is not appended after the old rows.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            currentPage = PAGE_START;
            isLastPage = false;
            productsAdapter.clear();
            loadProducts(mSearchQuery, selectedCategoryID);
        });
    }

    /**
     * Replaces the search text and reloads from page 1; setFilterCategory also comes through here
     * after it changes the category.
     */
    public void updateData(String inputText) {

        mSearchQuery = inputText;
        currentPage = PAGE_START;
        isLastPage = false;

        productsAdapter.clear();
        loadProducts(mSearchQuery, selectedCategoryID);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Remembers the first fully visible row so onResume can scroll back to it.
        listPositionIndex = ((LinearLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager()))
                .findFirstCompletelyVisibleItemPosition();

        //copy adapter values to field
        products = new ArrayList<>();
        products.addAll(productsAdapter.getProductList());

        if (products.size() != 0) {
            products.remove(0);
        }
        productsAdapter.clear();
    }

    @Override
    public void onResume() {

        super.onResume();

        if (products.size() != 0) {

            // The rows saved in onPause are put back, the list scrolls to the saved position, and
            // that position is then reset to 0.
            productsAdapter.addProducts(products);
            Objects.requireNonNull(recyclerView.getLayoutManager()).scrollToPosition(listPositionIndex);
            listPositionIndex = 0;
        }
    }

    /**
     * Builds the query map and requests that page for the store asynchronously; for example, a
     * null search, category 5, share-only 0 and page 2 give {category_id=5, share_only=0, page=2}.
     */
    private void loadProducts(final String searchQuery, int categoryId) {

        final Map<String, String> params = new HashMap<>();

        if (searchQuery != null && !searchQuery.isEmpty()) {
            params.put("q", searchQuery);
        }

        if (categoryId != -1) {
            params.put("category_id", String.valueOf(categoryId));
        }

        params.put("share_only", String.valueOf(mShareOnly));
        params.put("page", String.valueOf(currentPage));

        Call<Store> productList = Network.API.getProductList(mStore.getId(), params);

        swipeRefreshLayout.setRefreshing(true);

        productList.enqueue(new Callback<Store>() {
            @Override
            public void onResponse(@NonNull Call<Store> call, @NonNull Response<Store> response) {

                if (!response.isSuccessful() || response.body() == null) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Ошибка во время загрузки продуктов!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // products now holds only this page's rows, which are appended after the rows
                    // already shown.
                    products = response.body().getProductList();
                    isLoading = false;

                    productsAdapter.addProducts(products);

                    // An empty page marks the end of the list, so the scroll listener stops asking
                    // for more.
                    if (response.body().getProductList().size() == 0) {
                        isLastPage = true;
                    }
                }

                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(@NonNull Call<Store> call, @NonNull Throwable t) {

                // A failed next-page request undoes the increment from loadMoreItems; if page 3
                // fails, currentPage goes back to 2, and the next scroll asks for page 3 again.
                if (isLoading) {
                    isLoading = false;
                    currentPage--;
                }

                if (isAdded() && getContext() != null) {//message can only be shown when fragment is attached
                    Toast.makeText(getActivity(), getString(R.string.internet_error), Toast.LENGTH_LONG).show();
                    FirebaseCrashlytics.getInstance().recordException(t);

                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    private void setRvAdapter() {

        // mListener is already set here, because onAttach runs before onCreateView.
        productsAdapter = new ProductsAdapter(products, mStore, mListener);
        recyclerView.setAdapter(productsAdapter);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The hosting context must implement the listener; any other host fails at attach time
        // with a RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    public void setFilterCategory(int selectedCategoryID) {

        this.selectedCategoryID = selectedCategoryID;

        updateData(mSearchQuery);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The host implements this callback, and it is handed to the adapter so the adapter can report
     * item interactions.
     */
    public interface OnListFragmentInteractionListener {

        void onListFragmentInteraction();
    }
}
