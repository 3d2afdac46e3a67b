package st.brothas.mtgoxwidget.app.billing;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Test-only billing states. Nobody holds the private key of the app's embedded public key, so a
 * paid test signs with its own key pair, and a test that declares ShadowSecurity in
 * @Config(shadows) has the app's own check run against this test key instead of the embedded one.
 * ShadowBillingClient passes everything to the stand-in unless a test makes subscriptions
 * unsupported.
 */
public final class TestBilling {

    public static final KeyPair KEYS;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KEYS = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }

    private TestBilling() {
    }

    public static String testPublicKey() {
        return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    }

    public static String sign(String data) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(data.getBytes());
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /** Makes the billing stand-in report a month's subscription signed with the test key. */
    public static Purchase reportPaidPurchase() throws Exception {
        String json = "{\"orderId\":\"GPA.0001\",\"productId\":\"" + BillingConstants.MONTH_SUBSCRIPTION_ID
                + "\",\"purchaseToken\":\"token-1\",\"purchaseState\":1}";
        Purchase purchase = new Purchase(json, sign(json));
        BillingClient.setReportedPurchases(Collections.singletonList(purchase));
        return purchase;
    }

    /** Back to the stand-in's unpaid answers and an unknown billing state; call it in @After. */
    public static void reset() {
        BillingClient.setReportedPurchases(null);
        ShadowBillingClient.subscriptionsUnsupported = false;
        BillingResultHolder.getInstance().setState(BillingResultHolder.BillingState.UNKNOWN);
    }

    @Implements(Security.class)
    public static class ShadowSecurity {
        @Implementation
        protected static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
                throws IOException {
            return reflector(SecurityReflector.class).verifyPurchase(testPublicKey(), signedData, signature);
        }
    }

    @Implements(BillingClient.class)
    public static class ShadowBillingClient {
        public static boolean subscriptionsUnsupported;

        @RealObject
        private BillingClient real;

        @Implementation
        protected BillingResult isFeatureSupported(String feature) {
            if (subscriptionsUnsupported) {
                return BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED).build();
            }
            return reflector(ClientReflector.class, real).isFeatureSupported(feature);
        }
    }

    @ForType(BillingClient.class)
    interface ClientReflector {
        @Direct
        BillingResult isFeatureSupported(String feature);
    }

    @ForType(Security.class)
    interface SecurityReflector {
        @Static
        @Direct
        boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException;
    }
}
