/*
 * Tests that HadoopSSLValidator reports the right warnings and errors for mock clusters holding
 * HDFS, YARN, HBase and, on CDH5 only, MR1 services, with SSL configs, the SSL-enabled flag,
 * Kerberos and secure web UI each switched on or off. setupVersionedCluster builds the services
 * and configs, and setSSLEnabled writes the per-service SSL-enabled flag. testValidation then
 * builds the expected message sets from the validator's static message factories and hands them to
 * TestUtils.verifyValidations. HBase is checked with a separate validator built with
 * HbaseParams.HBASE_SECURE_WEB_UI, and every other service type with the default one.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test cases for {@link HadoopSSLValidator}
 */
public class HadoopSSLValidatorTest extends MockBaseTest {
    /**
     * Validator used by testValidation for every service type except HBASE.
     */
    private static final HadoopSSLValidator VALIDATOR = new HadoopSSLValidator();
    /**
     * Selected in testValidation only when the service type is HBASE; it is built with the
     * HBase-specific secure web UI parameter.
     */
    private static final HadoopSSLValidator HBASE_VALIDATOR
            = new HadoopSSLValidator(HbaseParams.HBASE_SECURE_WEB_UI);
    /**
     * Passed as the expected info messages, so every validation here must produce no info
     * messages.
     */
    private static final Set<MessageWithArgs> EMPTY_MESSAGE_SET = ImmutableSet.of();
    private static final Set<StringParamSpec> EMPTY_PARAM_SET = ImmutableSet.of();
    /**
     * Core required SSL params, written as configs on HDFS, MR1 and YARN when SSL is configured
     * and expected as missing on those services when it is not.
     */
    private static final Set<StringParamSpec> CORE_PARAMS_SET =
            ImmutableSet.copyOf(HadoopSSLValidator.CORE_REQUIRED_SSL_SERVICE_PARAMS);
    /**
     * HDFS needs exactly the core set, so this is the same set under another name.
     */
    private static final Set<StringParamSpec> HDFS_PARAMS_SET = CORE_PARAMS_SET;
    private static final Set<StringParamSpec> HBASE_PARAMS_SET =
            ImmutableSet.copyOf(HadoopSSLValidator.HBASE_REQUIRED_SSL_SERVICE_PARAMS);
    /**
     * Union of core and HBase required params; testValidation checks membership here to pick the
     * config-required error over the truststore-missing error.
     */
    private static final Set<StringParamSpec> ALL_PARAMS_SET =
            ImmutableSet.<StringParamSpec>builder()
                    .addAll(CORE_PARAMS_SET)
                    .addAll(HBASE_PARAMS_SET)
                    .build();
    /**
     * Service type strings passed to createService and findService, and used as keys of
     * ENABLED_PARAM_MAP.
     */
    private static final String HDFS_SERVICE_TYPE = "HDFS";
    private static final String MR1_SERVICE_TYPE = "MAPREDUCE";
    private static final String YARN_SERVICE_TYPE = "YARN";
    private static final String HBASE_SERVICE_TYPE = "HBASE";
    /**
     * Maps a service type to the boolean param that turns SSL on. MR1 and YARN share HDFS's core
     * param, and the tests only ever set the flag on HDFS and HBase; MR1 and YARN are expected to
     * follow the HDFS flag, to which they are linked by their DFS connector.
     */
    private static final Map<String, BooleanParamSpec> ENABLED_PARAM_MAP =
            ImmutableMap.of(
                    HDFS_SERVICE_TYPE, HadoopSSLParams.CORE_HADOOP_SSL_ENABLED,
                    MR1_SERVICE_TYPE, HadoopSSLParams.CORE_HADOOP_SSL_ENABLED,
                    YARN_SERVICE_TYPE, HadoopSSLParams.CORE_HADOOP_SSL_ENABLED,
                    HBASE_SERVICE_TYPE, HadoopSSLParams.HBASE_HADOOP_SSL_ENABLED);
    
    /**
     * Secure Web UI enabled is irrelevant for SSL-configured, kerberized cluster
     * with or without HADOOP_SSL_ENABLED
     */
    @Test
    public void testSSLConfiguredKerberizedSecureWebUIEnabled() {
        // Everything is configured, kerberized and secure, so for both flag values all three
        // expected booleans in testUniformSetup come out false and no messages are expected.
        testUniformSetup(true, true, true, true);
        testUniformSetup(true, false, true, true);
    }
    
