/*
 * A JAXB list wrapper, the hostTemplateList element, holding ApiHostTemplate items in the values
 * list inherited from ApiListBase.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hostTemplateList")
public class ApiHostTemplateList extends ApiListBase<ApiHostTemplate> {
  public ApiHostTemplateList() {
  }

  public ApiHostTemplateList(List<ApiHostTemplate> values) {
    super(values);
  }

  /**
   * Returns the held list itself; the wrapper element's name comes from ApiListBase.ITEMS_ATTR.
   */
  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiHostTemplate> getHostTemplates() {
    return values;
  }

  public void setHostTemplates(List<ApiHostTemplate> hostTemplates) {
    this.values = hostTemplates;
  }
}
