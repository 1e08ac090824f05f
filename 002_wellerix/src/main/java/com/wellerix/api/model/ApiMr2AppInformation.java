package com.wellerix.api.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "mr2AppInformation")
public class ApiMr2AppInformation {
  public ApiMr2AppInformation() {
  }
}
