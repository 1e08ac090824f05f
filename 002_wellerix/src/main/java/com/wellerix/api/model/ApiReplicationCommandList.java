/*
 * Wraps a list of replication commands for JAXB under the replicationCommandList root element,
 * keeping it in the inherited values field.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "replicationCommandList")
public class ApiReplicationCommandList extends ApiListBase<ApiReplicationCommand> {
  public ApiReplicationCommandList() {
  }

  public ApiReplicationCommandList(List<ApiReplicationCommand> values) {
    super(values);
  }

  /**
   * The commands are written inside the wrapper element named by ITEMS_ATTR; the setter replaces
   * the whole list.
   */
  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiReplicationCommand> getCommands() {
    return values;
  }

  public void setCommands(List<ApiReplicationCommand> commands) {
    this.values = commands;
  }
}
