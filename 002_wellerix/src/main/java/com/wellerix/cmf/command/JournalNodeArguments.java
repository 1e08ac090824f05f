package com.wellerix.cmf.command;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Describes one journal node to create: its name, its host, and its configs.
 */
public class JournalNodeArguments {
  /*
   * The name of the journal node, must be unique within the cluster
   */
  private String jnName;

  /*
   * The hostId upon which the journal node should be created
   */
  private String jnHostId;

  /*
   * The configs for the journal node
   */
  private Map<String, String> jnConfigs = ImmutableMap.of();

  public String getJnName() {
    return jnName;
  }

  public void setJnName(String jnName) {
    this.jnName = jnName;
  }

  public String getJnHostId() {
    return jnHostId;
  }

  public void setJnHostId(String jnHostId) {
    this.jnHostId = jnHostId;
  }

  public Map<String, String> getJnConfigs() {
    return jnConfigs;
  }

  /**
   * Stores the given map without copying it; a null value is kept as null.
   */
  public void setJnConfigs(Map<String, String> jnConfigs) {
    this.jnConfigs = jnConfigs;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(jnName, jnHostId, jnConfigs);
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }

    // Any subclass instance passes the instanceof check, so equality with a subclass that adds
    // fields may not be symmetric.
    if (o instanceof JournalNodeArguments) {
      final JournalNodeArguments other = (JournalNodeArguments)o;
      return Objects.equal(jnName, other.getJnName())
             && Objects.equal(jnHostId, other.getJnHostId())
             && Objects.equal(jnConfigs, other.getJnConfigs());
    } else {
      return false;
    }
  }
}
