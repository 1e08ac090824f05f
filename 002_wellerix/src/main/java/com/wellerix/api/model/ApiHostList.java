/*
 * A JAXB list wrapper, the hostList element, that exposes the values list inherited from
 * ApiListBase as hosts.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hostList")
public class ApiHostList extends ApiListBase<ApiHost> {
  public ApiHostList() {
  }

  public ApiHostList(List<ApiHost> values) {
    super(values);
  }

  /**
   * Returns the held list itself, not a copy, so edits through it change this wrapper.
   */
  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiHost> getHosts() {
    return values;
  }

  public void setHosts(List<ApiHost> hosts) {
    this.values = hosts;
  }
}
