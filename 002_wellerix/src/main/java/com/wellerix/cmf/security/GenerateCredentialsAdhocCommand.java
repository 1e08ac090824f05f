/*
 * Variant of credential generation that runs with no target and can take extra principal names
 * from the command's stored arguments. getExtraPrincipals unpacks those arguments when the command
 * runs, and isAvailable always allows the command.
 */
package com.wellerix.cmf.security;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import org.apache.cxf.common.util.StringUtils;

/**
 * Command to generate Kerberos credentials.
 * 
 */
public class GenerateCredentialsAdhocCommand extends
    GenerateCredentialsCommand {

  public static final String COMMAND_NAME = "GenerateCredentialsAdhoc";

  /**
   * Constructor.
   * 
   * @param sdp The service data provider
   */
  public GenerateCredentialsAdhocCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  /**
   * Constructor.
   * 
   * @param sdp The service data provider
   * @param kerberosCredentialsReader The Kerberos credentials reader
   */
  @VisibleForTesting
  public GenerateCredentialsAdhocCommand(ServiceDataProvider sdp,
      KerberosCredentialsReader kerberosCredentialsReader) {
    super(sdp, kerberosCredentialsReader);
  }

  @Override
  protected List<String> getExtraPrincipals(DbCommand command) {
    // Result stays null when the stored arguments are empty or cannot be unpacked; otherwise it is
    // the argument list itself.
    List<String> extraPrincipals = null;

    if (!StringUtils.isEmpty(command.getArguments())) {
      // unpack command arguments
      CmdArgs args = CommandUtils.getCmdArguments(command);
      if (args != null) {
        extraPrincipals = args.getArgs();
        // An empty list is reported as null, so "no extra principals" always comes back as null
        // rather than as an empty list.
        if (extraPrincipals.size() == 0) {
          return null;
        }
      }
    }

    return extraPrincipals;
  }

  @Override
  public synchronized boolean isAvailable(DbNull target) {
    // Available whatever the target and the cluster state are.
    return true;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }
}
