/*
 * A JAXB list wrapper for user sessions. getUserSessions and setUserSessions read and replace the
 * inherited values list, which is marshalled inside the ITEMS_ATTR wrapper element.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "userSessionList")
public class ApiUserSessionList extends ApiListBase<ApiUserSession> {
  public ApiUserSessionList() {
  }

  public ApiUserSessionList(List<ApiUserSession> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiUserSession> getUserSessions() {
    return values;
  }

  public void setUserSessions(List<ApiUserSession> userSessions) {
    this.values = userSessions;
  }
}
