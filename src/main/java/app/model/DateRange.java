/*
 * Holds a start and an end time as Long values that @JsonString sends as JSON strings, so a
 * startTime of 42 appears as "42". Setters chain, and nothing checks the order of the two times.
 */
package app.model;

public final class DateRange extends com.google.api.client.json.GenericJson {

    @com.google.api.client.json.JsonString
    @com.google.api.client.util.Key
    private Long startTime;

    @com.google.api.client.json.JsonString
    @com.google.api.client.util.Key
    private Long endTime;

    @Override
    public DateRange clone() {
        return (DateRange) super.clone();
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    @Override
    public DateRange set(String fieldName, Object value) {
        return (DateRange) super.set(fieldName, value);
    }

    public DateRange setStartTime(Long startTime) {
        this.startTime = startTime;
        return this;
    }

    public DateRange setEndTime(Long endTime) {
        this.endTime = endTime;
        return this;
    }

}
