/*
 * Typed list of ApiMetric under the root element metricList; getMetrics and setMetrics read and
 * replace the inherited values list, which serializes inside an items wrapper element.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "metricList")
public class ApiMetricList extends ApiListBase<ApiMetric> {
  public ApiMetricList() {
  }

  public ApiMetricList(List<ApiMetric> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiMetric> getMetrics() {
    return values;
  }

  public void setMetrics(List<ApiMetric> metrics) {
    this.values = metrics;
  }
}
