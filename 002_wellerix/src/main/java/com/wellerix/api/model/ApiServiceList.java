/*
 * Wraps a list of services for the XML element serviceList. The list lives in ApiListBase's values
 * field, and the services getter and setter read and replace that same reference.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "serviceList")
public class ApiServiceList extends ApiListBase<ApiService> {
  public ApiServiceList() {
  }

  public ApiServiceList(List<ApiService> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiService> getServices() {
    return values;
  }

  public void setServices(List<ApiService> services) {
    this.values = services;
  }
}
