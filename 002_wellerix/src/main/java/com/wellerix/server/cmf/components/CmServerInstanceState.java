/*
 * Exposes a server instance's host name and UUID identifier.
 */
package com.wellerix.server.cmf.components;

import java.util.UUID;

public interface CmServerInstanceState {
  String getHostName();
  UUID getCmServerId();
}
