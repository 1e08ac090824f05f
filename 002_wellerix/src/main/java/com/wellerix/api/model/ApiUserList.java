/*
 * A JAXB list wrapper for users, backed by the inherited values list. That list is exposed through
 * getUsers and setUsers inside the ITEMS_ATTR wrapper element.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "userList")
public class ApiUserList extends ApiListBase<ApiUser> {
  public ApiUserList() {
  }

  public ApiUserList(List<ApiUser> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiUser> getUsers() {
    return values;
  }

  public void setUsers(List<ApiUser> users) {
    this.values = users;
  }
}
