/*
 * Checked exception that carries only a message and adds no fields.
 */
package st.brothas.mtgoxwidget.app.util;

class AddressFormatException extends Exception {

    public AddressFormatException(String message) {
        super(message);
    }
}
