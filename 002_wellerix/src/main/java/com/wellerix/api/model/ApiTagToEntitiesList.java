/*
 * Binds a list of ApiTagToEntities for the API; its items live in the values field inherited from
 * ApiListBase, which the getter and setter read and replace directly.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tagToEntitiesList")
public class ApiTagToEntitiesList extends ApiListBase<ApiTagToEntities> {
  /**
   * JAXB needs this public no-argument constructor to create the object when unmarshalling.
   */
  public ApiTagToEntitiesList() {
  }

  public ApiTagToEntitiesList(List<ApiTagToEntities> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiTagToEntities> getTagToEntitiesList() {
    return values;
  }

  public void setTagToEntitiesList(List<ApiTagToEntities> tagToEntitiesList) {
    this.values = tagToEntitiesList;
  }
}
