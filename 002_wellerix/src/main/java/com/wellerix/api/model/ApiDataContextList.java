/*
 * Wraps a list of ApiDataContext for XML; getDataContexts returns the inherited values list itself
 * and setDataContexts replaces it, with items nested under the ApiListBase.ITEMS_ATTR wrapper.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dataContextList")
public class ApiDataContextList extends ApiListBase<ApiDataContext> {
  public ApiDataContextList() {
  }

  public ApiDataContextList(List<ApiDataContext> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiDataContext> getDataContexts() {
    return values;
  }

  public void setDataContexts(List<ApiDataContext> dataContexts) {
    this.values = dataContexts;
  }
}
