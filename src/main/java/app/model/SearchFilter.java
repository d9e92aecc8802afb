/*
 * Holds search criteria: a maximum count and two string lists, ids and labels. Unlike the quoted
 * Longs in the other models, maxResults has no @JsonString, so 50 is written as the JSON number 50
 * and not as "50".
 */
package app.model;

import java.util.List;

public final class SearchFilter extends com.google.api.client.json.GenericJson {

    @com.google.api.client.util.Key
    private Long maxResults;

    @com.google.api.client.util.Key
    private List<String> ids;

    @com.google.api.client.util.Key
    private List<String> labels;

    @Override
    public SearchFilter clone() {
        return (SearchFilter) super.clone();
    }

    public Long getMaxResults() {
        return maxResults;
    }

    public List<String> getIds() {
        return ids;
    }

    public List<String> getLabels() {
        return labels;
    }

    @Override
    public SearchFilter set(String fieldName, Object value) {
        return (SearchFilter) super.set(fieldName, value);
    }

    public SearchFilter setMaxResults(Long maxResults) {
        this.maxResults = maxResults;
        return this;
    }

    /**
     * The list is kept by reference; an empty list is written as an empty array, while null leaves
     * the key out.
     */
    public SearchFilter setIds(List<String> ids) {
        this.ids = ids;
        return this;
    }

    public SearchFilter setLabels(List<String> labels) {
        this.labels = labels;
        return this;
    }

}
