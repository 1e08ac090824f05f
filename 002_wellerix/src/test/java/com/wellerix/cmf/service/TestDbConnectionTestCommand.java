/*
 * Tests the database connection test command through a HiveDbConnectionTestCommand built with a
 * null first argument and a mocked data provider. Each argument list has eight entries: role host,
 * database type, database host, database name, user, password, JDBC URL override and the override
 * flag. Three paths are exercised. `parseArguments` followed by `generateDbPropertiesFile` must
 * yield a zip holding one db.properties file. `setInternalState` stores a State on the DbCommand
 * that reads back as JSON. `processExited` turns a process exit code into the command's result
 * message.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.config.ConfigGeneratorTestHelpers;
import com.wellerix.enterprise.dbutil.TestDbCommandExecutor;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class TestDbConnectionTestCommand {

    private static final String LINE_SEPARATOR = System.lineSeparator();

    /**
     * The command is shared by the methods of one test instance. JUnit 4 creates a new instance
     * for every test method.
     */
    private AbstractDbConnectionTestCommand cmd =
            new HiveDbConnectionTestCommand(null, Mockito.mock(ServiceDataProvider.class));

    @Test
    public void testDatabasePropertiesFile() throws IOException {
        List<String> args =
                Lists.newArrayList("rolehost", "mysql", "localhost", "cmfdb", "cmfuser", "cmfpassword", "", "false");
        // Only entries 1 to 5 (type, host, database name, user, password) fill the template; role
        // host, the empty URL and "false" are not used.
        String expected =
                String.format(TestDbCommandExecutor.DB_PROPERTIES_TXT, args.get(1), args.get(2), args.get(3),
                        args.get(4), args.get(5));
        checkPropertiesFile(args, expected);
    }

    @Test
    public void testDatabasePropertiesFileWithJdbcUrl() throws IOException {
        List<String> args = ImmutableList.of(
                "rolehost", "mysql", "", "", "cmfuser", "cmfpassword", "jdbc:mysql://cmfcustomhost:3306/cmfdb", "true");
        // With the override on, host and database name are empty, and the template takes type,
        // user, password and the JDBC URL.
        String expected = String.format(TestDbCommandExecutor.DB_PROPERTIES_TXT_JDBC_URL, args.get(1), args.get(4),
                args.get(5), args.get(6));
        checkPropertiesFile(args, expected);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testInvalidProperties() throws IOException {
        // The list has seven entries where the other tests pass eight. The test passes on an
        // IllegalArgumentException thrown anywhere in the method body.
        List<String> args =
                ImmutableList.of("incorrect", "number", "of", "args", "in", "this", "list");
        String expected =
                String.format(TestDbCommandExecutor.DB_PROPERTIES_TXT, args.toArray());
        checkPropertiesFile(args, expected);
    }

    @Test
    public void testSetInternalState() {

        // `State.toString` is expected to render these four labelled lines, each ending with the
        // platform line separator.
        String stateFormat =
                "RoleHost: %s" + LINE_SEPARATOR +
                        "DbHost: %s" + LINE_SEPARATOR +
                        "JdbcUrlOverride: %s" + LINE_SEPARATOR +
                        "UseOverride: %s" + LINE_SEPARATOR;

        // When useJDBCOverride is false
        List<String> args =
                ImmutableList.of("rolehost", "mysql", "localhost", "cmfdb", "cmfuser", "cmfpassword", "", "false");
        // Without the override, JdbcUrlOverride renders as the empty string and UseOverride as
        // "false".
        String expected = String.format(stateFormat, args.get(0), args.get(2), "", "false");
        setAndCheckInternalState(args, expected);

        // When useJDBCOverride is true
        args = ImmutableList.of(
                "rolehost", "mysql", "", "", "cmfuser", "cmfpassword", "jdbc:mysql://cmfcustomhost:3306/cmfdb", "true");
        // DbHost comes from entry 2, which is empty in the override case.
        expected = String.format(stateFormat, args.get(0), args.get(2), args.get(6), "true");
        setAndCheckInternalState(args, expected);
    }

    @Test
    public void testProcessExitedMessage() {

        // When useJDBCOverride is false
        List<String> args =
                ImmutableList.of("rolehost", "mysql", "localhost", "cmfdb", "cmfuser", "cmfpassword", "", "false");
        // Exit code 0 gives the success message, and exit code 4 gives failure3 filled with the
        // database host and the role host.
        checkExitMessage(args, 0,
                I18n.t("message.command.service.dbConnectionTest.success"));
        checkExitMessage(args, 4,
                I18n.t("error.command.service.dbConnectionTest.failure3", args.get(2), args.get(0)));

        // When useJDBCOverride is true
        args = ImmutableList.of(
                "rolehost", "mysql", "", "", "cmfuser", "cmfpassword", "jdbc:mysql://cmfcustomhost:3306/cmfdb", "true");
        // With the override on, exit code 4 gives the JDBC-override failure message, which has no
        // parameters.
        checkExitMessage(args, 4,
                I18n.t("error.command.service.dbConnectionTest.failureJdbcOverride"));
    }

    private void checkExitMessage(List<String> args, int exitCode, String expectedMessage) {
        ProcessStatus ps = new ProcessStatus();
        DbCommand dbCmd = CommandUtils.createCommand("dbcommandname");
        ps.setExitCode(exitCode);
        // `processExited` receives the arguments only through `setInternalState`, so that call has
        // to come first.
        cmd.setInternalState(dbCmd, args);
        cmd.processExited(dbCmd, null, ps);
        Assert.assertEquals(expectedMessage, dbCmd.getResultMessage());
    }

    private void setAndCheckInternalState(List<String> args, String expected) {
        // The anonymous subclass keeps the generic State type, so Jackson can deserialize the
        // stored JSON into it.
        TypeReference<AbstractDbConnectionTestCommand.State> reference =
                new TypeReference<AbstractDbConnectionTestCommand.State>() {
        };

        DbCommand dbCmd = CommandUtils.createCommand("dbcommandname");
        cmd.setInternalState(dbCmd, args);
        AbstractDbConnectionTestCommand.State state =
                dbCmd.getInternalStateFromJson(reference);
        Assert.assertEquals(expected, state.toString());
    }

    private void checkPropertiesFile(List<String> args, String expected) throws IOException {
        Map<String, String> props = cmd.parseArguments(null, args);
        byte[] configData = cmd.generateDbPropertiesFile(props);
        // The generated bytes are read back as a zip archive.
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(configData));
        try {
            ZipEntry entry = zis.getNextEntry();
            Assert.assertEquals(entry.getName(), "db.properties");
            BufferedReader reader = new BufferedReader(new InputStreamReader(zis));
            List<String> lines = Lists.newLinkedList();
            String line = null;
            // `readLine` strips line terminators, so the lines are rejoined with the platform
            // separator to match the expected text.
            do {
                line = reader.readLine();
                if (line != null) {
                    lines.add(line);
                }
            } while (line != null);
            String dbPropertiesContent = Joiner.on(LINE_SEPARATOR).join(lines);
            // The empty set means no property keys are excluded from the comparison.
            ConfigGeneratorTestHelpers.assertPropConfigFilesEqual(expected, dbPropertiesContent,
                    ImmutableSet.<String>of());
            zis.closeEntry();
            // After the first entry is closed, no second entry may follow, so the archive holds
            // exactly one file.
            Assert.assertNull(zis.getNextEntry());
        } finally {
            // The stream is closed in `finally`, so it is released even when an assertion fails.
            zis.close();
        }
    }
}
