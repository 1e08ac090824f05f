/*
 * Typed list of ApiMetricSchema under the root element metricSchemaList; getMetricSchemas and
 * setMetricSchemas read and replace the inherited values list, which serializes inside an items
 * wrapper element.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "metricSchemaList")
public class ApiMetricSchemaList extends ApiListBase<ApiMetricSchema> {
  public ApiMetricSchemaList() {
  }

  public ApiMetricSchemaList(List<ApiMetricSchema> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiMetricSchema> getMetricSchemas() {
    return values;
  }

  public void setMetricSchemas(List<ApiMetricSchema> metricSchemas) {
    this.values = metricSchemas;
  }
}
