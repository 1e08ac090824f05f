/*
 * Holds the SSH connection arguments for the host-certificate command. The method of copies the
 * port, user name, password, passphrase and private key from the API argument object.
 */
package com.wellerix.cmf.command;

import com.wellerix.api.model.ApiGenerateHostCertsArguments;

public class GenerateHostCertsCommandArgs extends SshCmdArgs {
  public GenerateHostCertsCommandArgs() {
  }

  public GenerateHostCertsCommandArgs(SshCmdArgs sshCmdArgs) {
    super(sshCmdArgs);
  }

  /**
   * The fields are first copied into a plain SshCmdArgs, which is then passed to the copy
   * constructor.
   */
  public static GenerateHostCertsCommandArgs of(ApiGenerateHostCertsArguments args) {
    SshCmdArgs sshCmdArgs = new SshCmdArgs();
    sshCmdArgs.setSshPort(args.getSshPort());
    sshCmdArgs.setUserName(args.getUserName());
    sshCmdArgs.setPassword(args.getPassword());
    sshCmdArgs.setPassphrase(args.getPassphrase());
    sshCmdArgs.setPrivateKey(args.getPrivateKey());
    return new GenerateHostCertsCommandArgs(sshCmdArgs);
  }
}
