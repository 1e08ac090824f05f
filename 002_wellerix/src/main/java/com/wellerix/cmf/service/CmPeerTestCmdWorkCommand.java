/*
 * Builds the work tree for the CMPeerTest command from two arguments, a peer name and a peer type.
 * constructWork validates them, looks up the peer, and wraps a CmPeerTestCmdWork in an
 * AsyncCmdWork. When the Kerberos connectivity feature is on, it follows that step with a
 * CmPeerKerberosCheckCmdWork. The check runs only if the test step stored "true" in the bag under
 * CmPeerTestCmdWork.CMD_CONDITIONAL_OUTPUT, so the test has to run first.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.AsyncCmdWork;
import com.wellerix.cmf.command.flow.work.ConditionalCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command to test connection to a peer. Constructs workflow with sub-steps.
 */
public class CmPeerTestCmdWorkCommand
  extends AbstractGlobalCmdWorkCommand<BasicCmdArgs> {
  private static final Logger LOG =
      LoggerFactory.getLogger(CmPeerTestCmdWorkCommand.class);

  /**
   * I18n keys.
   */
  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    /**
     * Keys under message.command.cmPeerTest.; INVALID_TYPE takes the type string and the peer
     * name, and NOT_FOUND takes the peer name.
     */
    DISPLAY_NAME("name", 0), INVALID_ARGS("invalidArgs", 0),
    INVALID_TYPE("invalidType", 2), NOT_FOUND("notFound", 1),
    SKIP_KERB_CHECK("skipKerberosCheck", 0), SKIP_KERB_REPAIR("skipKerberosRepair", 0);

    private final String key;
    private final int argc;
    private I18nKeys(String key, int argc) {
      this.key = "message.command.cmPeerTest." + key;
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

  public static final String COMMAND_NAME = "CMPeerTest";

  public CmPeerTestCmdWorkCommand(ServiceDataProvider sdp) {
    super(sdp);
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
  public boolean isAvailable(DbNull target) {
    return true;
  }

  @Override
  public CmdWork constructWork(DbNull target, BasicCmdArgs args)
      throws CmdNoopException {
    // Exactly two arguments are required. A wrong count fails with Guava's IllegalStateException
    // rather than CmdWorkCreationException.
    Preconditions.checkState(args.getArgs() != null && args.getArgs().size() == 2,
        I18n.t(I18nKeys.INVALID_ARGS));
    String peerName = args.getArgs().get(0);
    String peerTypeStr = args.getArgs().get(1);
    CmPeerType peerType;
    try {
      // Enum valueOf is case-sensitive. Any failure, including the NullPointerException from a
      // null string, is reported as INVALID_TYPE.
      peerType = CmPeerType.valueOf(peerTypeStr);
    } catch (Exception ex) {
      throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.INVALID_TYPE,
          peerTypeStr, peerName));
    }

    // Look for the peer.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // The peer is matched on both name and type, so the same name stored under a different type
    // counts as not found.
    DbCmPeer peer = em.findCmPeerByNameAndType(peerName, peerType);
    if (peer == null) {
      throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.NOT_FOUND,
          peerName));
    }

    CmPeerTestCmdWork testCmdWork = new CmPeerTestCmdWork(peer);
    AsyncCmdWork asyncTestCmdWork  = AsyncCmdWork.of(CmdStep.of(testCmdWork),
        MessageWithArgs.of(I18nKeys.DISPLAY_NAME));

    //Kerberos Test Conditional Workers
    FeatureManager fm = sdp.getFeatureManager();
    // With the feature off, the command consists of the connectivity test alone.
    if (!fm.hasFeature(ProductState.Feature.TEST_KERBEROS_CONNECTIVITY)) {
      LOG.warn("Test Kerberos Connectivity feature is disabled");
      return asyncTestCmdWork;
    }
    CmPeerKerberosCheckCmdWork kerberosCheckCmdWork = new CmPeerKerberosCheckCmdWork(peer);
    // ConditionalCmdWork compares the bag value with the string "true". Any other value, such as
    // "false" for a peer whose API version is below the feature minimum, skips the check under the
    // SKIP_KERB_CHECK key.
    CmdWork conditionalKerbWork = ConditionalCmdWork.onBag(kerberosCheckCmdWork, CmPeerTestCmdWork.CMD_CONDITIONAL_OUTPUT,
        Boolean.TRUE.toString(), I18nKeys.SKIP_KERB_CHECK.getKey());

    // The Kerberos step must come after the test step, because it reads the bag value that the
    // test step writes.
    SeqCmdWork cmd = SeqCmdWork.of(asyncTestCmdWork, conditionalKerbWork);

    return cmd;
  }

  @Override
  protected String getMsgKeyInfix() {
    // Matches the cmPeerTest segment used in the message keys above.
    return "cmPeerTest";
  }

  @Override
  protected boolean useCustomFailureMsg() {
    return false;
  }
}
