package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractDbConnectionTestCommand;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.enterprise.ORMProperties;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.NonHtmlView;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.View;

/**
 * Operation on database handling.
 */
@Controller
@RequestMapping("dbTestConn/*")
@PreAuthorize("hasRole('ROLE_ADMIN')")
public class DbTestConnController extends WebController {

  private static final Logger LOG = LoggerFactory.getLogger(DbTestConnController.class);

  /**
   * Performs the database connection tests.
   * If the database information is for an embedded database, and the db user doesn't exist,
   * then the connection test is not done (ie, the connection test is assumed to have passed).
   *
   * @return all the result of the DB conn tests, in JSON format
   */
  @RequestMapping(value="testConnection", method = RequestMethod.POST)
  public View databasesTestConnection(WebRequest request)
    throws IOException {

    // Each request parameter set maps to one locator; results follow the map's iteration order.
    Map<ConfigLocator, DbTestConnInfo> roleType2DbTestConnInfo =
        DbTestConnUtil.getConfigLocator2DbTestConnInfoFromRequestParams(request.getParameterMap());

    List<DbTestConnResult> results = Lists.newArrayList();
    CmfEntityManager cmfEM = createCmfEntityManager();

    DbTestConnResultCollection output = new DbTestConnResultCollection();
    try {
      cmfEM.begin();

      // Get list of existing embedded db users
      ORMProperties embeddedDbAdminProps = serviceProvider.getEmbeddedDbAdminProperties();

      // A null set means no embedded admin properties; isDbCreationNecessary then only avoids a
      // null dereference if no embedded db properties exist either.
      Set<String> embeddedUsers = (null == embeddedDbAdminProps) ?
          null : DbUtil.fetchEmbeddedDbUsers(embeddedDbAdminProps);
      ORMProperties exampleEmbeddedDbProperties =
          Iterables.getFirst(serviceProvider.getMgmtEmbeddedDbProperties().values(), null);

      for (Map.Entry<ConfigLocator, DbTestConnInfo> entry : roleType2DbTestConnInfo.entrySet()) {
        ConfigLocator locator = entry.getKey();
        DbTestConnInfo dbInfo = entry.getValue();

        DbTestConnResult result = null;
        // Skipped tests count as success so the client stops polling them.
        if (isDbCreationNecessary(dbInfo, embeddedUsers,  exampleEmbeddedDbProperties)) {
          result = populateSkippedTestConnResult(locator);
        } else {
          try {
            DbCommand dbCmd = executeDBConnTest(cmfEM, dbInfo);
            result = populateTestConnResult(locator, dbCmd);
          } catch (RuntimeException ex) {
            result = populateTestConnResult(locator, ex);
          }
        }
        results.add(result);
      }

      cmfEM.commit();
    } catch (RuntimeException ex) {
      LOG.error("Unable to test database connection.", ex);

      // On an outer failure every result collected so far gets the error message and success stays
      // unset.
      for (DbTestConnResult result : results) {
        result.setMessage(ex.getMessage());
      }
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }

    output.setData(results);
    return new NonHtmlView("text/json", output.writeValue());
  }

  private DbCommand executeDBConnTest(CmfEntityManager cmfEM, DbTestConnInfo dbInfo) {
    ConfigLocator locator = dbInfo.getConfigLocator();
    HostHandler hostHandler = getServiceHandlerRegistry().getHostHandler();
    AbstractDbConnectionTestCommand cmd =
        (AbstractDbConnectionTestCommand)hostHandler.getDbConnectionTestCommandLookup().
            get(locator);
    if (cmd == null) {
      // We should only construct these commands for which the command type exists
      throw new IllegalArgumentException("Invalid type: " + locator.getQualifiedType());
    }

    DbHost host = cmfEM.findHostByHostName(dbInfo.getRoleHostName());

    List<String> args = ImmutableList.of(dbInfo.getRoleHostName(), dbInfo.getDbType().getDbPropertiesValue(),
        dbInfo.getDbHostName(),dbInfo.getDbName(), dbInfo.getDbUsername(), dbInfo.getDbPassword());
    DbCommand dbCmd =
        cmd.execute(host, BasicCmdArgs.of(args), null);

    return dbCmd;
  }

  private DbTestConnResult populateSkippedTestConnResult(ConfigLocator locator) {
    DbTestConnResult tcResult = new DbTestConnResult();
    tcResult.setMessage(I18n.t("message.command.service.dbConnectionTest.skipped"));
    tcResult.setQualifiedType(locator.getQualifiedType());
    tcResult.setSuccess(true);
    return tcResult;
  }

  private DbTestConnResult populateTestConnResult(ConfigLocator locator, DbCommand dbCmd) {
    DbTestConnResult tcResult = new DbTestConnResult();
    tcResult.setCommandId(dbCmd.getId());
    tcResult.setMessage(dbCmd.getResultMessage());
    tcResult.setQualifiedType(locator.getQualifiedType());
    return tcResult;
  }

  private DbTestConnResult populateTestConnResult(ConfigLocator locator, Exception ex) {
    DbTestConnResult tcResult = new DbTestConnResult();
    // toString keeps the exception class in the message, unlike the outer handler's getMessage.
    tcResult.setMessage(ex.toString());
    tcResult.setQualifiedType(locator.getQualifiedType());
    tcResult.setSuccess(false);
    return tcResult;
  }

  /**
   * Checks the result of the database connection test.
   */
  @RequestMapping(value="checkConnectionResult",  method = RequestMethod.POST)
  public View databasesCheckConnectionResult(@RequestParam(value = "data", required = true) String data, WebRequest request)
    throws IOException {
    DbTestConnResultCollection output = DbTestConnResultCollection.readValue(data);

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Read-only polling: nothing written here needs persisting, so no commit follows.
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

    return new NonHtmlView("text/json", output.writeValue());
  }

  private void checkTestConnResult(CmfEntityManager cmfEM, DbTestConnResult dbTestConnResult) {
    // Only look at test conn results where the flag hasn't been set
    if (null != dbTestConnResult.getSuccess()) {
      return;
    }

    Long commandId = dbTestConnResult.getCommandId();

    DbCommand command = cmfEM.findCommand(commandId);

    if (command == null) {
      dbTestConnResult.setMessage("Could not find command with id " + commandId);
      dbTestConnResult.setSuccess(Boolean.FALSE);
    } else if (!command.isActive()) {
      dbTestConnResult.setSuccess(command.isSuccess());
      dbTestConnResult.setMessage(command.getResultMessage());
    }
    // else the command is still active, so no-op
  }

  // If the db is going to be an embedded db whose user doesn't exist yet, then we should skip the db conn test
  private static boolean isDbCreationNecessary(DbTestConnInfo dbInfo,
      Set<String> embeddedUsers, ORMProperties exampleEmbeddedDbAccount) {
    // Note: If there are no embedded dbs present, then exampleEmbeddedDbAccount is null, and
    // so return false
    if (null == exampleEmbeddedDbAccount) {
      return false;
    }

    // Has the db host changed from what is expected?
    if (!dbInfo.getDbHostName().equals(exampleEmbeddedDbAccount.getHost())) {
      // A different host or type than the embedded db means a real external database, which is
      // tested normally.
      return false;
    }

    // Has the db type changed from what is expected?
    if (!dbInfo.getDbType().equals(exampleEmbeddedDbAccount.getType())) {
      return false;
    }

    // Creating the db is only necessary if the db user doesn't exist yet
    return !embeddedUsers.contains(dbInfo.getDbUsername());
  }
}
