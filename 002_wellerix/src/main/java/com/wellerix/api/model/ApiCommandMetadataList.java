/*
 * Holds a list of ApiCommandMetadata for XML, reading and replacing the inherited values list
 * through the commandMetadatas property.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "commandMetadataList")
public class ApiCommandMetadataList extends ApiListBase<ApiCommandMetadata> {
  public ApiCommandMetadataList() {
  }

  public ApiCommandMetadataList(List<ApiCommandMetadata> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiCommandMetadata> getCommandMetadatas() {
    return values;
  }

  public void setCommandMetadatas(List<ApiCommandMetadata> commandMetadatas) {
    this.values = commandMetadatas;
  }
}
