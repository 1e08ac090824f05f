/*
 * Hands out HostCertConfigurator instances through a static method that delegates to a replaceable
 * singleton. Tests can install a subclass that overrides create, and every later newConfigurator
 * call then goes through it.
 */
package com.wellerix.server.cmf.node;

import com.google.common.annotations.VisibleForTesting;

import net.schmizz.sshj.xfer.LocalSourceFile;

/**
 * Service wrapper to allow injection and mocking of HostCertConfigurators by tests.
 */
public class HostCertConfiguratorService {
  /**
   * Not final, so setSingleton can swap it at any time.
   */
  private static HostCertConfiguratorService singleton = new HostCertConfiguratorService();

  public static HostCertConfigurator newConfigurator(String hostname,
                                                     int port,
                                                     String user,
                                                     String password,
                                                     String privateKey,
                                                     String publicKey,
                                                     LocalSourceFile certTar) {
    // Arguments are passed through unchanged and in the same order.
    return singleton.create(hostname, port, user, password, privateKey, publicKey, certTar);
  }

  @VisibleForTesting
  public static void setSingleton(HostCertConfiguratorService service) {
    singleton = service;
  }

  /**
   * This is the override point for substitutes. By default it builds a new HostCertConfigurator on
   * every call.
   */
  protected HostCertConfigurator create(String hostname,
                                        int port,
                                        String user,
                                        String password,
                                        String privateKey,
                                        String publicKey,
                                        LocalSourceFile certTar) {
    return new HostCertConfigurator(hostname, port, user, password, privateKey, publicKey, certTar);
  }

}
