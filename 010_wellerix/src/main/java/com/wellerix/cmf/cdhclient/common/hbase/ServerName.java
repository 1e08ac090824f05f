/*
 * Immutable identity of a server: a full name string plus hostname, port and start code. Two
 * instances are equal only when all four fields match. hashCode combines the same four fields, so
 * equal instances hash alike in maps and sets.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

public class ServerName {

  private final String servername;

  private final String hostname;

  private final int port;

  private final long startcode;

  public ServerName(String servername, String hostname, int port,
      long startcode) {
    this.servername = servername;
    this.hostname = hostname;
    this.port = port;
    this.startcode = startcode;
  }

  /**
   * Returns servername
   *
   * @return servername
   */
  public String getServername() {
    return servername;
  }

  /**
   * Return the hostname.
   *
   * @return hostname
   */
  public String getHostname() {
    return hostname;
  }

  /**
   * Return the port.
   *
   * @return port
   */
  public int getPort() {
    return port;
  }

  /**
   * Return the start code.
   *
   * @return startcode
   */
  public long getStartcode() {
    return startcode;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (null == o || getClass() != o.getClass()) {
      return false;
    }

    ServerName other = (ServerName) o;

    // The constructor accepts nulls, but equals and hashCode call methods on servername and
    // hostname. Both must therefore be non-null for these two methods to work.
    if (!getServername().equals(other.getServername())) {
      return false;
    }
    if (!getHostname().equals(other.getHostname())) {
      return false;
    }
    if (getPort() != other.getPort()) {
      return false;
    }
    if (getStartcode() != other.getStartcode()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int ret = getServername().hashCode();
    ret = 31 * ret + getHostname().hashCode();
    ret = 31 * ret + getPort();
    // The cast keeps only the low 32 bits of the start code. For example, startcode 4294967297
    // (2^32+1) adds 1, the same as startcode 1. Equal objects still get equal hashes because
    // equals compares the full long.
    ret = 31 * ret + (int) getStartcode();
    return ret;
  }
}
