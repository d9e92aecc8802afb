/*
 * Describes one column as a JSON object with an integer width and a string header, used as the
 * element type of CampaignSettings.items; setters chain by returning this.
 */
package app.model;

public final class ColumnSpec extends com.google.api.client.json.GenericJson {

    /**
     * Boxed so a missing width parses to null rather than 0.
     */
    @com.google.api.client.util.Key
    private Integer width;

    @com.google.api.client.util.Key
    private String header;

    @Override
    public ColumnSpec clone() {
        return (ColumnSpec) super.clone();
    }

    public Integer getWidth() {
        return width;
    }

    public String getHeader() {
        return header;
    }

    @Override
    public ColumnSpec set(String fieldName, Object value) {
        return (ColumnSpec) super.set(fieldName, value);
    }

    public ColumnSpec setWidth(Integer width) {
        this.width = width;
        return this;
    }

    public ColumnSpec setHeader(String header) {
        this.header = header;
        return this;
    }

}