    /**
     * In case of SSL-configured, kerberized cluster with missing Secure Web UI
     * configuration, a warning is expected only when HADOOP_SSL_ENABLED is true.
     */
    @Test
    public void testSSLConfiguredKerberizedSecureWebUIDisabled() {
        // With the flag on and no secure web UI, HDFS, MR1 and YARN each expect the secure web UI
        // warning, while on CDH5 HBase expects none.
        testUniformSetup(true, true, true, false);
        
        // The CDH7 run checks only HBase, and here HBase does expect the secure web UI warning,
        // unlike on CDH5.
        testUniformSetupCDH7(true, true, true, false);
        
        // With the flag off, secureWebUIWarningExpected is false, so the missing secure web UI
        // config produces nothing.
        testUniformSetup(true, false, true, false);
        
        testUniformSetupCDH7(true, false, true, false);
    }
    
    /**
     * In case of non-kerberized cluster, a Kerberos warning is produced
     * when HADOOP_SSL_ENABLED is true
     */
    @Test
    public void testSSLConfiguredNonKerberizedSecureWebUIEnabled() {
        // With the flag on, only HDFS and HBase expect the Kerberos warning; MR1 and YARN are
        // always checked with false for it.
        testUniformSetup(true, true, false, true);
        testUniformSetup(true, false, false, true);
    }
    
    /**
     * In case of kerberized cluster and enabled Secure Web UI
     * missing SSL server configurations produce errors only when
     * HADOOP_SSL_ENABLED is true
     */
    @Test
    public void testSSLNotConfiguredKerberizedSecureWebEnabled() {
        // Complete absence of SSL configs
        testUniformSetup(false, false, true, true);
        // Complete absence of SSL configs + HADOOP_SSL_ENABLED set to true
        testUniformSetup(false, true, true, true);
    }
    
    /**
     * In case of non-kerberized cluster with disabled secured Web UI
     * missing SSL is irrelevant, unless HADOOP_SSL_ENABLED is true
     */
    @Test
    public void testSSLNotConfiguredNonKerberizedSecureWebUIDisabled() {
        // Complete absence of SSL configs
        testUniformSetup(false, false, false, false);
        
        // A CDH7 cluster has no MR1 service, so only HBase is validated.
        testUniformSetupCDH7(false, false, false, false);
        
        // Complete absence of SSL configs + HADOOP_SSL_ENABLED set to true
        testUniformSetup(false, true, false, false);
        
        testUniformSetupCDH7(false, true, false, false);
    }
    
    /**
     * SSL enablement of the core services and of HBase is validated
     * independently of each other.
     */
    @Test
    public void testHbaseHdfsIndependence() {
        // Starts from a fully configured, kerberized cluster with secure web UI, then overwrites
        // the key passwords with blanks, which the validator is expected to treat as missing.
        DbCluster cluster = setupCluster(true, true, true);
        // Unset keypassword in MR1 & HBase services
        createConfig(
                findService(cluster, MR1_SERVICE_TYPE),
                HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_KEYPASSWORD, "   ");
        // HBase uses its own keypassword param, separate from the core one.
        createConfig(
                findService(cluster, HBASE_SERVICE_TYPE),
                HadoopSSLParams.HBASE_SSL_SERVER_KEYSTORE_KEYPASSWORD, "   ");
        
        // Enable CORE, verify validations of MR & HBase
        setSSLEnabled(cluster, HDFS_SERVICE_TYPE, true);
        // Only the core flag is on, so MR1 reports its blank core key password, while HBase, whose
        // own flag is still unset, reports nothing.
        testValidation(cluster, MR1_SERVICE_TYPE, false, false,
                ImmutableSet.of(HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_KEYPASSWORD));
        testValidation(cluster, HBASE_SERVICE_TYPE, false, false, EMPTY_PARAM_SET);
        
        // Enable HBase, verify validations of MR1 & HBase
        setSSLEnabled(cluster, HDFS_SERVICE_TYPE, false);
        setSSLEnabled(cluster, HBASE_SERVICE_TYPE, true);
        // MR1 now reports nothing even though its key password is still blank, since the core flag
        // is off.
        testValidation(cluster, MR1_SERVICE_TYPE, false, false, EMPTY_PARAM_SET);
        testValidation(cluster, HBASE_SERVICE_TYPE, false, false,
                ImmutableSet.of(HadoopSSLParams.HBASE_SSL_SERVER_KEYSTORE_KEYPASSWORD));
    }
    
