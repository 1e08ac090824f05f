/*
 * Holds a list of ApiControlPlane for XML; getControlPlaneList returns and setControlPlaneList
 * replaces the inherited values list itself, with items nested under the ApiListBase.ITEMS_ATTR
 * wrapper element.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "controlPlaneList")
public class ApiControlPlaneList extends ApiListBase<ApiControlPlane> {
  public ApiControlPlaneList() {
  }

  public ApiControlPlaneList(List<ApiControlPlane> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiControlPlane> getControlPlaneList() {
    return values;
  }

  public void setControlPlaneList(List<ApiControlPlane> controlPlaneList) {
    this.values = controlPlaneList;
  }
}
