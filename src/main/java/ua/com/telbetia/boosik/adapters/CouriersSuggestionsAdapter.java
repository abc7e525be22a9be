/*
 * Lists courier offers in a RecyclerView, one row per CourierItem, where every field arrives as a
 * string: avatar key, rating, Unix-second timestamps, a chosen flag and a route type name. Binding
 * parses each field, falls back to an empty or default display, and logs when a field is empty. It
 * also shows either the accept or the deny button depending on whether the offer is already
 * chosen. Taps on accept, deny or the row itself go to the ItemBehaviour listener, and updateData
 * replaces a single entry and rebinds it.
 */
package ua.com.telbetia.boosik.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.fragments.AuthFragment;
import ua.com.telbetia.boosik.models.pojo.CouriersList;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.RouteTypes;

public class CouriersSuggestionsAdapter extends RecyclerView.Adapter<CouriersSuggestionsAdapter.CourierSuggestionHolder> {

    /**
     * Accept and deny also receive the position captured when the row was bound, which matches the
     * position argument of updateData.
     */
    public interface ItemBehaviour{
        public void onAcceptCourierSuggestion(CouriersList.CourierItem courier, int pos);
        public void onDenyCourierSuggestion(CouriersList.CourierItem courier, int pos);
        public void onOpenCourierInfo(CouriersList.CourierItem courier);
    }

    static class CourierSuggestionHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView avatarView;
        TextView suggestionCreationTimeTextView;
        TextView courierNameTextView;
        TextView shuttleCourierAttention;
        TextView pickupTimeTextView;
        TextView deliveryTimeTextView;
        RatingBar courierRatingBar;
        Button suggestionAcceptButton;
        Button suggestionDenyButton;


