/*
 * Checks two things about the Hue database connection test host command. First, parseArguments
 * must turn its eight positional arguments into Hue's database host, port, type, name, user and
 * password properties. Second, makeProcess on CDH 6.0.0 must pack a credential store file into the
 * process's zipped configuration data. testParsing builds a four-host CDH 5.8.0 cluster and calls
 * checkConfig for each engine, once with a bare host and once with host:port. checkConfig fills
 * the argument list by the command's index constants, builds the expected map keyed by property
 * names for the cluster's release, and compares the two maps.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.HostCommandHandler;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.service.config.DatabaseParamSpecs.DBType;
import com.wellerix.cmf.service.config.transform.CredentialProviderConfigTransform;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class HueDbConnectionTestCommandTest extends MockBaseTest {

    /**
     * Tests that the command correctly parses and sets the configuration.
     */
    @Test
    public void testParsing() {
        MockTestCluster cluster = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH5_8_0)
                .hostCount(4).build();

        // Test the MySQL, Oracle, and Postgres DBType values
        checkConfig(cluster, "dbHost", DBType.MYSQL, "dbHost", "3306", "mysql");
        checkConfig(cluster, "dbHost", DBType.ORACLE, "dbHost", "1521", "oracle");
        checkConfig(cluster, "dbHost", DBType.POSTGRESQL, "dbHost", "5432", "postgres");

        /* Test combinations of host/port */
        checkConfig(cluster, "dbHost1:123", DBType.MYSQL, "dbHost1", "123", "mysql");
        checkConfig(cluster, "dbHost2:9876", DBType.ORACLE, "dbHost2", "9876", "oracle");
        checkConfig(cluster, "dbHost3:10433", DBType.POSTGRESQL, "dbHost3", "10433", "postgres");
    }

    /**
     * Tests that the command properly generates credstore.
     */
    @Test
    public void testCommandGeneratesCredStore() throws IOException {
        // This test uses CDH 6.0.0, while the parsing test uses 5.8.0.
        MockTestCluster cluster = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH6_0_0)
                .hostCount(4).build();

        DbHost host1 = cluster.getHost("host1");

        HostCommandHandler<? extends CmdArgs> cmd =
                sdp.getServiceHandlerRegistry().getHostHandler().getHostCommand("HueTestDatabaseConnection");
        assertNotNull(cmd);

        HueDbConnectionTestCommand test = (HueDbConnectionTestCommand)cmd;
        // host1's name serves as both the role host and the database host; the JDBC override is
        // empty and its use flag is false.
        DbProcess p = test.makeProcess(host1, BasicCmdArgs.of(host1.getName(), "mysql",
                host1.getName(), "db", "user", "password", "", "false"));

        byte[] configData = p.getConfigurationData();
        // The unzipped data maps each configuration file name to its content, so the assertion
        // below is a lookup by file name.
        Map<String, String> unzippedConfigFiles = ZipUtil.unzip(configData);
        // This transform is built only to read keyStoreFileName, the entry name the assertion
        // looks for.
        CredentialProviderConfigTransform
                credentialProviderConfigTransform =
                new CredentialProviderConfigTransform("password", "jceks");
        // Verify there is a credstore file
        assertNotNull(unzippedConfigFiles.get(
                credentialProviderConfigTransform.keyStoreFileName));

    }

    /**
     * Calls parseArguments and verifies the expected params are set.
     */
    private void checkConfig(MockTestCluster cluster, String hostPort, DBType type,
            String host, String port, String engine) {
        DbHost host1 = cluster.getHost("host1");
        String dbName = "dbname";
        String dbUser = "dbuser";
        String dbPw = "dbPw";
        HueDbConnectionTestCommand cmd =
                new HueDbConnectionTestCommand(sdp.getServiceHandlerRegistry().getHostHandler(), sdp);
        // Eight null slots let the index-based sets below work, because ArrayList.set needs an
        // index below the current size. Any slot left unset stays null and is caught by the check
        // that follows.
        List<String> args = Lists.newArrayList(new String[] {null, null, null, null, null, null, null, null});
        args.set(AbstractDbConnectionTestCommand.ROLE_HOST, host1.getName());
        args.set(AbstractDbConnectionTestCommand.DB_TYPE, type.getConfigName());
        args.set(AbstractDbConnectionTestCommand.DB_HOST, hostPort);
        args.set(AbstractDbConnectionTestCommand.DB_NAME, dbName);
        args.set(AbstractDbConnectionTestCommand.DB_USER, dbUser);
        args.set(AbstractDbConnectionTestCommand.DB_PASSWORD, dbPw);
        args.set(AbstractDbConnectionTestCommand.DB_JDBC_OVERRIDE, "");
        args.set(AbstractDbConnectionTestCommand.DB_USE_OVERRIDE, "false");

        // Sanity check that we actually set all 8 params
        assertFalse(args.contains(null));

        // Property names are resolved for the cluster's own release, since getPropertyName takes
        // the version.
        Release cdhVersion = cluster.getCluster().getCdhVersion();
        // The expected map has six entries and leaves out the JDBC override arguments. Map
        // equality needs identical key sets, so any extra key from parseArguments fails the test.
        Map<String, String> expected = ImmutableMap.<String, String>builder().
                put(HueParams.DATABASE_HOST.getPropertyName(cdhVersion), host).
                put(HueParams.DATABASE_PORT.getPropertyName(cdhVersion), port).
                put(HueParams.DATABASE_TYPE.getPropertyName(cdhVersion), engine).
                put(HueParams.DATABASE_NAME.getPropertyName(cdhVersion), dbName).
                put(HueParams.DATABASE_USER.getPropertyName(cdhVersion), dbUser).
                put(HueParams.DATABASE_PASSWORD.getPropertyName(cdhVersion), dbPw).
                build();

        Map<String, String> parsed = cmd.parseArguments(host1, args);
        assertEquals(expected, parsed);
    }
}
