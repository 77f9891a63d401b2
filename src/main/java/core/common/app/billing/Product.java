/*
 * Describes one store product: a fixed SKU, texts and hint count, plus price strings that can be
 * changed.
 */
package core.common.app.billing;

/**
 * One in-app product of the store: its SKU, texts, the hints it gives (0 for remove ads) and the
 * price shown, which the store's answer replaces.
 */
public class Product {
    private final String sku;
    private final String title;
    private final String description;
    private final int hintsAmount;
    /**
     * Starts as the catalog's price string and is the only one of the three price fields that has
     * a getter here.
     */
    private String price;
    /**
     * Currency and details start empty rather than null and change only through their setters.
     */
    private String priceCurrency = "";
    private String priceDetails = "";

    public Product(String sku, String title, String description, int hintsAmount, String price) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.hintsAmount = hintsAmount;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Zero marks the remove-ads product; BillingManager treats any positive value as a hint pack.
     */
    public int getHintsAmount() {
        return hintsAmount;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public void setPriceDetails(String priceDetails) {
        this.priceDetails = priceDetails;
    }
}
