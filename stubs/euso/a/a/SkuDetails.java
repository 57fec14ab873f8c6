// Stand-in for the store billing client's product details, written from its callers.
package euso.a.a;

public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
