package st.brothas.mtgoxwidget.app.entity;

/**
 * An ad to show, by the network that serves it.
 */
public class Ad {

    public enum AdType {
        AD_MOB
    }

    private final AdType type;

    public Ad(AdType type) {
        this.type = type;
    }
}
