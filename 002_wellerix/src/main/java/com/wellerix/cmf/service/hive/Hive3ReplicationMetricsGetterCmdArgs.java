package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.SvcCmdArgs;

/**
 * Marker class that takes no args.
 */
public class Hive3ReplicationMetricsGetterCmdArgs extends SvcCmdArgs {
}
