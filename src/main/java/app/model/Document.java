/*
 * Binds a flat JSON object of size, mimeType, width, height, version, revision, language, region,
 * createdBy and modifiedBy to typed members. It also binds two nested objects, meta and owner, to
 * Venue and CountPair values that the parser builds from their own JSON. Getters and setters touch
 * only their own field, and each setter returns this for chaining. No method reads or checks
 * another field, so width and height, for example, may be set independently.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/*******************************************************************************
 * Document
 ******************************************************************************/
public final class Document extends GenericJson {

	@Key
	private Integer size;
	@Key
	private String mimeType;

	@Key
	private Integer width;
	@Key
	private Integer height;

	@Key
	private Integer version;
	@Key
	private Integer revision;
	@Key
	private String language;
	@Key
	private String region;
	@Key
	private Venue meta;
	@Key
	private CountPair owner;

	@Key
	private String createdBy;
	@Key
	private String modifiedBy;

	/**
	 * Stores the value as given, null included; a null Integer means the key was absent in parsed
	 * input.
	 */
	public Document setSize(Integer size) {
		this.size = size;
		return this;
	}

	public Document setMimeType(String mimeType) {
		this.mimeType = mimeType;
		return this;
	}

	public Document setWidth(Integer width) {
		this.width = width;
		return this;
	}

	public Document setHeight(Integer height) {
		this.height = height;
		return this;
	}

	@Override
	public Document clone() {
		return (Document) super.clone();
	}

	public Integer getVersion() {
		return version;
	}

	public Integer getRevision() {
		return revision;
	}

	public String getLanguage() {
		return language;
	}

	public String getRegion() {
		return region;
	}

	public Venue getMeta() {
		return meta;
	}

	public CountPair getOwner() {
		return owner;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public Integer getSize() {
		return size;
	}

	public String getMimeType() {
		return mimeType;
	}

	public Integer getWidth() {
		return width;
	}

	public Integer getHeight() {
		return height;
	}

	public Document setVersion(Integer version) {
		this.version = version;
		return this;
	}

	public Document setRevision(Integer revision) {
		this.revision = revision;
		return this;
	}

	public Document setLanguage(String language) {
		this.language = language;
		return this;
	}

	public Document setRegion(String region) {
		this.region = region;
		return this;
	}

	public Document setMeta(Venue meta) {
		this.meta = meta;
		return this;
	}

	public Document setOwner(CountPair owner) {
		this.owner = owner;
		return this;
	}

	public Document setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
		return this;
	}

	public Document setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
		return this;
	}

	/**
	 * Names such as width reach the typed field; unknown names are kept in the inherited map, not
	 * dropped.
	 */
	@Override
	public Document set(String fieldName, Object value) {
		return (Document) super.set(fieldName, value);
	}

}
