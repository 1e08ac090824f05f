/*
 * Rolling-upgrade arguments with the same three settings as the rolling restart arguments it
 * extends: batch size, failure threshold and sleep seconds. The JSON creator maps those named
 * properties to the parent constructor, and the no-argument constructor relies on the parent's
 * own.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.cluster.SimpleRollingRestartClusterCmdArgs;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class ClusterRollingUpgradeArgs extends SimpleRollingRestartClusterCmdArgs {

    @JsonCreator()
    public ClusterRollingUpgradeArgs(@JsonProperty("slaveBatchSize") int slaveBatchSize,
                                     @JsonProperty("slaveFailCountThreshold") int slaveFailCountThreshold,
                                     @JsonProperty("sleepSeconds") int sleepSeconds) {
        super(slaveBatchSize, slaveFailCountThreshold, sleepSeconds);
    }

    public ClusterRollingUpgradeArgs() {
        super();
    }
}
