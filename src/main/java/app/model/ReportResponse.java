/*
 * Holds one page of report results parsed from JSON: a list of RangeLong items, a list of
 * GroupEntry groups, a total count, a page size and a completion flag. The static block makes
 * RangeLong's null marker ready at class load. Fields are null when their keys are absent, so
 * callers must check them before unboxing.
 */
package app.model;

import java.util.List;

public final class ReportResponse extends com.google.api.client.json.GenericJson {

    @com.google.api.client.util.Key
    private List<RangeLong> items;

    @com.google.api.client.json.JsonString
    @com.google.api.client.util.Key
    private Long totalCount;

    @com.google.api.client.util.Key
    private Integer pageSize;

    @com.google.api.client.util.Key
    private List<GroupEntry> groups;

    /**
     * Boolean rather than boolean, so a missing complete key leaves null, which is distinct from
     * false.
     */
    @com.google.api.client.util.Key
    private Boolean complete;
    static {

        com.google.api.client.util.Data.nullOf(RangeLong.class);
    }

    public ReportResponse setComplete(Boolean complete) {
        this.complete = complete;
        return this;
    }

    @Override
    public ReportResponse clone() {
        return (ReportResponse) super.clone();
    }

    public List<RangeLong> getItems() {
        return items;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public List<GroupEntry> getGroups() {
        return groups;
    }

    public Boolean getComplete() {
        return complete;
    }

    @Override
    public ReportResponse set(String fieldName, Object value) {
        return (ReportResponse) super.set(fieldName, value);
    }

    public ReportResponse setItems(List<RangeLong> items) {
        this.items = items;
        return this;
    }

    public ReportResponse setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
        return this;
    }

    public ReportResponse setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public ReportResponse setGroups(List<GroupEntry> groups) {
        this.groups = groups;
        return this;
    }

}