    /**
     * This should only handled be the special case of the kerberized,
     * ssl-configured CDH5 cluster
     */
    @Test
    public void testSecureWebUIEnabledByService() {
        // SSL configured and kerberized but without secure web UI, so each core service starts
        // with the warning.
        DbCluster cluster = setupCluster(true, true, false);
        
        setSSLEnabled(cluster, HDFS_SERVICE_TYPE, true);
        setSSLEnabled(cluster, HBASE_SERVICE_TYPE, true);
        
        testValidation(cluster, HDFS_SERVICE_TYPE, false, true, EMPTY_PARAM_SET);
        testValidation(cluster, MR1_SERVICE_TYPE, false, true, EMPTY_PARAM_SET);
        testValidation(cluster, YARN_SERVICE_TYPE, false, true, EMPTY_PARAM_SET);
        
        // On CDH5, HBase gets no secure web UI warning even with its flag on.
        testValidation(cluster, HBASE_SERVICE_TYPE, false, false, EMPTY_PARAM_SET);
        
        DbService yarnService = findService(cluster, YARN_SERVICE_TYPE);
        // Setting secure web UI on YARN alone clears only YARN's warning below; HDFS and MR1 still
        // warn, so the setting is read per service.
        createConfig(yarnService, SecurityParams.SECURE_WEB_UI, true);
        
        testValidation(cluster, HDFS_SERVICE_TYPE, false, true, EMPTY_PARAM_SET);
        testValidation(cluster, MR1_SERVICE_TYPE, false, true, EMPTY_PARAM_SET);
       
        testValidation(cluster, YARN_SERVICE_TYPE, false, false, EMPTY_PARAM_SET);
        
        testValidation(cluster, HBASE_SERVICE_TYPE, false, false, EMPTY_PARAM_SET);
        
        DbService hbaseService = findService(cluster, HBASE_SERVICE_TYPE);
        // On CDH5 the HBase-specific secure web UI param changes no expectation.
        createConfig(hbaseService, HbaseParams.HBASE_SECURE_WEB_UI, true);
        
        testValidation(cluster, HDFS_SERVICE_TYPE, false, true, EMPTY_PARAM_SET);
        testValidation(cluster, MR1_SERVICE_TYPE, false, true, EMPTY_PARAM_SET);
        testValidation(cluster, YARN_SERVICE_TYPE, false, false, EMPTY_PARAM_SET);
        testValidation(cluster, HBASE_SERVICE_TYPE, false, false, EMPTY_PARAM_SET);
    }
    
    /**
     * This should only handled be the special case of the kerberized,
     * ssl-configured CDH7 cluster
     */
    @Test
    public void testSecureWebUIEnabledByServiceCDH7() {
        DbCluster clusterCDH7 =
                setupVersionedCluster(true, true, false, CdhReleases.CDH7_1_1);
        
        setSSLEnabled(clusterCDH7, HDFS_SERVICE_TYPE, true);
        setSSLEnabled(clusterCDH7, HBASE_SERVICE_TYPE, true);
        
        // On CDH7, HBase warns when its specific secure web UI param is absent.
        testValidation(clusterCDH7, HBASE_SERVICE_TYPE, false, true, EMPTY_PARAM_SET);
        
        DbService hbaseService = findService(clusterCDH7, HBASE_SERVICE_TYPE);
        // Setting that param clears the HBase warning on CDH7.
        createConfig(hbaseService, HbaseParams.HBASE_SECURE_WEB_UI, true);
        testValidation(clusterCDH7, HBASE_SERVICE_TYPE, false, false, EMPTY_PARAM_SET);
    }
    
    @Test
    public void testUnsupportedServiceValidation() {
        // A Hive service with no configs at all; ENABLED_PARAM_MAP has no HIVE entry, so no SSL
        // flag is set.
        DbCluster cluster = createCluster(1L, "cluster", CdhReleases.CDH5_0_0);
        // Hive doesn't support Secure Web UI
        createService(2L, "hive1", "HIVE", cluster);
        
        // Hive goes to the default validator and must yield no messages of any kind.
        testValidation(cluster, "HIVE", false, false, EMPTY_PARAM_SET);
    }
    
