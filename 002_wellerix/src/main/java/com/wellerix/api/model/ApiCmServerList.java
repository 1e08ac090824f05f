/*
 * Holds a list of ApiCmServer entries on top of ApiListBase, marshalled under cmServerList. Items
 * are wrapped in an element named by ApiListBase.ITEMS_ATTR.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cmServerList")
public class ApiCmServerList extends ApiListBase<ApiCmServer> {
  public ApiCmServerList() {
  }

  public ApiCmServerList(List<ApiCmServer> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiCmServer> getCmServers() {
    return values;
  }

  public void setCmServers(List<ApiCmServer> cmServers) {
    // Replaces the inherited values reference, so passing null leaves the list null.
    this.values = cmServers;
  }
}
