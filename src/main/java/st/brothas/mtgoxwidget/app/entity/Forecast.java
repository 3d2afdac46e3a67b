/*
 * Holds one forecast post for the list. The list reads its title, and its creation time as the
 * public time; it offers no source or rating.
 */
package st.brothas.mtgoxwidget.app.entity;

/**
 * One forecast post; shown in the news-style list by its title and creation time.
 */
public class Forecast extends ListEntity {

    private final String title;
    private final String content;
    /**
     * Boxed to match ListEntity's Long getter; the constructor takes a primitive, so it is never
     * null.
     */
    private final Long created;

    public Forecast(String title, String content, long created) {
        this.title = title;
        this.content = content;
        this.created = created;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    @Override
    public Long getPublicTime() {
        return created;
    }

    @Override
    public String getSrc() {
        return null;
    }

    @Override
    public Double getRating() {
        return null;
    }
}
