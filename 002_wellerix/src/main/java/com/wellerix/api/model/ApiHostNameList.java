/*
 * A JAXB list wrapper, the hostNameList element, holding plain host name strings in the values
 * list inherited from ApiListBase.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hostNameList")
public class ApiHostNameList extends ApiListBase<String> {
  public ApiHostNameList() {
  }

  public ApiHostNameList(List<String> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<String> getHostNames() {
    return values;
  }

  /**
   * Replaces the held list with the caller's own list, without copying it.
   */
  public void setHostNames(List<String> hostNames) {
    this.values = hostNames;
  }
}
