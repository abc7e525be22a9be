package ua.com.telbetia.boosik.models;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.models.pojo.Product;
import ua.com.telbetia.boosik.models.pojo.ProductOption;
import ua.com.telbetia.boosik.models.pojo.Store;

/**
 * The single ORDER constant holds one shared cart for the whole process, so every caller reads and
 * changes the same store, products and options.
 */
public enum OrderFromStore {

    ORDER;
    Store store;
    List<Product> productList = new ArrayList<Product>();
    List<ProductOption> optionList = new ArrayList<ProductOption>();
    private double totalOptionsPrice = 0;

    public List<Product> getProductList() {
        return productList;
    }

    public void setProductList(List<Product> productList) {
        this.productList = productList;
    }

    public List<ProductOption> getOptionsList() {
        return optionList;
    }

    public void setOptionsList(List<ProductOption> optionList) {
        this.optionList = optionList;
    }

    /**
     * Duplicates are allowed; adding the same product twice counts it twice in the totals.
     */
    public void addProduct(Product product) {
        productList.add(product);
    }

    /**
     * Matches on id and store id and removes only the first match. The break must stay because
     * removing inside a for-each loop and continuing throws ConcurrentModificationException.
     */
    public void removeProduct(Product product2remove) {
        for (Product product : productList) {
            if (product.getId() == product2remove.getId() && product.getStoreId() == product2remove.getStoreId()) {
                productList.remove(product);
                break;
            }
        }
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    /**
     * Share products are priced by share cost, all others by final cost; an entry of a kg product
     * (0.1 kg) adds a tenth of it. The options total is added once at the end. An empty cart with
     * no options gives 0.0.
     */
    public double getTotalPrice() {
        double price = 0;
        for (Product p : getProductList()) {
            if (p.getIsShare() == 1 || p.getIsShareOpen() == 1)
                price += p.getShareCost() * (p.getUnit().equals("kg") ? 0.1d : 1);
            else
                price += p.getFinalCost() * (p.getUnit().equals("kg") ? 0.1d : 1);
        }
        price += totalOptionsPrice;
        // BigDecimal.valueOf(double) uses the shortest decimal form of the value, so a sum stored
        // as 2.675 rounds up to 2.68.
        return BigDecimal.valueOf(price).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Replaces the options total rather than adding to it.
     */
    public void updateTotalOptionsPrice(double price) {
        totalOptionsPrice = price;
    }

    public String getCountString(){
        int productsCount = 0;
        float weightSum = 0f;

        for (Product p : getProductList()) {
            if (p.getUnit().equals("kg")) {
                weightSum+=0.1;
            } else
                productsCount++;
        }

        // Repeated float additions drift (ten steps of 0.1 give about 1.0000001); rounding to two
        // places keeps the shown number short.
        weightSum = new BigDecimal(weightSum).setScale(2, RoundingMode.HALF_UP).floatValue();
        String items = productsCount != 0 ? productsCount + " шт" : "";
        // With no weight this falls back to the piece count, and an empty cart gives "".
        String weight = weightSum != 0 ? weightSum + " кг" : items;
        // Both present, e.g. 3 pieces and two kg products: "3 шт и 0.2 кг".
        return weightSum != 0 && productsCount != 0 ? productsCount + " шт и " + weightSum + " кг" : weight;
    }

}
