/*
 * Encodes a Boolean as "1" or "0"; a null argument throws when it is unboxed.
 */
package st.brothas.mtgoxwidget.app.network.adapter;

public class BooleanParamAdapter implements AbstractParamAdapter<Boolean> {
    @Override
    public String getParameterAsString(Boolean val) {
        return val ? "1" : "0";
    }
}
