/*
 * Tests database connectivity in two steps over two POST endpoints that both answer with JSON.
 * testConnection turns the request parameters into one connection description per config locator.
 * Inside one transaction it either marks each database as skipped or launches a host command that
 * tests it, and returns the command ids. checkConnectionResult takes that same JSON back and reads
 * each pending command in a read-only transaction. It fills in success and message once the
 * command is no longer active, and its output has the same shape, so it can be posted again until
 * every entry has a success value.
 */
package com.wellerix.server.web.cmf.dbsetup;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractDbConnectionTestCommand;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.enterprise.ORMProperties;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.cmf.components.EmbeddedDbManager;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.NonHtmlTextView;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.View;

/**
 * Controller for testing database connectivity.
 */
@Controller
@RequestMapping("dbTestConn/*")
public class DbTestConnController extends WebController {

  private static final Logger LOG =
    LoggerFactory.getLogger(DbTestConnController.class);

  /**
   * Supplies the embedded server's admin properties and per-database properties, which decide
   * whether a database is skipped rather than tested.
   */
  @Autowired
  protected EmbeddedDbManager embeddedDb;

  /**
   * Verifies that the current user may run the test command against the target host; a refusal
   * surfaces as a RuntimeException in the caller.
   */
  @Autowired
  private CurrentUserManager currentUserMgr;

  /**
   * Test the database connections, returning the ids for launched commands as
   * the result with a status of OK.
   *
   * @param request the web request, which includes the database
   * connection information.
   * @return Returns a view with the results.
   */
  @RequestMapping(value = "testConnection", method = RequestMethod.POST)
  public View
      databasesTestConnection(WebRequest request) throws IOException {

    // Each map entry produces exactly one result below, so the response has one entry per locator
    // found in the request.
    Map<ConfigLocator, DbTestConnInfo> roleType2DbTestConnInfo =
        DbTestConnUtil
            .getConfigLocator2DbTestConnInfoFromRequestParams(request.getParameterMap());
    List<DbTestConnResult> results = Lists.newArrayList();
    CmfEntityManager cmfEM = createCmfEntityManager();
    DbTestConnResultCollection output = new DbTestConnResultCollection();
    try {
      // Run the connection tests within a transaction.
      cmfEM.begin();
      // Users that already exist on the embedded server; null when no admin properties are
      // available.
      ORMProperties embeddedDbAdminProps = embeddedDb.getDbAdminProperties();
      Set<String> embeddedUsers = null == embeddedDbAdminProps ? null :
          DbUtil.fetchEmbeddedDbUsers(embeddedDbAdminProps);
      // The first embedded database's properties stand in for the embedded server's host and type;
      // null when there are none, in which case every database is tested.
      ORMProperties exampleEmbeddedDbProperties =
          Iterables.getFirst(embeddedDb.getDbProperties().values(), null);
      for (Map.Entry<ConfigLocator, DbTestConnInfo> entry : roleType2DbTestConnInfo
          .entrySet()) {
        ConfigLocator locator = entry.getKey();
        DbTestConnInfo dbInfo = entry.getValue();
        DbTestConnResult result = null;
        if (isDbCreationNecessary(dbInfo, embeddedUsers,
            exampleEmbeddedDbProperties)) {
          // A skipped entry has no command id and success true, so checkConnectionResult never
          // looks it up.
          result = populateSkippedTestConnResult(locator);
        } else {
          try {
            DbCommand dbCmd = executeDBConnTest(cmfEM, dbInfo);
            // No success value is set here; the null marks the entry as pending for
            // checkConnectionResult.
            result = populateTestConnResult(locator, dbCmd);
          } catch (RuntimeException ex) { // Catch exceptions for individual DBs.
            result = populateTestConnResult(locator, ex);
          }
        }
        results.add(result);
      }
      cmfEM.commit();
    } catch (RuntimeException ex) {
      // Only results gathered before the failure are in the list; each gets the exception's
      // message, and entries not yet reached are simply missing from the response.
      LOG.error("Unable to test database connection.", ex);
      for (DbTestConnResult result : results) {
        result.setMessage(ex.getMessage());
      }
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
    output.setData(results);
    return new NonHtmlTextView("text/json", output.writeValue());
  }

  /**
   * Resolves the test command for the locator and rejects unknown locators with
   * IllegalArgumentException. It then checks authorization against the role host's scope and runs
   * the command there. ImmutableList.of throws NullPointerException for any null field, such as an
   * unset JDBC override, and the caller's catch turns that into a failed result.
   */
  private DbCommand executeDBConnTest(CmfEntityManager cmfEM,
      DbTestConnInfo dbInfo) {

    ConfigLocator locator = dbInfo.getConfigLocator();

    HostHandler hostHandler = getServiceHandlerRegistry().getHostHandler();
    AbstractDbConnectionTestCommand cmd =
        hostHandler.getDbConnectionTestCommandLookup().get(locator);
    if (cmd == null) {
      throw new IllegalArgumentException("Invalid type: " +
          locator.getQualifiedType());
    }

    // The command runs on the role host, not on the database host; the database host travels only
    // as an argument.
    DbHost host = cmfEM.findHostByHostName(dbInfo.getRoleHostName());
    currentUserMgr.check(Authorizer.HOST_TO_AUTHSCOPE.apply(host), cmd);

    // Arguments are positional: role host, type value, database host, name, user, password,
    // override URL, and the override flag as "true" or "false".
    List<String> args =
        ImmutableList.of(dbInfo.getRoleHostName(), dbInfo
            .getDbType().getDbPropertiesValue(), dbInfo.getDbHostName(), dbInfo
            .getDbName(), dbInfo.getDbUsername(), dbInfo.getDbPassword(), dbInfo
            .getDbJdbcUrlOverride(), Boolean
            .toString(dbInfo.getDbUseOverride()));

    DbCommand dbCmd = serviceProvider.getServiceHandlerRegistry()
        .executeHostCommand(
            getHostHandler(), host, cmd.getName(), BasicCmdArgs.of(args));
    return dbCmd;
  }

  /**
   * Reported as a success with a localized message because the database cannot exist yet and so is
   * not tested.
   */
  private DbTestConnResult populateSkippedTestConnResult(ConfigLocator locator) {
    DbTestConnResult tcResult = new DbTestConnResult();
    tcResult.setMessage(I18n.t("message.command.service.dbConnectionTest.skipped"));
    tcResult.setQualifiedType(locator.getQualifiedType());
    tcResult.setSuccess(true);
    return tcResult;
  }

  private DbTestConnResult populateTestConnResult(ConfigLocator locator,
      DbCommand dbCmd) {
    DbTestConnResult tcResult = new DbTestConnResult();
    tcResult.setCommandId(dbCmd.getId());
    tcResult.setMessage(dbCmd.getResultMessage());
    tcResult.setQualifiedType(locator.getQualifiedType());
    return tcResult;
  }

  private DbTestConnResult populateTestConnResult(ConfigLocator locator,
      Exception ex) {
    DbTestConnResult tcResult = new DbTestConnResult();
    // No command was launched, so the result is final: success false, never polled.
    tcResult.setMessage(ex.toString());
    tcResult.setQualifiedType(locator.getQualifiedType());
    tcResult.setSuccess(false);
    return tcResult;
  }

  /**
   * Check the database connection results for commands previously launched by
   * databasesTestConnection.
   *
   * @param data serialized DbTestConnResult, as a JSON string.
   * @param request the web request.
   * @return Returns a view with the results.
   */
  @RequestMapping(value = "checkConnectionResult", method = RequestMethod.POST)
  public View
      databasesCheckConnectionResult(
          @RequestParam(value = "data", required = true) String data,
          WebRequest request) throws IOException {

    // A malformed string throws IOException here, before any entity manager is opened.
    DbTestConnResultCollection output =
        DbTestConnResultCollection.readValue(data);

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Nothing here writes, and close in the finally block ends the transaction without a commit.
      cmfEM.beginForRollbackAndReadonly();
      for (DbTestConnResult connInfo : output.getData()) {
        checkTestConnResult(cmfEM, connInfo);
      }
    } catch (RuntimeException ex) {
      LOG.error("Unable to fetch command result.", ex);
      for (DbTestConnResult result : output.getData()) {
        result.setMessage(ex.getMessage());
      }
    } finally {
      cmfEM.close();
    }
    return new NonHtmlTextView("text/json", output.writeValue());
  }

