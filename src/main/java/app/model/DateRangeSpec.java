/*
 * Nests one DateRange under the key range, so a JSON object like {"range":{"startTime":"1"}}
 * yields a DateRange whose startTime is 1L.
 */
package app.model;

public final class DateRangeSpec extends com.google.api.client.json.GenericJson {

    @com.google.api.client.util.Key
    private DateRange range;

    @Override
    public DateRangeSpec clone() {
        return (DateRangeSpec) super.clone();
    }

    public DateRange getRange() {
        return range;
    }

    @Override
    public DateRangeSpec set(String fieldName, Object value) {
        return (DateRangeSpec) super.set(fieldName, value);
    }

    public DateRangeSpec setRange(DateRange range) {
        this.range = range;
        return this;
    }

}
