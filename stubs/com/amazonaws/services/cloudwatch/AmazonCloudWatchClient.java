// Stand-in for the CloudWatch client (CloudWatch is not served by a registry here; the AWS core
// library is). Nothing goes to the network: metrics are the samples recorded in this process with
// record(), and getMetricStatistics answers from them, one data point per period that holds
// samples of the metric (same namespace, name, dimensions and, when the request names one, unit),
// oldest first. With nothing recorded the answer has no data points.
package com.amazonaws.services.cloudwatch;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.cloudwatch.model.Datapoint;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsRequest;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AmazonCloudWatchClient {

    private static final List<Sample> SAMPLES = new ArrayList<Sample>();

    private static class Sample {
        final String namespace;
        final String metricName;
        final Map<String, String> dimensions;
        final double value;
        final String unit;
        final long time;

        Sample(String namespace, String metricName, Map<String, String> dimensions, double value, String unit, long time) {
            this.namespace = namespace;
            this.metricName = metricName;
            this.dimensions = dimensions;
            this.value = value;
            this.unit = unit;
            this.time = time;
        }
    }

    public AmazonCloudWatchClient(AWSCredentials credentials) {
        if (credentials == null) {
            throw new IllegalArgumentException("Credentials cannot be null");
        }
    }

    /** Records one sample of a metric in this process; a null timestamp means now. */
    public static void record(String namespace, String metricName, List<Dimension> dimensions,
                              double value, String unit, Date timestamp) {
        // The AWS SDK client has no record method, and metric data reaches the service through
        // putMetricData; here a sample only joins the in-process list that getMetricStatistics
        // reads.
        if (namespace == null || metricName == null) {
            throw new IllegalArgumentException("A metric needs a namespace and a name");
        }
        long time = timestamp == null ? System.currentTimeMillis() : timestamp.getTime();
        synchronized (SAMPLES) {
            SAMPLES.add(new Sample(namespace, metricName, toMap(dimensions), value, unit, time));
        }
    }

    public GetMetricStatisticsResult getMetricStatistics(GetMetricStatisticsRequest request) {
        if (request == null || request.getNamespace() == null || request.getMetricName() == null
                || request.getStartTime() == null || request.getEndTime() == null
                || request.getPeriod() == null || request.getPeriod() <= 0
                || request.getStatistics() == null || request.getStatistics().isEmpty()) {
            throw invalid("The request needs a namespace, metric name, start and end time, a positive period and statistics");
        }
        long start = request.getStartTime().getTime();
        long end = request.getEndTime().getTime();
        if (start >= end) {
            throw invalid("The start time must be before the end time");
        }
        long periodMs = request.getPeriod() * 1000L;
        Map<String, String> dimensions = toMap(request.getDimensions());

        TreeMap<Long, double[]> periods = new TreeMap<Long, double[]>();
        synchronized (SAMPLES) {
            for (Sample s : SAMPLES) {
                if (s.namespace.equals(request.getNamespace()) && s.metricName.equals(request.getMetricName())
                        && s.dimensions.equals(dimensions)
                        && (request.getUnit() == null || request.getUnit().equals(s.unit))
                        && s.time >= start && s.time < end) {
                    long index = (s.time - start) / periodMs;
                    double[] sumAndCount = periods.get(index);
                    if (sumAndCount == null) {
                        sumAndCount = new double[2];
                        periods.put(index, sumAndCount);
                    }
                    sumAndCount[0] += s.value;
                    sumAndCount[1] += 1;
                }
            }
        }

        List<Datapoint> datapoints = new ArrayList<Datapoint>();
        for (double[] sumAndCount : periods.values()) {
            Datapoint dp = new Datapoint();
            // Only Average is ever filled in here; the SDK's data points also carry Sum,
            // SampleCount, Minimum and Maximum when those are asked for, plus a Timestamp and a
            // Unit, which no data point gets here.
            if (request.getStatistics().contains("Average")) {
                dp.setAverage(sumAndCount[0] / sumAndCount[1]);
            }
            datapoints.add(dp);
        }
        return new GetMetricStatisticsResult(request.getMetricName(), datapoints);
    }

    private static Map<String, String> toMap(List<Dimension> dimensions) {
        Map<String, String> map = new HashMap<String, String>();
        if (dimensions != null) {
            for (Dimension d : dimensions) {
                map.put(d.getName(), d.getValue());
            }
        }
        return map;
    }

    private static AmazonServiceException invalid(String message) {
        AmazonServiceException e = new AmazonServiceException(message);
        e.setServiceName("AmazonCloudWatch");
        e.setErrorCode("InvalidParameterValue");
        e.setErrorType(AmazonServiceException.ErrorType.Client);
        e.setStatusCode(400);
        return e;
    }
}
