// Stand-in for the CloudWatch model's data point (CloudWatch is not served by a registry here; the
// AWS core library is): the average of the samples of one period.
package com.amazonaws.services.cloudwatch.model;

public class Datapoint {
    /**
     * Only the average is kept; SDK data points also hold a timestamp, a unit and the other
     * statistics.
     */
    private Double average;

    public Double getAverage() {
        return average;
    }

    public void setAverage(Double average) {
        this.average = average;
    }
}
