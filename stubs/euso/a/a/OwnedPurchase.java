// Stand-in for the store billing client's owned purchase record, written from its callers.
package euso.a.a;

public class OwnedPurchase {
    private final String sku;
    private final int purchaseState;
    private final String originalJson;
    private final String signature;

    public OwnedPurchase(String sku, int purchaseState, String originalJson, String signature) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
