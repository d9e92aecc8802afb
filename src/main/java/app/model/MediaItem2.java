/*
 * Binds a JSON object of eleven keys to typed fields. Author, title, subtitle, url and thumbnail
 * are strings; rating, views, width, height and duration are integers; and timestamp is a Long
 * carried as a JSON string. Each setter stores its value and returns this, each getter returns its
 * field unchanged, and no method relates one field to another.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class MediaItem2 extends GenericJson {

	@Key
	private String author;
	@Key
	private Integer rating;
	/**
	 * Boxed Integers stay null when a key is missing from parsed input, so 0 and absent differ.
	 */
	@Key
	private Integer views;

	@Key
	private Integer width;
	@Key
	private Integer height;
	@Key
	private String title;
	@Key
	private String subtitle;
	@Key
	private String url;
	@Key
	private String thumbnail;
	@Key
	private Integer duration;

	@JsonString
	@Key
	private Long timestamp;

	public MediaItem2 setWidth(Integer width) {
		this.width = width;
		return this;
	}

	public MediaItem2 setHeight(Integer height) {
		this.height = height;
		return this;
	}

	public MediaItem2 setTitle(String title) {
		this.title = title;
		return this;
	}

	public MediaItem2 setSubtitle(String subtitle) {
		this.subtitle = subtitle;
		return this;
	}

	public MediaItem2 setUrl(String url) {
		this.url = url;
		return this;
	}

	public MediaItem2 setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
		return this;
	}

	public MediaItem2 setDuration(Integer duration) {
		this.duration = duration;
		return this;
	}

	public MediaItem2 setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	public MediaItem2 setAuthor(String author) {
		this.author = author;
		return this;
	}

	public MediaItem2 setRating(Integer rating) {
		this.rating = rating;
		return this;
	}

	public MediaItem2 setViews(Integer views) {
		this.views = views;
		return this;
	}

	@Override
	public MediaItem2 set(String fieldName, Object value) {
		return (MediaItem2) super.set(fieldName, value);
	}

	@Override
	public MediaItem2 clone() {
		return (MediaItem2) super.clone();
	}

	public Integer getWidth() {
		return width;
	}

	public Integer getHeight() {
		return height;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getUrl() {
		return url;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public Integer getDuration() {
		return duration;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public String getAuthor() {
		return author;
	}

	public Integer getRating() {
		return rating;
	}

	public Integer getViews() {
		return views;
	}
}
