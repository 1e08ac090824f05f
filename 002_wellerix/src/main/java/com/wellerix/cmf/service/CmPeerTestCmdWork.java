/*
 * Runs the connectivity test against one stored CM peer. It opens an ApiClient with the peer's URL
 * and credentials, checks an echo round trip, then reads the peer's license. For a peer that
 * passes both checks, it records in the command bag whether the peer's API version supports the
 * Kerberos configuration test. testConnection, doLicenseCheck, fail and success each set the
 * shared resultMessage field, so doWork returns the message from the last check that ran.
 */
package com.wellerix.cmf.service;

import com.wellerix.api.ApiClient;
import com.wellerix.api.ApiFeature;
import com.wellerix.api.model.ApiEcho;
import com.wellerix.api.model.ApiLicense;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.ExceptionUtil;
import com.google.common.annotations.VisibleForTesting;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker to test connectivity to a peer. It tries to log into peer, do an
 * echo and check the peer's license.
 */
public class CmPeerTestCmdWork extends AbstractCmdWork {
  /**
   * I18n keys.
   */
  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    SUCCESS("success", 0), NOLICENSE("replication.noLicense", 0),
    OTHER("other", 0),
    INVALID_URL("invalidPeer", 1);

    private static final String TEST_RESULT_MESSAGE_PREFIX =
        "message.command.cmPeerTest.result.";

    private final String key;
    private final int argc;

    I18nKeys(String key, int argc) {
      this.key = TEST_RESULT_MESSAGE_PREFIX + key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  private static Logger LOG = LoggerFactory.getLogger(CmPeerTestCmdWork.class);
  // The message to try with the echo.
  public static final String ECHO_WORDS = "Echooooo!";
  /**
   * Bag key read by CmPeerTestCmdWorkCommand to decide whether to run the Kerberos check; the
   * value stored is the string "true" or "false".
   */
  public static final String CMD_CONDITIONAL_OUTPUT = "ApiVersion";
  // The peer we want to establish a connection to.
  private DbCmPeer peer;
  // Stored message for result.
  private MessageWithArgs resultMessage;

  public CmPeerTestCmdWork() {
  }

  /**
   * Used by the command.
   */
  public CmPeerTestCmdWork(DbCmPeer peer) {
    this.peer = peer;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    ApiClient client = null;
    WorkOutputType result = null;

    try {
      client = ApiClient.forBdr(peer.getUrl(), peer.getUsername(),
          peer.getPassword(), AppContext.getBeanByClass(SslHelper.class));
      // Connection.
      result = testConnection(client);
      if (WorkOutputType.SUCCESS.equals(result)) {
        // License.
        result = doLicenseCheck(client);
      }
      if (WorkOutputType.SUCCESS.equals(result)) {
        // Record in the bag whether the peer's API version supports the Kerberos configuration test.
        Integer version = Integer.valueOf(client.getCurrentVersion().substring(1));
        // substring(1) drops the first character of the version string, so a value like "v19"
        // yields 19, which is then compared with the feature's minimum version.
        ctx.putIntoBag(CMD_CONDITIONAL_OUTPUT, Boolean.toString(
            version >= ApiFeature.KERBEROS_CONFIGURATION_TEST.getMinVersion()));
      }
    } catch (IllegalArgumentException iae) {
      // This also catches a NumberFormatException from the version parse, since that class extends
      // IllegalArgumentException. Either way the result is FAILURE with the invalid-peer message
      // naming the peer.
      return WorkOutputs.of(WorkOutputType.FAILURE,
          MessageWithArgs.of(I18nKeys.INVALID_URL, peer.getName()));
    } finally {
      if (client != null) {
        client.close();
      }
    }
    return WorkOutputs.of(result, resultMessage);
  }

  /**
   * Tests the connection to the peer by doing an echo.
   */
  private WorkOutputType testConnection(ApiClient client) {
    try {
      ApiEcho res = client.getRootV1().getToolsResource().echo(
          ECHO_WORDS);
      if (res == null || !ECHO_WORDS.equals(res.getMessage())) {
        LOG.info("Testing peer connection {}. Unexpected reply from remote "
            + "server: {}", peer.getName(), res == null ? null : res.getMessage());
        return fail(I18nKeys.OTHER);
      }
    } catch (RuntimeException e) {
      LOG.error(e.getMessage(), e);
      resultMessage = ExceptionUtil.handleClientConnectionException(e,
          peer.getUrl());
      return WorkOutputType.FAILURE;
    }
    return success(I18nKeys.SUCCESS);
  }

  /**
   * Check the license availability at the peer.
   */
  private WorkOutputType doLicenseCheck(ApiClient client) {
    ApiLicense lic = null;
    try {
      lic = client.getRootV1().getClouderaManagerResource().readLicense();
    } catch (WebApplicationException wae) {
      int statusCode = wae.getResponse().getStatus();
      // fromStatusCode returns null for codes that have no Status constant, and those codes fall
      // through to the else branch.
      Response.Status status = Response.Status.fromStatusCode(statusCode);
      if (status == Response.Status.NOT_FOUND) {
        // No license found. This is cloudera express.
        LOG.warn("The peer is running Cloudera Express. Replication is not "
            + "supported.");
      } else {
        // Some other exception. Log this.
        LOG.warn("Failed to fetch license with status code {}.", statusCode);
      }
    }
    if (lic == null) {
      return fail(I18nKeys.NOLICENSE);
    }
    return success(I18nKeys.SUCCESS);
  }

  /**
   * Generate a non-successful output.
   */
  private WorkOutputType fail(I18nKey key, String... args) {
    // These two helpers set resultMessage as a side effect; doWork later returns that message
    // together with the output type.
    resultMessage = MessageWithArgs.of(key, args);
    return WorkOutputType.FAILURE;
  }

  /**
   * Generate a successful output.
   */
  private WorkOutputType success(I18nKey key, String... args) {
    resultMessage = MessageWithArgs.of(key, args);
    return WorkOutputType.SUCCESS;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.cmPeerTest.cmdWork.name", peer.getName());
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }
}
