/*
 * Carries two optional port numbers, a datanode transceiver port and a datanode web port, as a
 * JAXB bean with root element configureForKerberosArguments. The only constructor takes no
 * arguments, so both ports are filled through setters, and equals, hashCode and toString use both.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "configureForKerberosArguments")
public class ApiConfigureForKerberosArguments {
  /**
   * A null value means no port was given; any Long that is set is stored as is, with no range
   * limit applied here.
   */
  private Long datanodeTransceiverPort;
  private Long datanodeWebPort;

  public ApiConfigureForKerberosArguments() {
  }

  public Long getDatanodeTransceiverPort() {
    return datanodeTransceiverPort;
  }

  public void setDatanodeTransceiverPort(Long datanodeTransceiverPort) {
    this.datanodeTransceiverPort = datanodeTransceiverPort;
  }

  public Long getDatanodeWebPort() {
    return datanodeWebPort;
  }

  public void setDatanodeWebPort(Long datanodeWebPort) {
    this.datanodeWebPort = datanodeWebPort;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Equal only for the same runtime class with both ports matching, where null matches only
    // null.
    ApiConfigureForKerberosArguments that = (ApiConfigureForKerberosArguments) o;
    return Objects.equal(datanodeTransceiverPort, that.datanodeTransceiverPort) &&
        Objects.equal(datanodeWebPort, that.datanodeWebPort);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(datanodeTransceiverPort, datanodeWebPort);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("datanodeTransceiverPort", datanodeTransceiverPort)
        .add("datanodeWebPort", datanodeWebPort)
        .toString();
  }
}
