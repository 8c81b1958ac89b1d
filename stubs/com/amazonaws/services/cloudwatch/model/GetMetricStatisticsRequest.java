// Stand-in for the CloudWatch model's statistics request (CloudWatch is not served by a registry
// here; the AWS core library is): which metric, over which time window, in periods of how many
// seconds, and which statistics.
package com.amazonaws.services.cloudwatch.model;

import java.util.Date;
import java.util.List;

public class GetMetricStatisticsRequest {
    private String namespace;
    private String metricName;
    private List<Dimension> dimensions;
    private Date startTime;
    private Date endTime;
    private Integer period;
    private List<String> statistics;
    private String unit;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<Dimension> dimensions) {
        this.dimensions = dimensions;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Integer getPeriod() {
        return period;
    }

    public void setPeriod(Integer period) {
        this.period = period;
    }

    /**
     * Gives null until set, as getDimensions does; the SDK's getters create and return an empty
     * list instead, so they never give null.
     */
    public List<String> getStatistics() {
        return statistics;
    }

    public void setStatistics(List<String> statistics) {
        this.statistics = statistics;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
