/*
 * Wraps a list of principal names, as plain strings, for JAXB under the principalList root
 * element, keeping them in the inherited values field.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "principalList")
public class ApiPrincipalList extends ApiListBase<String> {
  public ApiPrincipalList() {
  }

  public ApiPrincipalList(List<String> values) {
    super(values);
  }

  /**
   * Items are written inside the wrapper element named by ITEMS_ATTR.
   */
  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<String> getPrincipals() {
    return values;
  }

  public void setPrincipals(List<String> principals) {
    this.values = principals;
  }
}
