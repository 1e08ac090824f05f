package com.wellerix.server.web.cmf.wizard.service.hdfs;

/**
 * Request parameter keys shared between the HA and nameservice wizard pages and their server
 * handlers.
 */
public class HaNsUIConstants {
    public static final String START_DEPENDENT_SERVICES =
           "startDependentServices";
    public static final String REDEPLOY_CLIENT_CONFIG = "redeployClientConfig";
    // Key for disabling quorum journal.
    public static final String DISABLE_QUORUM_JOURNAL =
        "disableQuorumJournal";
    // Key for the nameservice name used in enable ha wizard.
    public static final String NAMESERVICE_NAME = "nameserviceName";
    /**
     * Key for the nameservice data passed as JSON.
     */
    public static final String NAMESERVICE_JSON = "nameserviceJson";
    // Key indicating the user's choice to force-initialize the znode
    // in zookeeper.
    public static final String FORCE_INIT_ZNODE = "forceInitZnode";
    // Key indicating the user's choice to clear the
    // sbn name directories.
    public static final String CLEAR_SBN_NAME_DIRS = "clearSbnNameDirs";
    // Key indicating the user's choice to clear the
    // jn edits directories.
    public static final String CLEAR_JN_EDITS_DIR = "clearJnEditsDir";
    // Key indicating the user's choice to restart the cluster.
    public static final String RESTART_CLUSTER = "restartCluster";
}