        CourierSuggestionHolder(View itemView) {
            super(itemView);

            avatarView = itemView.findViewById(R.id.avatar_simple_drawee_view);

            suggestionCreationTimeTextView = itemView.findViewById(R.id.suggestion_creation_time_text_view);

            courierNameTextView = itemView.findViewById(R.id.courier_name_text_view);

            shuttleCourierAttention = itemView.findViewById(R.id.shuttle_courier_attention);

            pickupTimeTextView = itemView.findViewById(R.id.suggestion_pickup_time_text_view);

            deliveryTimeTextView = itemView.findViewById(R.id.suggestion_delivery_time_text_view);

            courierRatingBar = itemView.findViewById(R.id.courier_rating_bar);

            suggestionAcceptButton = itemView.findViewById(R.id.suggestion_accept_button);
            suggestionDenyButton = itemView.findViewById(R.id.suggestion_deny_button);
        }
    }

    /**
     * Shared with the caller; updateData writes into this same list object.
     */
    private List<CouriersList.CourierItem> courierList;

    public CouriersSuggestionsAdapter(List<CouriersList.CourierItem> courierList) {
        this.courierList = courierList;
    }

    private ItemBehaviour itemBehaviour;

    public void setItemBehaviour(ItemBehaviour itemBehaviour) {
        this.itemBehaviour = itemBehaviour;
    }

    @Override
    public CourierSuggestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_couriers_suggestion, parent, false);

        return new CourierSuggestionHolder(view);
    }

    /**
     * Replaces the entry in the shared list and rebinds only that row. The position must lie
     * inside the list, and the list must be non-null.
     */
    public void updateData(CouriersList.CourierItem courier, int position){
        courierList.set(position, courier);
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(final CourierSuggestionHolder holder, final int position) {
        // Re-checked on every bind. For a null entry nothing is reset, so a recycled row keeps
        // showing whatever it last displayed.
        if((courierList != null && courierList.size() > 0) && (courierList.get(position)) != null) {
            final CouriersList.CourierItem courier = courierList.get(position);

            // Resets the avatar before the optional load, so a recycled row with an empty avatar
            // key shows the default image instead of the previous courier's.
            holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
            if(!TextUtils.isEmpty(courier.getAvatar())){
                // The avatar value is appended as the img query parameter of a fixed image
                // address.
                String avatarUrl = "https://media.example/AppClient_1.0_App/getimg.php/?img=" + courier.getAvatar();
                holder.avatarView.setImageURI(avatarUrl);
            } else {
                Logger.e(getClass().getSimpleName()
                        + " onBindViewHolder courier empty avatar on pos "
                        + position);
            }

            // The bar is display-only. A non-empty rating must parse as a float, for example "4.5"
            // sets 4.5, otherwise parseFloat throws during binding.
            holder.courierRatingBar.setIsIndicator(true);
            if(!TextUtils.isEmpty(courier.getRating())){
                holder.courierRatingBar.setRating(Float.parseFloat(courier.getRating()));
            } else {
                holder.courierRatingBar.setRating(0f);
                Logger.e(getClass().getSimpleName()
                        + " onBindViewHolder courier empty rating on pos "
                        + position);
            }

            Locale locale = Locale.getDefault();

            if(!TextUtils.isEmpty(courier.getTimeStamp())){
                // The stamp is in seconds and is multiplied by 1000 to give the milliseconds Date
                // expects, so "1600000000" becomes 1600000000000. SimpleDateFormat renders it in
                // the device's default time zone.
                Date creationTime = new Date(Long.parseLong(courier.getTimeStamp())*1000L);
                String creationTimeString = new SimpleDateFormat("dd/MM/yyyy HH:mm", locale)
                        .format(creationTime);

                holder.suggestionCreationTimeTextView.setText(creationTimeString);
            } else {
                holder.suggestionCreationTimeTextView.setText("");
                Logger.e(getClass().getSimpleName()
                        + " onBindViewHolder courier empty time stamp creation time on pos "
                        + position);
            }

            // The name shows only when both parts are present; if one part is missing, the whole
            // name is blank.
            if(!(TextUtils.isEmpty(courier.getFirstName()))
                    && !(TextUtils.isEmpty(courier.getLastName()))){
                String courierName = String.format(locale,
                        "%1$s %2$s",
                        courier.getFirstName(),
                        courier.getLastName());
                holder.courierNameTextView.setText(courierName);
            } else {
                holder.courierNameTextView.setText("");
                Logger.e(getClass().getSimpleName()
                        + " onBindViewHolder courier empty first name or last name on pos "
                        + position);
            }

            if(!TextUtils.isEmpty(courier.getPickUpTime())){
                Date pickupTime = new Date(Long.parseLong(courier.getPickUpTime())*1000L);
                String pickupTimeString = new SimpleDateFormat("dd/MM/yyyy HH:mm", locale)
                        .format(pickupTime);
                holder.pickupTimeTextView.setText(pickupTimeString);
            } else {
                holder.pickupTimeTextView.setText("");
                Logger.e(getClass().getSimpleName()
                        + " onBindViewHolder courier empty pickup time on pos "
                        + position);
            }

            // A chosen offer shows only deny; an empty flag or any other value shows only accept.
            // parseBoolean is true only for "true", in any letter case, and a non-numeric value
            // does not throw here.
            if(!TextUtils.isEmpty(courier.getIsChosen())
                    && Boolean.parseBoolean(courier.getIsChosen())){
                holder.suggestionAcceptButton.setVisibility(View.GONE);
                holder.suggestionDenyButton.setVisibility(View.VISIBLE);
            } else {
                holder.suggestionAcceptButton.setVisibility(View.VISIBLE);
                holder.suggestionDenyButton.setVisibility(View.GONE);
            }

            if(!TextUtils.isEmpty(courier.getDeliveryTime())){
                Date deliveryTime = new Date(Long.parseLong(courier.getDeliveryTime())*1000L);
                // Delivery time uses a year-first pattern, unlike the day-first pattern used for
                // creation and pickup times.
                String deliveryTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm", locale)
                        .format(deliveryTime);
                holder.deliveryTimeTextView.setText(deliveryTimeString);
            } else {
                holder.deliveryTimeTextView.setText("");
                Logger.e(getClass().getSimpleName()
                        + " onBindViewHolder courier empty delivery time on pos "
                        + position);
            }

            // Defaults to local, so an empty or unknown route type name hides the shuttle notice.
            // valueOf needs the exact constant name, including case.
            RouteTypes courierRouteType = RouteTypes.local;

            if(!TextUtils.isEmpty(courier.getRouteType())){
                try {
                    courierRouteType = RouteTypes.valueOf(courier.getRouteType());
                } catch(IllegalArgumentException e){
                    Logger.e(AuthFragment.class.getSimpleName()
                            + "  unknown Route Type");
                }
            } else {
                Logger.e(getClass().getSimpleName()
                        + " onBindViewHolder courier empty route type on pos "
                        + position);
            }

            holder.shuttleCourierAttention
                    .setVisibility((courierRouteType
                            .equals(RouteTypes.shuttle)) ? View.VISIBLE : View.GONE);

            // Listeners are reattached on every bind and capture this bind's courier and position,
            // replacing those from the row's previous use.
            holder.suggestionAcceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(itemBehaviour != null){
                        itemBehaviour.onAcceptCourierSuggestion(courier, position);
                    }
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(itemBehaviour != null){
                        itemBehaviour.onOpenCourierInfo(courier);
                    }
                }
            });

            holder.suggestionDenyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(itemBehaviour != null){
                        itemBehaviour.onDenyCourierSuggestion(courier, position);
                    }
                }
            });

        } else {
            Logger.e(getClass().getSimpleName() + " onBindViewHolder empty data list");
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (courierList != null && courierList.size() > 0) ? courierList.size() : 0;
    }

}
