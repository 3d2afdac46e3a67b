/*
 * Checks the checksum built into a Base58 string. decode turns the text into bytes, and
 * isValidChecksum compares the trailing four bytes with the first four of a double SHA-256 of the
 * rest. A bad character or a missing digest algorithm yields false rather than an exception.
 */
package st.brothas.mtgoxwidget.app.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Base58 as bitcoin addresses use it: the last four decoded bytes are the start of the double
 * SHA-256 of the bytes before them.
 */
public class Base58 {

    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    public static boolean isValidChecksum(String btcAddress) {
        try {
            byte[] bytes = decode(btcAddress);
            // Four checksum bytes need at least one payload byte before them, so shorter input is
            // rejected.
            if (bytes.length < 5) {
                return false;
            }
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] hash = sha256.digest(sha256.digest(Arrays.copyOf(bytes, bytes.length - 4)));
            return Arrays.equals(Arrays.copyOf(hash, 4), Arrays.copyOfRange(bytes, bytes.length - 4, bytes.length));
        } catch (AddressFormatException | NoSuchAlgorithmException e) {
            return false;
        }
    }

    private static byte[] decode(String input) throws AddressFormatException {
        BigInteger value = BigInteger.ZERO;
        int leadingZeros = 0;
        for (int i = 0; i < input.length(); i++) {
            int digit = ALPHABET.indexOf(input.charAt(i));
            if (digit < 0) {
                throw new AddressFormatException("Illegal character " + input.charAt(i) + " at " + i);
            }
            // Each leading zero digit stands for one zero byte that the numeric value alone would
            // drop. For example, two such digits put two zero bytes before the number's bytes.
            if (digit == 0 && i == leadingZeros) {
                leadingZeros++;
            }
            value = value.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit));
        }
        // A value of zero, such as input made only of zero digits, gives no number bytes, so the
        // result is just the leading zeros.
        byte[] number = value.signum() == 0 ? new byte[0] : value.toByteArray();
        // toByteArray adds a zero sign byte when the top bit is set: the value 200 gives {0, -56},
        // trimmed here to one byte.
        if (number.length > 0 && number[0] == 0) {
            number = Arrays.copyOfRange(number, 1, number.length);
        }
        byte[] bytes = new byte[leadingZeros + number.length];
        System.arraycopy(number, 0, bytes, leadingZeros, number.length);
        return bytes;
    }
}
