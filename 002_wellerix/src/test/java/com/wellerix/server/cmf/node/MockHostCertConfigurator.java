/*
 * Passes every constructor argument to HostCertConfigurator unchanged and overrides configure() to
 * do nothing.
 */
package com.wellerix.server.cmf.node;

import net.schmizz.sshj.xfer.LocalSourceFile;

public class MockHostCertConfigurator extends HostCertConfigurator {
  public MockHostCertConfigurator(String hostname, int port, String user, String password,
      String privateKey, String publicKey, LocalSourceFile certTar) {
    super(hostname, port, user, password, privateKey, publicKey, certTar);
  }

  @Override
    public void configure() {
  }
}
