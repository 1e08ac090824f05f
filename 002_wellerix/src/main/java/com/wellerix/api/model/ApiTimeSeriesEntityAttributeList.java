/*
 * Wraps a list of ApiTimeSeriesEntityAttribute as the root element timeSeriesEntityAttributeList.
 * The getter and setter read and replace the inherited values field by reference, and the getter's
 * items sit inside an ITEMS_ATTR wrapper element.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timeSeriesEntityAttributeList")
public class ApiTimeSeriesEntityAttributeList extends ApiListBase<ApiTimeSeriesEntityAttribute> {
  public ApiTimeSeriesEntityAttributeList() {
  }

  public ApiTimeSeriesEntityAttributeList(List<ApiTimeSeriesEntityAttribute> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiTimeSeriesEntityAttribute> getTimeSeriesEntityAttributes() {
    return values;
  }

  public void setTimeSeriesEntityAttributes(List<ApiTimeSeriesEntityAttribute> timeSeriesEntityAttributes) {
    this.values = timeSeriesEntityAttributes;
  }
}
