/*
 * An empty XML root element, disableLlamaHaArguments, that carries no fields and keeps identity
 * equality from Object.
 */
package com.wellerix.api.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "disableLlamaHaArguments")
public class ApiDisableLlamaHaArguments {
  public ApiDisableLlamaHaArguments() {
  }
}
