// Stand-in for the CloudWatch model's metric dimension (CloudWatch is not served by a registry
// here; the AWS core library is): a name and a value.
package com.amazonaws.services.cloudwatch.model;

/**
 * Unlike the SDK's Dimension, there are no with-methods and no equals or hashCode.
 */
public class Dimension {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
