package com.wellerix.api.v1.impl;

import com.wellerix.api.model.ApiEcho;
import com.wellerix.api.v1.ToolsResource;

/**
 * Connectivity tools: echoes a message back, or fails with it.
 */
public class ToolsResourceImpl implements ToolsResource {

  @Override
  public ApiEcho echo(String message) {
    ApiEcho echo = new ApiEcho();
    echo.setMessage(message);
    return echo;
  }

  @Override
  public ApiEcho echoError(String message) {
    throw new RuntimeException(message);
  }
}
