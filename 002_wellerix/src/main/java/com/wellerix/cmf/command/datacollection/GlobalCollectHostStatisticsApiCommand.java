/*
 * Variant of the global host statistics command with its own command name, message key infix and
 * feature. It builds no cluster stats scheduler and turns off the custom failure message. All
 * other behavior comes from GlobalCollectHostStatisticsCommand.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.ServiceDataProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalCollectHostStatisticsApiCommand extends GlobalCollectHostStatisticsCommand  {
    public static final Logger LOG = LoggerFactory.getLogger(GlobalCollectHostStatisticsApiCommand.class);
    public static final String COMMAND_NAME = "global-collect-host-statistics-api";

    public GlobalCollectHostStatisticsApiCommand(ServiceDataProvider sdp) {
        super(sdp);
    }

    @Override
    protected ClusterStatsCommandScheduler constructClusterStatsCommandScheduler(ServiceDataProvider sdp) {
        // This variant builds no scheduler, so the factory hook returns null on every call.
        return null;
    }

    /**
     * Returns the command name.
     */
    @Override
    public String getName() {
        return COMMAND_NAME;
    }

    @Override
    protected String getMsgKeyInfix() {
        return "datacollection.globalCollectHostStatisticsApi";
    }

    @Override
    public ProductState.Feature getFeature() {
        return ProductState.Feature.ENTERPRISE_SUPPORT;
    }

    @Override
    protected boolean useCustomFailureMsg() {
        return false;
    }
}
