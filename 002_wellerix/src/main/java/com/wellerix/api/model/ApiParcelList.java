/*
 * Wraps a list of parcels for JAXB under the parcelList root element and keeps them in the
 * inherited values field.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "parcelList")
public class ApiParcelList extends ApiListBase<ApiParcel> {
  public ApiParcelList() {
  }

  public ApiParcelList(List<ApiParcel> values) {
    super(values);
  }

  /**
   * The parcels are written inside a wrapper element named by the ITEMS_ATTR constant; the setter
   * replaces the whole list.
   */
  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiParcel> getParcels() {
    return values;
  }

  public void setParcels(List<ApiParcel> parcels) {
    this.values = parcels;
  }
}
