/*
 * Checks mapred.submit.replication for one role config group against the HDFS service it depends
 * on. It reads the group's replication value and the HDFS service reference, counts the
 * datanode-equivalent roles, and reads the HDFS replication factor. It returns at most one result:
 * a warning when replication exceeds the datanode count, a warning when it is below the HDFS
 * factor, and otherwise a success check. Any other scope, a missing or non-HDFS-connector
 * dependency, a cluster with fewer than MIN_DATANODES_TO_CARE datanodes, or a ParamParseException
 * yields an empty collection.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.rules.ComputationFunctions;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Collections;

/**
 * Validates if replication of MapReduce job submission files is within desired replication.
 * Small HDFS clusters (less than 3 datanodes) are not checked.
 * A warning is shown if:
 * - mapred.submit.replication is larger than the number of datanodes, or
 * - mapred.submit.replication is smaller than HDFS replication factor
 */
public class MapredSubmitReplicationValidator extends AbstractValidator {

    // If we have at least this many datanodes, we will actually compare
    // mapred.submit.replication with the number of datanodes, otherwise
    // we will do nothing.
    @VisibleForTesting
    static final int MIN_DATANODES_TO_CARE = 3;

    /**
     * The submit replication parameter, read from the role config group's configs.
     */
    private final NumericParamSpec replicationPS;
    /**
     * Names the HDFS service the MapReduce service depends on, read from the service-wide configs
     * rather than the group's.
     */
    private final ServiceParamSpec hdfsPS;

    /**
     * Message keys whose arguments are the display name, the datanode count, and either the
     * recommended submit factor (both warnings) or the HDFS replication factor (success).
     */
    @VisibleForTesting
    static final String HIGHER_THAN_DN_COUNT =
            "message.mapredSubmitReplicationValidatorFailure";
    @VisibleForTesting
    static final String LOWER_THAN_HDFS_REP_FACTOR =
            "message.mapredSubmitReplicationFactorValidatorFailure";
    @VisibleForTesting
    static final String GOOD_OVERALL =
            "message.mapredSubmitReplicationValidatorSuccess";

    public MapredSubmitReplicationValidator(NumericParamSpec replicationPS, ServiceParamSpec hdfsPS) {
        super(true, "mapreduce_replication_validator");
        this.replicationPS = replicationPS;
        this.hdfsPS = hdfsPS;
    }

    @Override
    public Collection<Validation> validate(
            ServiceHandlerRegistry shr, ValidationContext context) {
        if (context.getLevel() != Enums.ConfigScope.ROLE_CONFIG_GROUP) {
            return Collections.emptyList();
        }

        DbService mrService = context.getService();
        DbRoleConfigGroup group = context.getRoleConfigGroup();
        // Narrows the context to the replication parameter and this group's stored value, so any
        // warning or check is reported against that setting.
        context = context.detail(replicationPS, mrService.getServiceConfig(
                group, replicationPS.getTemplateName()));

        try {
            long replicationNum = replicationPS.extractFromStringMap(
                    mrService.getServiceConfigsMap(group),
                    mrService.getServiceVersion()).longValue();
            DbService hdfsService = hdfsPS.extractFromStringMap(
                    mrService.getServiceConfigsMap(),
                    mrService.getServiceVersion());
            if (hdfsService == null) {
                return Collections.emptyList();
            }
            ServiceHandler hdfsSh = shr.get(hdfsService);
            // The dependency counts only if its handler supports the HDFS connector type;
            // otherwise the datanode and replication lookups below do not apply.
            if (!hdfsSh.supportsConnectorType(HdfsConnector.TYPE,
                    ConnectorContext.of(hdfsService))) {
                return Collections.emptyList();
            }

            long datanodeCount = 0;

            for (DbRole role : hdfsService.getRoles()) {
                // Counts every role that isDataNodeEquivalent accepts, not just roles of one fixed
                // type.
                if (HdfsServiceHandler.isDataNodeEquivalent(role)) {
                    datanodeCount++;
                }
            }

            // For small clusters do nothing.
            if (datanodeCount < MIN_DATANODES_TO_CARE) {
                return Collections.emptyList();
            }

            long hdfsReplicationFactor = HdfsParams.HDFS_REPLICATION_FACTOR
                    .extractFromStringMap(
                            hdfsService.getServiceConfigsMap(),
                            hdfsService.getServiceVersion())
                    .longValue();

            // Passed only to the two warnings as the suggested value; the success message shows
            // the HDFS factor instead.
            long recommendedSubmitFactor =
                    ComputationFunctions.computeMapredSubmitReplication(
                            hdfsReplicationFactor, datanodeCount);
            // Show a warning if the amount of replication for map-reduce
            // submit (Mapred Submit Replication) is more than the number of
            // datanodes
            if (replicationNum > datanodeCount && datanodeCount > 0) {
                // Checked before the lower bound, so a value that is both above the datanode count
                // and below the HDFS factor reports only this warning. Example: 5 datanodes with
                // replication 10 gives this warning, with HDFS factor 3 replication 2 gives the
                // lower-bound warning, and replication 3 gives the success check.
                return Collections.singleton(Validation.warning(context,
                        MessageWithArgs.of(HIGHER_THAN_DN_COUNT,
                                replicationPS.getDisplayName(),
                                Long.toString(datanodeCount),
                                Long.toString(recommendedSubmitFactor))));
            } else if (replicationNum < hdfsReplicationFactor) {
                return Collections.singleton(Validation.warning(context,
                        MessageWithArgs.of(LOWER_THAN_HDFS_REP_FACTOR,
                                replicationPS.getDisplayName(),
                                Long.toString(datanodeCount),
                                Long.toString(recommendedSubmitFactor))));
            } else {
                return Collections.singleton(Validation.check(context,
                        MessageWithArgs.of(GOOD_OVERALL,
                                replicationPS.getDisplayName(),
                                Long.toString(datanodeCount),
                                Long.toString(hdfsReplicationFactor))));
            }
        } catch (ParamParseException pe) {
            // An unparseable replication, HDFS reference or HDFS factor gives no result instead of
            // a failure.
            return Collections.emptyList();
        }
    }
}
