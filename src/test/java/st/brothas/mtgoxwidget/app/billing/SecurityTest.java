/*
 * Checks Security.verifyPurchase against a signature made with TestBilling's generated RSA key.
 * The signature passes for the exact data and key, and fails for changed data, an empty signature,
 * or the app's embedded key.
 */
package st.brothas.mtgoxwidget.app.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void onlyDataSignedWithTheKeysOwnPrivateKeyPasses() throws Exception {
        String data = "{\"purchaseToken\":\"token-1\"}";
        String signature = TestBilling.sign(data);
        assertTrue(Security.verifyPurchase(TestBilling.testPublicKey(), data, signature));
        // replace('1', '2') turns token-1 into token-2, so a single changed character must break
        // the signature.
        assertFalse(Security.verifyPurchase(TestBilling.testPublicKey(), data.replace('1', '2'), signature));
        assertFalse(Security.verifyPurchase(TestBilling.testPublicKey(), data, ""));
        // A signature not made with the private key of the app's embedded key is refused.
        assertFalse(Security.verifyPurchase(BillingConstants.BASE64_ENCODED_KEY, data, signature));
    }
}
