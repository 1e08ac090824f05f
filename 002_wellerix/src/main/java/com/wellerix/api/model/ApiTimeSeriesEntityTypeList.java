/*
 * Binds a list of ApiTimeSeriesEntityType for the API; its items live in the values field
 * inherited from ApiListBase, which the accessor pair reads and replaces.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timeSeriesEntityTypeList")
public class ApiTimeSeriesEntityTypeList extends ApiListBase<ApiTimeSeriesEntityType> {
  public ApiTimeSeriesEntityTypeList() {
  }

  public ApiTimeSeriesEntityTypeList(List<ApiTimeSeriesEntityType> values) {
    super(values);
  }

  /**
   * In XML the items sit inside one wrapper element named by ApiListBase.ITEMS_ATTR.
   */
  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiTimeSeriesEntityType> getTimeSeriesEntityTypes() {
    return values;
  }

  /**
   * Stores the caller's list itself rather than a copy, so later changes to that list show here.
   */
  public void setTimeSeriesEntityTypes(List<ApiTimeSeriesEntityType> timeSeriesEntityTypes) {
    this.values = timeSeriesEntityTypes;
  }
}
