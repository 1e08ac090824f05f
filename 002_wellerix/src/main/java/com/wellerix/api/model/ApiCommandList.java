/*
 * Wraps a list of ApiCommand for XML, exposing the inherited values list as the commands property,
 * whose items JAXB nests inside a wrapper element named by ApiListBase.ITEMS_ATTR.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "commandList")
public class ApiCommandList extends ApiListBase<ApiCommand> {
  public ApiCommandList() {
  }

  public ApiCommandList(List<ApiCommand> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiCommand> getCommands() {
    return values;
  }

  public void setCommands(List<ApiCommand> commands) {
    this.values = commands;
  }
}
