/*
 * Shows the from and to points of an order in a list and picks a layout from each point's type:
 * real points get an address row with tap-to-move-camera and delete actions, and placeholder
 * points get a prompt row that opens the address search screen. The view type is the ordinal of
 * the point's enum type, and onCreateViewHolder maps it back through OrderPointTypes.values(), so
 * both methods must keep that encoding. User actions go to an optional OrderPointsBehaviour, and
 * when none is set, delete and camera taps do nothing.
 */
package ua.com.telbetia.boosik.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.AdrSearchActivity;
import ua.com.telbetia.boosik.activities.OrderDeliveryActivity;
import ua.com.telbetia.boosik.models.OrderPoint;
import ua.com.telbetia.boosik.ui.behaviour.OrderPointsBehaviour;
import ua.com.telbetia.boosik.utils.enums.OrderPointTypes;

public class OrderPointsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Fallback view type for a null list, a null point or a point without a type;
     * onCreateViewHolder turns it into an empty view whenever it falls outside the enum's ordinal
     * range.
     */
    private static final int DUMMY_TYPE_INDEX = 78;

    /**
     * Held by reference and may be null, which getItemCount reports as zero rows.
     */
    private List<OrderPoint> mPointList;
    private OrderPointsBehaviour orderPointsBehaviour;

    public OrderPointsAdapter(List<OrderPoint> pointList) {
        mPointList = pointList;
    }

    public void setOrderPointsBehaviour(OrderPointsBehaviour orderPointsBehaviour) {
        this.orderPointsBehaviour = orderPointsBehaviour;
    }

    /**
     * Returns the ordinal of the point's type, e.g. 0 for the first enum constant, so view types
     * follow the declaration order of OrderPointTypes.
     */
    @Override
    public int getItemViewType(int position) {
        int res = DUMMY_TYPE_INDEX;
        if (mPointList != null) {
            OrderPoint currentPoint =  mPointList.get(position);
            if (currentPoint != null && currentPoint.getPointType() != null) {
                res = currentPoint.getPointType().ordinal();
            }
        }
        return res;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId;
        // Any type outside the ordinal range gets a bare, empty view so RecyclerView still
        // receives a holder.
        if (viewType < 0 || viewType >= OrderPointTypes.values().length) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }
        OrderPointTypes type = OrderPointTypes.values()[viewType];
        RecyclerView.ViewHolder viewHolder = null;
        // FROM and TO share the address layout and MOCK_FROM and MOCK_TO share the prompt layout,
        // but each keeps its own view type, so holders are recycled only among points of the same
        // type.
        switch (type) {
            case FROM:
            case TO:
                layoutId = R.layout.item_order_adr_point;
                View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                viewHolder = new OrderPointsHolder(view);
                break;
            case MOCK_FROM:
            case MOCK_TO:
                layoutId = R.layout.item_order_adr_mock;
                View mockView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                viewHolder = new MockPointHolder(mockView);
                break;
        }
        return viewHolder;
    }

    /**
     * Starts the address search screen from the row's context; no result is read back here.
     */
    private void startAdrSearchActivity(Context context) {
        Intent searchActivityIntent = new Intent(context, AdrSearchActivity.class);
        context.startActivity(searchActivityIntent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        final Context context = holder.itemView.getContext();

        // A null or empty list yields no point, and the bind then leaves the row untouched.
        final OrderPoint orderPoint = (mPointList != null && mPointList.size() > 0) ? mPointList.get(position) : null;

        // The casts below rely on getItemViewType having chosen the holder class from this same
        // point type, so a point whose type changes needs the adapter notified before the next
        // bind.
        if (orderPoint != null && context != null && orderPoint.getPointType() != null) {
            OrderPointTypes pointType = orderPoint.getPointType();
            switch (pointType) {
                case FROM:
                    OrderPointsHolder fromHolder = (OrderPointsHolder) holder;
                    fromHolder.destinationLetter.setText(context.getString(R.string.from_point_letter));
                    fromHolder.destinationLetter.setTextColor(ContextCompat.getColor(context, R.color.fromColor));
                    fromHolder.destinationLetter.setOnClickListener(new ClickToMoveCamera(orderPoint));
                    // The first line is "route, street number" and the second "city, state"; e.g.
                    // route "Main St" with number "5" gives "Main St, 5". getGeoInfo() must be
                    // non-null for real points.
                    String streetNumText = String.format("%1$s, %2$s", orderPoint.getGeoInfo().getRouteName(), orderPoint.getGeoInfo().getStreetNumber());
                    String cityText = String.format("%1$s, %2$s", orderPoint.getGeoInfo().getCity(), orderPoint.getGeoInfo().getState());
                    fromHolder.streetNumTextView.setText(streetNumText);
                    fromHolder.streetNumTextView.setOnClickListener(new ClickToMoveCamera(orderPoint));
                    fromHolder.cityTextView.setText(cityText);
                    fromHolder.cityTextView.setOnClickListener(new ClickToMoveCamera(orderPoint));
                    fromHolder.destinationLetter.setOnClickListener(new ClickToMoveCamera(orderPoint));
                    fromHolder.adrDelImage.setVisibility(View.VISIBLE);
                    fromHolder.adrDelImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (orderPointsBehaviour != null) {
                                // Reports the point together with the position it had when this
                                // row was bound.
                                orderPointsBehaviour.onDelPoint(orderPoint, position);
                            }
                        }
                    });
                    // Inside the delivery screen the FROM row is read-only: the delete icon is
                    // hidden, and the place name and formatted address replace the route and city
                    // lines.
                    if (context instanceof OrderDeliveryActivity) {
                        fromHolder.adrDelImage.setVisibility(View.GONE);
                        fromHolder.streetNumTextView.setText(orderPoint.getGeoInfo().getPlaceName());
                        fromHolder.cityTextView.setText(orderPoint.getGeoInfo().getFormattedAddress());
                    }
                    break;
                case TO:
                    OrderPointsHolder toHolder = (OrderPointsHolder) holder;
                    String toStreetNumText = String.format("%1$s, %2$s", orderPoint.getGeoInfo().getRouteName(), orderPoint.getGeoInfo().getStreetNumber());
                    String toCityText = String.format("%1$s, %2$s", orderPoint.getGeoInfo().getCity(), orderPoint.getGeoInfo().getState());
                    toHolder.streetNumTextView.setText(toStreetNumText);
                    toHolder.streetNumTextView.setOnClickListener(new ClickToMoveCamera(orderPoint));
                    toHolder.cityTextView.setText(toCityText);
                    toHolder.cityTextView.setOnClickListener(new ClickToMoveCamera(orderPoint));
                    toHolder.cityTextView.setVisibility(View.VISIBLE);
                    toHolder.destinationLetter.setText(context.getString(R.string.to_point_letter));
                    toHolder.destinationLetter.setTextColor(ContextCompat.getColor(context, R.color.toColor));
                    toHolder.destinationLetter.setOnClickListener(new ClickToMoveCamera(orderPoint));
                    // The TO branch does not check for the delivery screen, so its delete listener
                    // is attached in every context.
                    toHolder.adrDelImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (orderPointsBehaviour != null) {
                                orderPointsBehaviour.onDelPoint(orderPoint, position);
                            }
                        }
                    });
                    break;
                case MOCK_FROM:
                    MockPointHolder mockFromHolder = (MockPointHolder) holder;
                    // Placeholder rows show a label and the point letter in the neutral icon color
                    // instead of the from and to colors.
                    mockFromHolder.mockDestinationTextView.setText(context.getString(R.string.order_from_point_label));
                    mockFromHolder.mockDestinationLetter.setText(context.getString(R.string.from_point_letter));
                    mockFromHolder.mockDestinationLetter.setTextColor(ContextCompat.getColor(context, R.color.icons_new));
                    // The whole placeholder row is clickable and opens address search instead of
                    // reporting to the behaviour.
                    mockFromHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startAdrSearchActivity(context);
                        }
                    });
                    break;
                case MOCK_TO:
                    MockPointHolder mockToHolder = (MockPointHolder) holder;
                    mockToHolder.mockDestinationTextView.setText(context.getString(R.string.order_to_point_label));
                    mockToHolder.mockDestinationLetter.setText(context.getString(R.string.to_point_letter));
                    mockToHolder.mockDestinationLetter.setTextColor(ContextCompat.getColor(context, R.color.icons_new));
                    mockToHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startAdrSearchActivity(context);
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Equals the list size, with zero for a null list.
        return (mPointList != null && mPointList.size() > 0) ? mPointList.size() : 0;
    }

    /**
     * Holder for FROM and TO rows, whose views are looked up once when the row is inflated.
     */
    private static class OrderPointsHolder extends RecyclerView.ViewHolder {

        private TextView destinationLetter;
        private ImageView adrDelImage;
        private TextView streetNumTextView;
        private TextView cityTextView;

        private OrderPointsHolder(View itemView) {
            super(itemView);
            // The letter view uses the same id as the letter view in the prompt layout.
            destinationLetter = itemView.findViewById(R.id.order_adr_mock_destination_letter);
            adrDelImage = itemView.findViewById(R.id.order_adr_del_image);
            streetNumTextView = itemView.findViewById(R.id.order_street_num_text_view);
            cityTextView = itemView.findViewById(R.id.order_city_text_view);
        }
    }

    private static class MockPointHolder extends RecyclerView.ViewHolder {

        private TextView mockDestinationTextView;
        private TextView mockDestinationLetter;

        private MockPointHolder(View itemView) {
            super(itemView);
            mockDestinationTextView = itemView.findViewById(R.id.order_mock_destination_text_view);
            mockDestinationLetter = itemView.findViewById(R.id.order_adr_mock_destination_letter);
        }
    }

    /**
     * Asks the behaviour to move the map camera to the point; with no behaviour set this does
     * nothing.
     */
    private void moveCamera(OrderPoint orderPoint) {
        if (orderPointsBehaviour != null) {
            orderPointsBehaviour.onMoveCamera(orderPoint);
        }
    }

    /**
     * Each clickable view of an address row gets its own instance bound to that row's point, and
     * every tap is routed through moveCamera.
     */
    private class ClickToMoveCamera implements View.OnClickListener {

        private OrderPoint orderPoint;

        ClickToMoveCamera(OrderPoint orderPoint) {
            this.orderPoint = orderPoint;
        }

        @Override
        public void onClick(View v) {
            if (orderPoint != null) {
                moveCamera(orderPoint);
            }
        }
    }
}
