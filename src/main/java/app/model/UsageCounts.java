/*
 * Holds two usage totals: bytesUsed, a Long carried as a JSON string through @JsonString, and
 * rowCount, a plain JSON number. For example, {"bytesUsed":"2048","rowCount":3} parses to 2048L
 * and 3.
 */
package app.model;

public final class UsageCounts extends com.google.api.client.json.GenericJson {

    @com.google.api.client.json.JsonString
    @com.google.api.client.util.Key
    private Long bytesUsed;

    @com.google.api.client.util.Key
    private Integer rowCount;

    @Override
    public UsageCounts clone() {
        return (UsageCounts) super.clone();
    }

    public Long getBytesUsed() {
        return bytesUsed;
    }

    public Integer getRowCount() {
        return rowCount;
    }

    @Override
    public UsageCounts set(String fieldName, Object value) {
        return (UsageCounts) super.set(fieldName, value);
    }

    public UsageCounts setBytesUsed(Long bytesUsed) {
        this.bytesUsed = bytesUsed;
        return this;
    }

    public UsageCounts setRowCount(Integer rowCount) {
        this.rowCount = rowCount;
        return this;
    }

}
