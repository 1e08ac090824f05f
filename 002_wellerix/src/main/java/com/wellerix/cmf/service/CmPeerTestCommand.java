/*
 * Runs a connection test from this instance against a stored peer without blocking the command.
 * execute() checks the two arguments (peer name and peer type), loads the peer, builds an API
 * client and persists a command. It then queues a ConnectionTest on one static single-thread
 * executor and keeps its future in a static map keyed by command id. update() is polled with that
 * command: it does nothing while the future runs, then removes the entry and finishes the command
 * with the result. abort() cancels the future. The test echoes a message to the peer, maps any
 * failure to a result, checks a license for replication peers, and closes the client.
 */
package com.wellerix.cmf.service;

import com.wellerix.api.ApiClient;
import com.wellerix.api.model.ApiEcho;
import com.wellerix.api.model.ApiLicense;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A purely in-memory command that tests a CM peer's access from another CM
 * instance.
 *
 * This is a non-blocking command that runs the tests using a background thread,
 * and the update() method checks whether the test is complete. To ensure that
 * there's only a single test happening at a time, there's a global single-
 * threaded executor used for running the tests.
 */
public class CmPeerTestCommand
  extends AbstractCommandHandler<DbNull,CmdArgs>
  implements GlobalCommandHandler<CmdArgs> {

  public static final String COMMAND_NAME = "CM Peer Test";

  @VisibleForTesting
  public static enum I18nKeys implements I18nKey {
    DISPLAY_NAME("name"),
    HELP("help"),
    INVALID_ARGS("invalidArgs"),
    /**
     * The second argument is the number of message arguments: INVALID_URL and NOT_FOUND get the
     * peer name, and INVALID_TYPE gets the type string then the peer name, as passed in execute().
     */
    INVALID_URL("invalidPeer", 1),
    INVALID_TYPE("invalidType", 2),
    NOT_FOUND("notFound", 1);

    private final String key;
    private final int argc;

    I18nKeys(String key) {
      this(key, 0);
    }

    I18nKeys(String key, int argc) {
      // Every key shares one prefix, so "invalidArgs" becomes
      // "message.command.cmPeerTest.invalidArgs".
      this.key = "message.command.cmPeerTest." + key;
      this.argc = argc;
    }

    public String getKey() {
      return key;
    }

    public int getNumArgs() {
      return argc;
    }
  }

  private static Logger LOG = LoggerFactory.getLogger(CmPeerTestCommand.class);

  // Single-threaded executor, so only one test runs at a time.
  private static final ExecutorService executor = Executors.newSingleThreadExecutor(
      // Daemon threads, so pending tests don't keep the server from shutting down.
      new ThreadFactoryBuilder()
        .setDaemon(true)
        .setNameFormat(CmPeerTestCommand.class.getName() + "-%d")
        .build());

  // Map used to store the current tests.
  private static final Map<Long,Future<TestResult>> tests =
      Maps.newConcurrentMap();

  public CmPeerTestCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getHelp() {
    return I18n.t(I18nKeys.HELP);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CM_PEER_TEST;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(I18nKeys.DISPLAY_NAME);
  }

  @Override
  public boolean isAvailable(DbNull target) {
    return true;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  /**
   * @param arg A CmdArg with two arguments: the peer name, and the type of the
   *    peer to test.
   */
  @Override
  public DbCommand execute(DbNull target, CmdArgs arg, DbCommand parent) {
    // Anything other than exactly two arguments fails at once, before any lookup and without
    // persisting a command.
    if (arg.getArgs().size() != 2) {
      return CommandUtils.createFailedCommand(getName(), I18n.t(I18nKeys.INVALID_ARGS));
    }

    String peerName = arg.getArgs().get(0);
    String peerTypeStr = arg.getArgs().get(1);
    CmPeerType peerType;
    try {
      // Enum.valueOf needs the exact constant name, so case matters; an unknown name or null
      // throws and is reported as INVALID_TYPE.
      peerType = CmPeerType.valueOf(peerTypeStr);
    } catch (Exception ex) {
      return CommandUtils.createFailedCommand(getName(),
          I18n.t(I18nKeys.INVALID_TYPE, peerTypeStr, peerName));
    }

    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // The peer is looked up by name and type together, so the same name with another type is
    // NOT_FOUND.
    DbCmPeer peer = em.findCmPeerByNameAndType(peerName, peerType);
    if (peer == null) {
      return CommandUtils.createFailedCommand(getName(),
          I18n.t(I18nKeys.NOT_FOUND, peerName));
    }

    ApiClient client;
    try {
      // Only IllegalArgumentException is mapped to INVALID_URL; any other exception from the
      // constructor propagates out of execute().
      client = new ApiClient(peer.getUrl(), peer.getUsername(),
            peer.getPassword(), AppContext.getBeanByClass(SslHelper.class));
    } catch (IllegalArgumentException iae) {
      // Parsing URL failed.
      return CommandUtils.createFailedCommand(getName(),
          I18n.t(I18nKeys.INVALID_URL, peerName));
    }

    DbCommand cmd = CommandUtils.createCommand(getName());
    cmd.setParent(parent);
    // The command is persisted before its id keys the future, and update() and abort() find the
    // test through that same id.
    em.persistCommand(cmd);
    ConnectionTest test = new ConnectionTest(client, peerType);
    // submit() returns immediately, and the new test waits behind any test already running on the
    // single thread.
    tests.put(cmd.getId(), executor.submit(test));
    return cmd;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
    // Polled repeatedly: while the future is not done the command is left unchanged.
    Future<TestResult> result = tests.get(command.getId());
    // The map lives only in memory, so an id with no entry is finished as CANCELLED with the
    // UNKNOWN key.
    if (result == null) {
      LOG.warn("update() called for unknown command: " + command);
      command.finish(CommandState.CANCELLED, false,
          TestResult.UNKNOWN.getKey());
      return;
    } else if (!result.isDone()) {
      return;
    }

    // The entry is removed before the result is read, so a finished test is reported once and a
    // later update() takes the unknown branch.
    tests.remove(command.getId());
    try {
      // The state is FINISHED for every outcome, and only SUCCESS sets the success flag; the
      // message is the translated key of the result.
      command.finish(CommandState.FINISHED, result.get() ==
          TestResult.SUCCESS, I18n.t(result.get().getKey()));
    } catch (InterruptedException ie) {
      // Shouldn't really happen, since we know isDone() returns true.
      LOG.warn("Unexpected InterruptedException.", ie);
    } catch (CancellationException ce) {
      // Ignore.
    } catch (ExecutionException ee) {
      LOG.warn("Unexpected ExecutionException.", ee.getCause());
    }
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    // cancel(true) interrupts the worker if the test is running, or keeps a queued test from
    // starting.
    Future<TestResult> result = tests.remove(command.getId());
    if (result != null) {
      result.cancel(true);
    }
    // A command that update() has already finished is not overwritten.
    if (command.isActive()) {
      command.finish(CommandState.CANCELLED, false, "Aborted command.");
    }
  }

  /** To be used by tests to cancel test execution. */
  @VisibleForTesting
  Future<TestResult> getMonitor(DbCommand cmd) {
    // Returns null once update() or abort() has removed the entry.
    return tests.get(cmd.getId());
  }

  @VisibleForTesting
  static enum TestResult implements I18nKey {
    SUCCESS("success"),
    CONNECTION_FAILURE("connectionFailure"),
    AUTH_FAILURE("authFailure"),
    TIMEOUT("timeout"),
    UNKNOWN("unknown"),
    NOLICENSE("replication.noLicense"),
    OTHER("other");

    private final String key;

    private TestResult(String keyName) {
      // The keys share a prefix, so NOLICENSE resolves to
      // "message.command.cmPeerTest.result.replication.noLicense".
      key = "message.command.cmPeerTest.result." + keyName;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  /**
   * Runs on the executor thread and turns each outcome of the remote calls into one TestResult,
   * never throwing for the handled client errors.
   */
  private static class ConnectionTest implements Callable<TestResult> {
    private final ApiClient client;
    private final CmPeerType peerType;

    ConnectionTest(ApiClient client, CmPeerType peerType) {
      this.client = client;
      this.peerType = peerType;
    }

    @Override
    public TestResult call() {
      try {
        try {
          // The peer must echo the command name back unchanged; a null reply or a different
          // message counts as OTHER.
          ApiEcho res = client.getRootV1().getToolsResource().
              echo(COMMAND_NAME);
          if (res == null || !COMMAND_NAME.equals(res.getMessage())) {
            LOG.info(String.format(
                "Unexpected reply from remote server: %s", res));
            return TestResult.OTHER;
          }
        } catch (ProcessingException ce) {
          // Walks the cause chain starting below the ProcessingException itself. For example, a
          // wrapped SocketTimeoutException gives TIMEOUT. The loop stops when getCause() returns
          // null, and instanceof on null is false.
          Throwable t = ce;
          do {
            t = t.getCause();
            if (t instanceof ConnectException) {
              return TestResult.CONNECTION_FAILURE;
            }
            if (t instanceof SocketTimeoutException) {
              return TestResult.TIMEOUT;
            }
          } while (t != null);
          LOG.info("Unexpected client exception.", ce);
          return TestResult.OTHER;
        } catch (WebApplicationException wae) {
          if (wae.getResponse() != null) {
            // HTTP 401 or 403 means the stored credentials were refused, so AUTH_FAILURE; every
            // other status gives OTHER.
            Response.Status s =
                Response.Status.fromStatusCode(wae.getResponse().getStatus());
            switch (s) {
              case UNAUTHORIZED:
              case FORBIDDEN:
                 return TestResult.AUTH_FAILURE;
              default:
                 LOG.info("Unexpected remote server exception.", wae);
                 return TestResult.OTHER;
            }
          }
          LOG.info("Unexpected remote server exception.", wae);
          return TestResult.OTHER;
        }

        // Only replication peers need a license check; other types succeed once the echo passes.
        if (peerType == CmPeerType.REPLICATION) {
          return doLicenseCheck();
        }
      } finally {
        // The license check runs inside the try, so the client is closed on every return path,
        // including that check.
        client.close();
      }
      return TestResult.SUCCESS;
    }

    private TestResult doLicenseCheck() {
      // Starts as SUCCESS and turns into NOLICENSE only when no license object was obtained.
      TestResult ret = TestResult.SUCCESS;
      ApiLicense lic = null;
      try {
        lic = client.getRootV1()
            .getClouderaManagerResource().readLicense();
      } catch (WebApplicationException wae) {
        // A 404 is logged as replication being unsupported and any other status is logged with its
        // code; in both cases lic stays null, so the result is NOLICENSE.
        int statusCode = wae.getResponse().getStatus();
        Response.Status status = Response.Status.fromStatusCode(statusCode);
        if (status == Response.Status.NOT_FOUND) {
          LOG.warn("The peer is running Cloudera Express. Replication is not supported.");
        } else {
          LOG.warn("Failed to fetch license with status code {}.", statusCode);
        }
      }
      // A call that succeeds but returns no body also gives NOLICENSE.
      if (lic == null) {
        ret = TestResult.NOLICENSE;
      }
      return ret;
    }
  }
}
