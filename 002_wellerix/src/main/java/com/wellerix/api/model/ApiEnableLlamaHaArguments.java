/*
 * An empty XML root element, enableLlamaHaArguments, with no fields and identity equality from
 * Object.
 */
package com.wellerix.api.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "enableLlamaHaArguments")
public class ApiEnableLlamaHaArguments {
  public ApiEnableLlamaHaArguments() {
  }
}
