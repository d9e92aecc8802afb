/*
 * Builds the body of a report request as JSON through GenericJson: eleven @Key fields, eight plain
 * strings, one KeyValue and two maps, each written under the key named like its field. Every
 * setter assigns and returns this, so a request can be put together in one chain. Map values are
 * parsed into PageLinks or KeyValue according to the declared generic type, and the map keys come
 * from the JSON object's own member names.
 */
package app.model;

import java.util.Map;

public final class ReportRequest extends com.google.api.client.json.GenericJson {

    @com.google.api.client.util.Key
    private String title;

    @com.google.api.client.util.Key
    private KeyValue resource;

    @com.google.api.client.util.Key
    private String format;

    /**
     * For {"a":{...}}, the map gets key a with the nested object parsed as PageLinks.
     */
    @com.google.api.client.util.Key
    private Map<String, PageLinks> attachments;

    @com.google.api.client.util.Key
    private String mimeType;

    /**
     * Same map handling as attachments, with each value parsed as KeyValue.
     */
    @com.google.api.client.util.Key
    private Map<String, KeyValue> references;

    /**
     * locale, timezone and schedule are free-form strings; no format is checked here.
     */
    @com.google.api.client.util.Key
    private String locale;

    @com.google.api.client.util.Key
    private String timezone;

    @com.google.api.client.util.Key
    private String schedule;

    @com.google.api.client.util.Key
    private String recipient;

    @com.google.api.client.util.Key
    private String footer;

    public String getFooter() {
        return footer;
    }

    /**
     * Narrows the return type so chained calls keep ReportRequest; unknown names go into the
     * generic map.
     */
    @Override
    public ReportRequest set(String fieldName, Object value) {
        return (ReportRequest) super.set(fieldName, value);
    }

    public ReportRequest setTitle(String title) {
        this.title = title;
        return this;
    }

    public ReportRequest setResource(KeyValue resource) {
        this.resource = resource;
        return this;
    }

    public ReportRequest setFormat(String format) {
        this.format = format;
        return this;
    }

    /**
     * The map is stored by reference, so entries added to it later are serialized with this
     * request.
     */
    public ReportRequest setAttachments(Map<String, PageLinks> attachments) {
        this.attachments = attachments;
        return this;
    }

    public ReportRequest setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public ReportRequest setReferences(Map<String, KeyValue> references) {
        this.references = references;
        return this;
    }

    public ReportRequest setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public ReportRequest setTimezone(String timezone) {
        this.timezone = timezone;
        return this;
    }

    public ReportRequest setSchedule(String schedule) {
        this.schedule = schedule;
        return this;
    }

    public ReportRequest setRecipient(String recipient) {
        this.recipient = recipient;
        return this;
    }

    public ReportRequest setFooter(String footer) {
        this.footer = footer;
        return this;
    }

    /**
     * Returns GenericJson's copy cast back to ReportRequest.
     */
    @Override
    public ReportRequest clone() {
        return (ReportRequest) super.clone();
    }

    public String getTitle() {
        return title;
    }

    public KeyValue getResource() {
        return resource;
    }

    public String getFormat() {
        return format;
    }

    public Map<String, PageLinks> getAttachments() {
        return attachments;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Map<String, KeyValue> getReferences() {
        return references;
    }

    public String getLocale() {
        return locale;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getSchedule() {
        return schedule;
    }

    public String getRecipient() {
        return recipient;
    }

}
