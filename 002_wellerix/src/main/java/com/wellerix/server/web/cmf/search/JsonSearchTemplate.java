package com.wellerix.server.web.cmf.search;

import java.util.Map;

/**
 * Class used for converting json templates to java objects.
 */
class JsonSearchTemplate {
  // Input attributes, such as required role, or required service.
  public Map<String, Object> input;

  // Text templates for output.
  public Map<String, Object> output;

  // Weight for the primary template.
  public float weight;
}
