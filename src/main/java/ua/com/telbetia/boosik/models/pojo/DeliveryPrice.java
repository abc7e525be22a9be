/*
 * Delivery pricing table as read from JSON: per-locality coefficients, a list of per-type Tariff
 * rows and three flat int surcharges for loaders_hour, fragile and refrigerator. The nested
 * classes only hold values and compute nothing, so any price arithmetic happens in callers. This
 * class is distinct from OrderNewModel.DeliveryPrice, which holds a real and an addition amount.
 * Inside OrderNewModel the simple name resolves to that nested class, so code there needs the full
 * package name to reach this one.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeliveryPrice {

    /**
     * The explicit null is the same as the default. A JSON reply without this key leaves the list
     * null, not empty, so callers iterating it must check first.
     */
    @SerializedName("locality_coefficients")
    @Expose
    private List<LocalityCoefficient> localityCoefficients = null;
    @SerializedName("tariffs")
    @Expose
    private List<Tariff> tariffs = null;

    @SerializedName("loaders_hour")
    @Expose
    private int loadersHour;
    @SerializedName("fragile")
    @Expose
    private int fragile;
    @SerializedName("refrigerator")
    @Expose
    private int refrigerator;

    /**
     * The three int surcharges are 0 when their keys are absent from the JSON.
     */
    public int getLoadersHour() {
        return loadersHour;
    }

    /**
     * Takes a boxed Integer and unboxes it into an int, so passing null throws
     * NullPointerException; the same holds for setFragile and setRefrigerator.
     */
    public void setLoadersHour(Integer value) {
        this.loadersHour = value;
    }

    public int getFragile() {
        return fragile;
    }

    public void setFragile(Integer value) {
        this.fragile = value;
    }

    public int getRefrigerator() {
        return refrigerator;
    }

    public void setRefrigerator(Integer value) {
        this.refrigerator = value;
    }

    public List<LocalityCoefficient> getLocalityCoefficients() {
        return localityCoefficients;
    }

    public void setLocalityCoefficients(List<LocalityCoefficient> localityCoefficients) {
        this.localityCoefficients = localityCoefficients;
    }

    public List<Tariff> getTariffs() {
        return tariffs;
    }

    public void setTariffs(List<Tariff> tariffs) {
        this.tariffs = tariffs;
    }


    public static class LocalityCoefficient {

        @SerializedName("locality_id")
        @Expose
        private String localityId;
        /**
         * One double per locality_id, despite the plural name.
         */
        @SerializedName("coefficients")
        @Expose
        private double coefficients;

        public String getLocalityId() {
            return localityId;
        }

        public void setLocalityId(String localityId) {
            this.localityId = localityId;
        }

        public double getCoefficients() {
            return coefficients;
        }

        public void setCoefficients(double coefficients) {
            this.coefficients = coefficients;
        }

    }

    /**
     * One pricing row per type string. For local and intercity trips alike, it holds a minimum
     * distance, a minimum price and a per-kilometre rate.
     */
    public static class Tariff {

        @SerializedName("type")
        @Expose
        private String type;
        @SerializedName("local_min_km")
        @Expose
        private int localMinKm;
        @SerializedName("local_min_price")
        @Expose
        private int localMinPrice;
        @SerializedName("price_local_per_km")
        @Expose
        private double priceLocalPerKm;
        @SerializedName("intercity_min_km")
        @Expose
        private int intercityMinKm;
        @SerializedName("intercity_min_price")
        @Expose
        private int intercityMinPrice;
        @SerializedName("price_intercity_per_km")
        @Expose
        private double priceIntercityPerKm;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getLocalMinPrice() {
            return localMinPrice;
        }

        public void setLocalMinPrice(int localMinPrice) {
            this.localMinPrice = localMinPrice;
        }

        public int getIntercityMinPrice() {
            return intercityMinPrice;
        }

        public void setIntercityMinPrice(int intercityMinPrice) {
            this.intercityMinPrice = intercityMinPrice;
        }

        /**
         * Returns the int field autoboxed, so the result is never null even though the return type
         * allows it.
         */
        public Integer getLocalMinKm() {
            return localMinKm;
        }

        public void setLocalMinKm(int localMinKm) {
            this.localMinKm = localMinKm;
        }

        public double getPriceLocalPerKm() {
            return priceLocalPerKm;
        }

        public void setPriceLocalPerKm(double priceLocalPerKm) {
            this.priceLocalPerKm = priceLocalPerKm;
        }

        public Integer getIntercityMinKm() {
            return intercityMinKm;
        }

        /**
         * Unboxes its Integer argument, so null throws NullPointerException, unlike the int
         * setters beside it.
         */
        public void setIntercityMinKm(Integer value) {
            this.intercityMinKm = value;
        }

        public double getPriceIntercityPerKm() {
            return priceIntercityPerKm;
        }

        public void setPriceIntercityPerKm(double priceIntercityPerKm) {
            this.priceIntercityPerKm = priceIntercityPerKm;
        }
    }
}
