/*
 * A JAXB list wrapper, the hostRefList element, whose hosts property reads and writes the values
 * list inherited from ApiListBase.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hostRefList")
public class ApiHostRefList extends ApiListBase<ApiHostRef> {
  public ApiHostRefList() {
  }

  public ApiHostRefList(List<ApiHostRef> values) {
    super(values);
  }

  /**
   * Returns the same list object as values; edits through it change this wrapper.
   */
  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiHostRef> getHosts() {
    return values;
  }

  public void setHosts(List<ApiHostRef> hosts) {
    this.values = hosts;
  }
}
