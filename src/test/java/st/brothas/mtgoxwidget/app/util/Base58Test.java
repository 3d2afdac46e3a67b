/*
 * Checks that Base58.isValidChecksum accepts three addresses and rejects three altered ones: the
 * last character changed, the last two characters swapped, or a character outside the Base58
 * alphabet.
 */
package st.brothas.mtgoxwidget.app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Base58Test {

    @Test
    public void onlyAddressesWhoseLastFourBytesHashTheRestPass() {
        assertTrue(Base58.isValidChecksum("1NPAmwL2Ttnq1b1Lbxj9f7LpRqhZYpM6jw"));
        assertTrue(Base58.isValidChecksum("1Dz8Wiv4U1gwzmAN6L72FRezZquy1Xk9aU"));
        assertTrue(Base58.isValidChecksum("33Gy2Qwf5aX84ueFVAnztH5NR9UTMAfj5R"));
        // A single changed character must break the checksum.
        assertFalse(Base58.isValidChecksum("1NPAmwL2Ttnq1b1Lbxj9f7LpRqhZYpM6jv"));
        assertFalse(Base58.isValidChecksum("1NPAmwL2Ttnq1b1Lbxj9f7LpRqhZYpM6wj"));
        // 0 is not a Base58 digit.
        assertFalse(Base58.isValidChecksum("1NPAmwL2Ttnq1b1Lbxj9f7LpRqhZYpM60w"));
    }
}
