/*
 * Three override modes; toString returns each one's stored string instead of the constant name.
 */
package com.wellerix.server.web.cmf.include;

public enum ConfigOverrideType {

  NONE(""),
  INHERIT("INHERIT"),
  OVERRIDE("OVERRIDE")
  ;

  private String m_value;

  private ConfigOverrideType(String value) {
    this.m_value = value;
  }

  @Override
  public String toString() {
    return this.m_value;
  }

}
