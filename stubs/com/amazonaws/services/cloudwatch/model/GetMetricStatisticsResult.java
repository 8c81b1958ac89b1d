// Stand-in for the CloudWatch model's statistics result (CloudWatch is not served by a registry
// here; the AWS core library is): the metric name as label and one data point per period that has
// samples, oldest first.
package com.amazonaws.services.cloudwatch.model;

import java.util.List;

public class GetMetricStatisticsResult {
    private final String label;
    private final List<Datapoint> datapoints;

    /**
     * The SDK's result has a no-argument constructor and setters in place of this constructor.
     */
    public GetMetricStatisticsResult(String label, List<Datapoint> datapoints) {
        this.label = label;
        this.datapoints = datapoints;
    }

    public String getLabel() {
        return label;
    }

    public List<Datapoint> getDatapoints() {
        return datapoints;
    }
}
