package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.HdfsMaintenanceStateHostsParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;

/**
 * Holds information about a service that is necessary to implement
 * decommissioning of roles on that service.
 */
public class DecommissionMetadata {
    /**
     *  the type of the role that will receive a "refresh slaves" signal
     */
    public Enum<?> masterRoleType;

    /**
     *  the type of the role that will be decommissioned
     */
    public Enum<?> slaveRoleType;

    /**
     * name of the command that will "refresh slaves"
     */
    public String refreshCommandName;

    /**
     * parameter on the master role that contains the hosts to exclude
     */
    public StringListParamSpec hostExcludeParam;


    /**
     * The monitor command name for the decommmission command
     */
    public String monitorCommandName;

    /**
     * The command name for just starting the decommissioned roles on their hosts
     */
    public String startDecommissionedRolesCommandName;

    /**
     * The command name for taking decommissioned stopped slaves offline. The command
     * should be idempotent and possibly do nothing if it's not necessary to execute it.
     */
    public String offlineCommandname;

    /**
     * The command name for verifying if we can be taken offline
     */
    public String monitorOfflineCommandName;

    /**
     * parameter representing the hosts that are currently decommissioned and
     * offline
     */
    public HdfsMaintenanceStateHostsParamSpec hostsInMaintenanceParam;

    /**
     * Skip user-provided blacklist
     */
    public boolean skipBlackList;

}
