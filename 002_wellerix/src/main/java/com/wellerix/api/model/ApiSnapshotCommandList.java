/*
 * Wraps a list of snapshot commands for the XML element snapshotCommandList, storing them in
 * ApiListBase's values field; getSnapshotCommands and setSnapshotCommands read and replace that
 * same reference.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "snapshotCommandList")
public class ApiSnapshotCommandList extends ApiListBase<ApiSnapshotCommand> {
  public ApiSnapshotCommandList() {
  }

  public ApiSnapshotCommandList(List<ApiSnapshotCommand> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiSnapshotCommand> getSnapshotCommands() {
    return values;
  }

  public void setSnapshotCommands(List<ApiSnapshotCommand> snapshotCommands) {
    this.values = snapshotCommands;
  }
}
