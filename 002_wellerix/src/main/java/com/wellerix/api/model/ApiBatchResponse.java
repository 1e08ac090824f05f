/*
 * Carries batch results under the XML element batchResponse: the per-call response elements in the
 * inherited values list, plus an overall success flag.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "batchResponse")
public class ApiBatchResponse extends ApiListBase<ApiBatchResponseElement> {
  /**
   * A Boolean wrapper, so the flag reads null until setSuccess is called, and callers must handle
   * null as well as true and false.
   */
  private Boolean success;

  public ApiBatchResponse() {
  }

  public ApiBatchResponse(List<ApiBatchResponseElement> values) {
    super(values);
  }

  public Boolean getSuccess() {
    return success;
  }

  public void setSuccess(Boolean success) {
    this.success = success;
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiBatchResponseElement> getBatchResponseElements() {
    return values;
  }

  public void setBatchResponseElements(List<ApiBatchResponseElement> batchResponseElements) {
    this.values = batchResponseElements;
  }
}
