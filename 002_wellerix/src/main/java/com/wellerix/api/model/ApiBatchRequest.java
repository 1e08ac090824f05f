/*
 * Wraps a list of batch request elements for the XML element batchRequest, kept in the values
 * field inherited from ApiListBase.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "batchRequest")
public class ApiBatchRequest extends ApiListBase<ApiBatchRequestElement> {
  public ApiBatchRequest() {
  }

  public ApiBatchRequest(List<ApiBatchRequestElement> values) {
    super(values);
  }

  /**
   * Returns the inherited values list itself, wrapped in the element named by ITEMS_ATTR, and the
   * setter replaces that list with the caller's list.
   */
  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiBatchRequestElement> getBatchRequestElements() {
    return values;
  }

  public void setBatchRequestElements(List<ApiBatchRequestElement> batchRequestElements) {
    this.values = batchRequestElements;
  }
}
