package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.VersionData;
import com.wellerix.csd.StringInterpolator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/*
 * Variable provider for calculating variable references.
 */
public class ReferencedVariableProvider implements StringInterpolator.VariableProvider {

  public static final String CM_VERSION_KEY = "cm_version";

  /**
   * Built once per instance at construction; every instance gets its own copy of the same single
   * entry.
   */
  private final Map<String, String> variables = initialize();

  /*
   * Constructor to prevent instantiation outside of this class.
   */
  private ReferencedVariableProvider() {}

  /*
   * We are currently only supporting one variable reference, kept in an
   * immutable map.
   */
  private Map<String, String> initialize() {
    ImmutableMap.Builder<String, String> builder =
        new ImmutableMap.Builder<String, String>();

    // Only "cm_version" resolves; the version is read once, when the instance is created.
    builder.put(CM_VERSION_KEY, VersionData.getVersion());

    return builder.build();
  }

  @Override
  public String provide(String variableName) {
    Preconditions.checkNotNull(variableName);

    // Any other name returns null, since the map has no other keys.
    return variables.get(variableName);
  }

  /**
   * Static factory method.
   *
   * @return a variable provider instance
   */
  public static ReferencedVariableProvider of() {
    return new ReferencedVariableProvider();
  }
}
