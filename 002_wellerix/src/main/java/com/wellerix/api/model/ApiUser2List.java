/*
 * A JAXB list wrapper whose getUsers2 and setUsers2 read and write the inherited values list. It
 * marshals the values inside the ApiListBase.ITEMS_ATTR wrapper element.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "user2List")
public class ApiUser2List extends ApiListBase<ApiUser2> {
  public ApiUser2List() {
  }

  public ApiUser2List(List<ApiUser2> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiUser2> getUsers2() {
    return values;
  }

  public void setUsers2(List<ApiUser2> users2) {
    this.values = users2;
  }
}