    /**
     * Create and validate a test cluster with the given parameters for all the available
     * service types, then verify the produced warnings/errors
     *
     * @param sslConfigured            determines the existence of all necessary SSL configs
     * @param sslEnabled               controls the HADOOP_SSL_ENABLED property of all services
     * @param kerberized               determines if the HDFS service uses Kerberos
     * @param secureWebUIEnabled       determines if the services have secure
     *                                 Web UI capabilities enabled
     */
    private void testUniformSetup(boolean sslConfigured, boolean sslEnabled,
            boolean kerberized, boolean secureWebUIEnabled) {
        // Builds a CDH5 cluster with MR1.
        DbCluster cluster = setupCluster(sslConfigured, kerberized, secureWebUIEnabled);
        
        // Enable/disable SSL for all the applicable services
        setSSLEnabled(cluster, HDFS_SERVICE_TYPE, sslEnabled);
        setSSLEnabled(cluster, HBASE_SERVICE_TYPE, sslEnabled);
        
        // Kerberos is only warned about when SSL is on without it. For example, sslEnabled true
        // and kerberized false gives true, and sslEnabled false gives false whatever the Kerberos
        // setting.
        boolean kerberosWarningExpected = sslEnabled && !kerberized;
        boolean secureWebUIWarningExpected = sslEnabled && !secureWebUIEnabled;
        // Missing params are reported only with SSL on. For example, sslConfigured false and
        // sslEnabled true gives true: the core set is expected for HDFS, MR1 and YARN, and the
        // HBase set for HBase.
        boolean missingParamsExpected = !sslConfigured && sslEnabled;
        
        testValidation(cluster, HDFS_SERVICE_TYPE, kerberosWarningExpected, secureWebUIWarningExpected,
                missingParamsExpected ? CORE_PARAMS_SET : EMPTY_PARAM_SET);
        // MR1 and YARN never expect the Kerberos warning; only HDFS and HBase do.
        testValidation(cluster, MR1_SERVICE_TYPE, false, secureWebUIWarningExpected,
                missingParamsExpected ? CORE_PARAMS_SET : EMPTY_PARAM_SET);
        testValidation(cluster, YARN_SERVICE_TYPE, false, secureWebUIWarningExpected,
                missingParamsExpected ? CORE_PARAMS_SET : EMPTY_PARAM_SET);
        // On CDH5 the HBase secure web UI warning is always expected to be false here.
        testValidation(cluster, HBASE_SERVICE_TYPE, kerberosWarningExpected, false,
                missingParamsExpected ? HBASE_PARAMS_SET : EMPTY_PARAM_SET);
    }
    
    /**
     * CDH7 variant: the cluster has no MR1, and only HBase's flag is set and only HBase is
     * validated, using the same expectation rules as testUniformSetup.
     */
    private void testUniformSetupCDH7(boolean sslConfigured, boolean sslEnabled,
            boolean kerberized, boolean secureWebUIEnabled) {
        DbCluster clusterCDH7 =
                setupVersionedCluster(sslConfigured, kerberized, secureWebUIEnabled,
                        CdhReleases.CDH7_1_1);
        
        // Enable/disable SSL for the applicable service(s)
        setSSLEnabled(clusterCDH7, HBASE_SERVICE_TYPE, sslEnabled);
        
        boolean kerberosWarningExpected = sslEnabled && !kerberized;
        boolean secureWebUIWarningExpected = sslEnabled && !secureWebUIEnabled;
        boolean missingParamsExpected = !sslConfigured && sslEnabled;
        
        testValidation(clusterCDH7, HBASE_SERVICE_TYPE, kerberosWarningExpected,
                secureWebUIWarningExpected,
                missingParamsExpected ? HBASE_PARAMS_SET : EMPTY_PARAM_SET);
    }
    
    /**
     * Defaults to CDH5_0_0, the only release for which an MR1 service is created.
     */
    private DbCluster setupCluster(boolean sslConfigured, boolean kerberized,
            boolean secureWebUIEnabled) {
        return setupVersionedCluster(sslConfigured, kerberized, secureWebUIEnabled,
                CdhReleases.CDH5_0_0);
    }
    
