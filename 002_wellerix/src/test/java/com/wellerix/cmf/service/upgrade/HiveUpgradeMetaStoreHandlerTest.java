/*
 * Checks that upgrading a Hive service's metastore settings for CDH 6.2.0 turns on the metastore
 * database SSL flag only when the connection URL in the metastore safety valve asks for SSL. Each
 * case sets the flag to false, stores a database type and a safety valve, runs
 * convertPostVersionChange on a new handler, then reads the flag back through the operations
 * manager. The cases within one test reuse the same hive service, and each case overwrites all
 * three settings it depends on.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HiveUpgradeMetaStoreHandlerTest extends MockBaseTest {
    private DbService hive;
    /**
     * Rebuilt by clusterBuilder before each test, and hive points at its hive1 service.
     */
    MockTestCluster cluster;
    @Before
    public void clusterBuilder() {
        // All roles sit on host1: hive1 gets the HMS_RT and HS2_RT roles and is made to depend on
        // yarn1.
        cluster =
                MockTestCluster.builder(this)
                        .cdhVersion(CdhReleases.CDH6_2_0)
                        .services("HDFS", "YARN", "HIVE")
                        .roles("yarn1", "host1", MockTestCluster.JHS_RT,
                                MockTestCluster.RM_RT)
                        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
                        .roles("hive1", "host1", MockTestCluster.HMS_RT,
                                MockTestCluster.HS2_RT)
                        .satisfyDependency("hive1", "yarn1")
                        .build();
        hive = cluster.getService("hive1");
    }

    @Test
    public void testConvertPostVersionChangeWithSSL() {
        // The URL sits inside an XML property with &amp; escapes; useSSL=true and requireSSL=true
        // are the MySQL parameters this case expects to turn SSL on.
        String safetyValve = "<property><name>javax.jdo.option.ConnectionURL</name>" +
                "<value>jdbc:mysql://hms-db-1.example:3306/hive1?useUnicode=true&amp;characterEncoding=UTF-8&amp;useSSL=true&amp;requireSSL=true</value></property>";
        testConvertPostVersionChange(DatabaseParamSpecs.DBType.MYSQL, safetyValve, true);

        // For PostgreSQL the single ssl=true parameter is the marker this case expects to turn SSL
        // on.
        safetyValve = "<property><name>javax.jdo.option.ConnectionURL</name>" +
                "<value>jdbc:postgresql://hms-db-1.example:3306/hive1?useUnicode=true&amp;characterEncoding=UTF-8&amp;ssl=true</value></property>";
        testConvertPostVersionChange(DatabaseParamSpecs.DBType.POSTGRESQL, safetyValve, true);

        // The Oracle case passes the bare JDBC URL with no property wrapper; PROTOCOL=tcps in the
        // descriptor is the only difference from the non-SSL Oracle URL below.
        safetyValve = "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcps)(HOST=hms-db-1.example)(PORT=2484))(CONNECT_DATA=(SERVICE_NAME=servicename)))";
        testConvertPostVersionChange(DatabaseParamSpecs.DBType.ORACLE, safetyValve, true);
    }

    @Test
    public void testConvertPostVersionChangeWithoutSSL() {
        String safetyValve = "<property><name>javax.jdo.option.ConnectionURL</name>" +
                "<value>jdbc:mysql://hms-db-1.example:3306/hive1?useUnicode=true&amp;characterEncoding=UTF-8</value></property>";
        testConvertPostVersionChange(DatabaseParamSpecs.DBType.MYSQL, safetyValve, false);

        safetyValve = "<property><name>javax.jdo.option.ConnectionURL</name>" +
                "<value>jdbc:postgresql://hms-db-1.example:3306/hive1?useUnicode=true&amp;characterEncoding=UTF-8</value></property>";
        testConvertPostVersionChange(DatabaseParamSpecs.DBType.POSTGRESQL, safetyValve, false);

        // Same descriptor as the SSL case without PROTOCOL=tcps, so the flag must stay false.
        safetyValve = "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(HOST=hms-db-1.example)(PORT=2484))(CONNECT_DATA=(SERVICE_NAME=servicename)))";
        testConvertPostVersionChange(DatabaseParamSpecs.DBType.ORACLE, safetyValve, false);

    }
    private void testConvertPostVersionChange(DatabaseParamSpecs.DBType dbType, String safetyValve, boolean isSSL) {

        // Setting the flag to false first means a true result can only come from the conversion,
        // not from an earlier case.
        createConfig(hive, HiveParams.HIVE_METASTORE_DATABASE_ACCESS_ENABLE_SSL, false);
        createConfig(hive, HiveParams.HIVE_METASTORE_DATABASE_TYPE, dbType);
        createConfig(hive, HiveParams.HIVE_METASTORE_SAFETY_VALVE, safetyValve);

        // Each case gets a new handler for CDH6_2_0, the same release the cluster was built with.
        HiveUpgradeMetaStoreHandler hiveUpgradeMetaStoreHandler = new HiveUpgradeMetaStoreHandler(CdhReleases.CDH6_2_0, sdp);
        validate(hiveUpgradeMetaStoreHandler, isSSL);
    }

    private void validate(HiveUpgradeMetaStoreHandler hiveUpgradeMetaStoreHandler, boolean isSSL) {
        hiveUpgradeMetaStoreHandler.convertPostVersionChange(em, hive );

        // The spec is looked up by id through the hive service's own handler registry, so the read
        // targets the same parameter the conversion may have written.
        ParamSpec<Boolean> hiveMetastoreDatabaseSSLEnable = sdp.getServiceHandlerRegistry().get(hive).getConfigSpec()
                .getParam(HiveParams.HIVE_METASTORE_DATABASE_ACCESS_ENABLE_SSL.getId());

        boolean sslEnable = Boolean.valueOf(
                sdp.getOperationsManager().getConfig(em, hiveMetastoreDatabaseSSLEnable, hive, null, null,
                        null, null).getValue());
        Assert.assertEquals(isSSL, sslEnable);
    }

}
