/*
 * Wraps one UsageCounts under the key usage, so its nested JSON object is parsed into that type;
 * setUsage stores the given instance and returns this.
 */
package app.model;

public final class UsageReport extends com.google.api.client.json.GenericJson {

    @com.google.api.client.util.Key
    private UsageCounts usage;

    @Override
    public UsageReport clone() {
        return (UsageReport) super.clone();
    }

    public UsageCounts getUsage() {
        return usage;
    }

    @Override
    public UsageReport set(String fieldName, Object value) {
        return (UsageReport) super.set(fieldName, value);
    }

    public UsageReport setUsage(UsageCounts usage) {
        this.usage = usage;
        return this;
    }

}
