/*
 * Holds a page number and a page token as two independent optional JSON fields; nothing here
 * requires either one, checks the number's range or ties the two together.
 */
package app.model;

public final class PageSpec extends com.google.api.client.json.GenericJson {

    /**
     * Plain JSON number, boxed so an absent value stays null.
     */
    @com.google.api.client.util.Key
    private Integer pageNumber;

    @com.google.api.client.util.Key
    private String pageToken;

    @Override
    public PageSpec clone() {
        return (PageSpec) super.clone();
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public String getPageToken() {
        return pageToken;
    }

    @Override
    public PageSpec set(String fieldName, Object value) {
        return (PageSpec) super.set(fieldName, value);
    }

    public PageSpec setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
        return this;
    }

    public PageSpec setPageToken(String pageToken) {
        this.pageToken = pageToken;
        return this;
    }

}
