/*
 * An empty XML root element, enableLlamaRmArguments, with no fields and identity equality from
 * Object.
 */
package com.wellerix.api.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "enableLlamaRmArguments")
public class ApiEnableLlamaRmArguments {
  public ApiEnableLlamaRmArguments() {
  }
}
