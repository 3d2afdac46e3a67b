/*
 * Declares what any list item must provide: a title, a publish time, a source and a rating.
 */
package st.brothas.mtgoxwidget.app.entity;

public abstract class ListEntity {

	public abstract String getTitle();

	public abstract Long getPublicTime();

	public abstract String getSrc();

	public abstract Double getRating();
}
