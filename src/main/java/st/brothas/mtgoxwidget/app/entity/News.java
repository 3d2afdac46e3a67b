/*
 * Models a news item as a ListEntity. It provides rating and date comparators and the sort labels
 * that go with them.
 */
package st.brothas.mtgoxwidget.app.entity;

import android.content.Context;

import java.util.Comparator;

import st.brothas.mtgoxwidget.R;

public class News extends ListEntity {

	/**
	 * Index 0 of getSortChoices is the rating label. Index 1, the date label, has no constant.
	 */
	public static final int SORT_RATING = 0;
	private String title;
	private String link;
	private Long publicTime;
	private String src;
	private Double rating;

	/**
	 * Negating the natural order sorts in descending order, with the highest rating first. A null
	 * rating throws NullPointerException.
	 */
	public static Comparator<ListEntity> RATING_COMPARATOR = new Comparator<ListEntity>() {

		@Override
		public int compare(ListEntity o1, ListEntity o2) {
			return o1.getRating().compareTo(o2.getRating()) * -1;
		}
	};

	/**
	 * Sorts newest first, since a larger publish time comes before a smaller one.
	 */
	public static Comparator<ListEntity> DATE_COMPARATOR = new Comparator<ListEntity>() {

		@Override
		public int compare(ListEntity o1, ListEntity o2) {
			return o1.getPublicTime().compareTo(o2.getPublicTime()) * -1;
		}
	};

	/**
	 * The primitive publicTime and rating are autoboxed, so objects built here never have null in
	 * those fields.
	 */
	public News(String title, String link, long publicTime, String src, double rating) {
		this.title = title;
		this.link = link;
		this.publicTime = publicTime;
		this.src = src;
		this.rating = rating;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	@Override
	public Long getPublicTime() {
		return publicTime;
	}

	@Override
	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	@Override
	public Double getRating() {
		return rating;
	}

	public static String[] getSortChoices(Context ctx) {
		return new String[] {
				ctx.getString(R.string.sort_rating_lbl),
				ctx.getString(R.string.sort_date_lbl)
		};
	}
}
