// Stand-in for the store billing client's purchase signature check (RSA, SHA1withRSA), written from its callers.
package euso.a.a;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public final class SignatureVerifier {
    private static final String TAG = SignatureVerifier.class.getName();

    private SignatureVerifier() {
    }

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature, String sku) {
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            Log.e(TAG, "verifyPurchase: signature does not match for " + sku);
        } catch (Exception e) {
            Log.e(TAG, "verifyPurchase: " + sku + ": " + e);
        }
        return false;
    }
}
