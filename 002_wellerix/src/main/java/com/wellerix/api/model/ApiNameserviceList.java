/*
 * Typed list of ApiNameservice under the root element nameserviceList; getNameservices and
 * setNameservices read and replace the inherited values list, which serializes inside an items
 * wrapper element.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "nameserviceList")
public class ApiNameserviceList extends ApiListBase<ApiNameservice> {
  public ApiNameserviceList() {
  }

  public ApiNameserviceList(List<ApiNameservice> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiNameservice> getNameservices() {
    return values;
  }

  public void setNameservices(List<ApiNameservice> nameservices) {
    this.values = nameservices;
  }
}
