/*
 * Holder for a serde's name, library class and parameters. Only the three-argument constructor
 * sets serializationLib, because it has no setter; after the empty constructor it stays null.
 */
package com.wellerix.cmf.cdhclient.common.hive;

import java.util.Map;

/**
 * The serializer/deserializer of a table's storage: its name, class and parameters.
 */
public class SerDeInfo {
  private String name;
  private String serializationLib;
  private Map<String, String> parameters;

  public SerDeInfo() {}

  public SerDeInfo(String name, String serializationLib, Map<String, String> parameters) {
    this.name = name;
    this.serializationLib = serializationLib;
    // The parameters map is kept by reference, not copied, so later changes by the caller show
    // through getParameters.
    this.parameters = parameters;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getSerializationLib() {
    return serializationLib;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }
}
