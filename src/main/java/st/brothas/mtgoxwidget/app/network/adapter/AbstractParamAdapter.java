/*
 * Contract for rendering a typed value as a request parameter string.
 */
package st.brothas.mtgoxwidget.app.network.adapter;

public interface AbstractParamAdapter<T> {
    String getParameterAsString(T object);
}