    private DbCluster setupVersionedCluster(boolean sslConfigured, boolean kerberized,
            boolean secureWebUIEnabled, Release version) {
        // Ids are fixed: the cluster is 1, HDFS 2, MR1 3, YARN 4 and HBase 5.
        DbCluster cluster = createCluster(1L, "cluster", version);
        DbService hdfsService = createService(2L, "hdfs1", HDFS_SERVICE_TYPE, cluster);
        DbService yarnService = createService(4L, "yarn1", YARN_SERVICE_TYPE, cluster);
        DbService hbaseService = createService(5L, "hbase", HBASE_SERVICE_TYPE, cluster);
        
        // Exact equality, so CDH7_1_1 clusters get no MR1 service and MR1 validation applies to
        // CDH5 only.
        if (version.equals(CdhReleases.CDH5_0_0)) {
            // The MR1 service is only created for CDH5 clusters
            DbService mapreduceService =
                    createService(3L, "mapreduce1", MR1_SERVICE_TYPE, cluster);
            // Links MR1 to HDFS, as YARN and HBase are linked below.
            createConfig(mapreduceService, MapReduceParams.DFS_CONNECTOR, hdfsService);
            if (sslConfigured) {
                createSSLConfigs(mapreduceService, CORE_PARAMS_SET);
            }
            if (secureWebUIEnabled) {
                createConfig(mapreduceService, SecurityParams.SECURE_WEB_UI, true);
            }
        }
        
        // Set HDFS as the associated DFS
        createConfig(yarnService, YarnParams.DFS_CONNECTOR, hdfsService);
        createConfig(hbaseService, HbaseParams.DFS_CONNECTOR, hdfsService);
        
        // Create the required SSL configs
        if (sslConfigured) {
            // HDFS_PARAMS_SET is the same set as CORE_PARAMS_SET.
            createSSLConfigs(hdfsService, HDFS_PARAMS_SET);
            createSSLConfigs(yarnService, CORE_PARAMS_SET);
            createSSLConfigs(hbaseService, HBASE_PARAMS_SET);
        }
        
        // If kerberized, set the shared kerberos config
        if (kerberized) {
            // Kerberos is set only on HDFS, yet the tests expect HBase's Kerberos warning to
            // depend on it too.
            createConfig(hdfsService, SecurityParams.SECURE_AUTHENTICATION,
                    Authentication.AUTHENTICATION_TYPES.kerberos.name());
        }
        
        // Create the required Secure Web UI config
        if (secureWebUIEnabled) {
            // The generic secure web UI param is written on HDFS, YARN and HBase; MR1 gets its own
            // earlier.
            createConfig(hdfsService, SecurityParams.SECURE_WEB_UI, true);
            createConfig(yarnService, SecurityParams.SECURE_WEB_UI, true);
            createConfig(hbaseService, SecurityParams.SECURE_WEB_UI, true);
        }
        
        return cluster;
    }
    
    private void createSSLConfigs(
            DbService service, Set<StringParamSpec> params) {
        for (StringParamSpec param : params) {
            // Builds a distinct non-blank path per service and param; for service type HDFS and
            // template name x it gives /HDFS/x.
            String value = String.format(
                    "/%s/%s", service.getServiceType(), param.getTemplateName());
            createConfig(service, param, value);
        }
    }
    
    private void setSSLEnabled(
            DbCluster cluster, String serviceType, boolean enabled) {
        // Only the four mapped service types have an entry, so any other type fails the assertion.
        BooleanParamSpec enabledParam = ENABLED_PARAM_MAP.get(serviceType);
        Assert.assertNotNull(enabledParam);
        createConfig(findService(cluster, serviceType), enabledParam, enabled);
    }
    
    private void testValidation(DbCluster cluster, String serviceType,
            boolean kerberosWarningExpected, boolean secureWebUIWarningExpected,
            Set<? extends StringParamSpec> expectedMissingParams) {
        DbService service = findService(cluster, serviceType);
        
        ValidationContext vc = ValidationContext.of(service);
        
        Set<MessageWithArgs> expectedErrors = Sets.newHashSet();
        for (StringParamSpec param : expectedMissingParams) {
            // Each expected missing param becomes an error message: a param in ALL_PARAMS_SET
            // gives the config-required error, and any other gives the truststore-missing error.
            MessageWithArgs msg = (ALL_PARAMS_SET.contains(param))
                    ? HadoopSSLValidator.makeConfigRequiredErrorMessage(param)
                    : HadoopSSLValidator.makeTruststoreConfigMissingErrorMessage(param);
            expectedErrors.add(msg);
        }
        Set<MessageWithArgs> expectedWarnings = Sets.newHashSet();
        // Expected warnings are built from the same static factories the validator exposes, so
        // they compare equal to the messages it produces.
        if (kerberosWarningExpected) {
            expectedWarnings.add(HadoopSSLValidator.makeKerberosWarningMessage());
        }
        if (secureWebUIWarningExpected) {
            expectedWarnings.add(HadoopSSLValidator.makeSecureWebUIWarningMessage());
        }
        
        // Picks the HBase validator for HBASE and the default for every other type; shr comes from
        // MockBaseTest.
        TestUtils.verifyValidations(vc,
                serviceType.equals(HBASE_SERVICE_TYPE) ? HBASE_VALIDATOR : VALIDATOR,
                shr, EMPTY_MESSAGE_SET, expectedWarnings, expectedErrors);
    }
    
    private DbService findService(DbCluster cluster, String serviceType) {
        // Each test cluster has one service per type, so more or fewer matches fails the assertion
        // before get(0).
        List<DbService> services = em.findServicesInClusterByType(cluster, serviceType);
        Assert.assertEquals(services.size(), 1L);
        return services.get(0);
    }
}
