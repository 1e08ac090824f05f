package com.wellerix.server.cmf.clientprotocol;

import java.util.List;

/**
 * A command for the {@link ClientProtocol}: its name and its arguments.
 */
public class CommandRequest {
  public String name;
  public List<String> arguments;
}
