/*
 * Maps each report value kind to an XML format element whose CDATA body holds a value pattern;
 * getFormat returns that string unchanged.
 */
package com.wellerix.server.web.reports.common;

public enum ValueType {
  NONE(""),
  INTEGER("<format><![CDATA[{%Value}{numDecimals:0}]]></format>"),
  BYTES("<format><![CDATA[{%Value}{scale:(1024)(1024)(1024)(1024)(1024)|(KiB)(MiB)(GiB)(TiB)(PiB)}]]></format>");

  private String format;

  private ValueType(String format) {
    this.format = format;
  }

  public String getFormat() {
    return format;
  }
}
