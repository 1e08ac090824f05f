/*
 * Typed JAXB list of histogram bins built on ApiListBase. Its accessor pair reads and replaces the
 * inherited values list, and the wrapper annotation nests the bins under an element named by
 * ITEMS_ATTR.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "impalaUtilizationHistogramBinList")
public class ApiImpalaUtilizationHistogramBinList extends ApiListBase<ApiImpalaUtilizationHistogramBin> {
  public ApiImpalaUtilizationHistogramBinList() {
  }

  public ApiImpalaUtilizationHistogramBinList(List<ApiImpalaUtilizationHistogramBin> values) {
    super(values);
  }

  /**
   * Returns the inherited list itself, so edits to the result change this object.
   */
  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiImpalaUtilizationHistogramBin> getImpalaUtilizationHistogramBins() {
    return values;
  }

  public void setImpalaUtilizationHistogramBins(List<ApiImpalaUtilizationHistogramBin> impalaUtilizationHistogramBins) {
    this.values = impalaUtilizationHistogramBins;
  }
}
