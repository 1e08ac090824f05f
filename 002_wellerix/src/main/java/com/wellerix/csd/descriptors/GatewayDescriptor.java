package com.wellerix.csd.descriptors;

/**
 * The gateway role of a service, which deploys its client configuration.
 */
public interface GatewayDescriptor extends AbstractRoleDescriptor {

  /** Runs a script when the client configuration is deployed; null when there is none. */
  RunnerDescriptor getScriptRunner();

  AlternativesDescriptor getAlternatives();

  GatewayLoggingDescriptor getLogging();

  SslClientDescriptor getSslClient();
}