  private void
      checkTestConnResult(CmfEntityManager cmfEM,
          DbTestConnResult dbTestConnResult) {
    // Entries that were skipped, failed to launch or finished in an earlier poll are left
    // unchanged.
    if (null != dbTestConnResult.getSuccess()) { // already populated
      return;           // skip checking these again, no changes expected
    }
    Long commandId = dbTestConnResult.getCommandId();
    DbCommand command = cmfEM.findCommand(commandId);
    // A missing command is final: the result becomes a failure and is not polled again. A command
    // that is still active is left with success null so the client asks again.
    if (command == null) {
      dbTestConnResult.setMessage("Could not find command with id " +
          commandId);
      dbTestConnResult.setSuccess(Boolean.FALSE);
    } else if (!command.isActive()) {
      dbTestConnResult.setSuccess(command.isSuccess());
      dbTestConnResult.setMessage(command.getResultMessage());
    }
  }

  /**
   * Host and type are compared with exact, case-sensitive equals. For example, with embedded host
   * "h1", matching type and users {a}, a database on "h1" with user "b" returns true and is
   * skipped, while user "a" returns false and is tested.
   */
  private static boolean isDbCreationNecessary(DbTestConnInfo dbInfo,
      Set<String> embeddedUsers, ORMProperties exampleEmbeddedDbAccount) {
    if (null == exampleEmbeddedDbAccount) { // CM does not run embedded
      return false;           // we always try checking these DBs
    }

    // True only when the DB is on the embedded server (same host and type)
    // and the username is not yet one of the embedded users, i.e. the
    // database still has to be created.
    if (!dbInfo.getDbHostName().equals(exampleEmbeddedDbAccount.getHost())) {
      return false;
    }

    if (!dbInfo.getDbType().equals(exampleEmbeddedDbAccount.getType())) {
      return false;
    }

    return !embeddedUsers.contains(dbInfo.getDbUsername());
  }
}
