package com.wellerix.api.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "impalaQuery")
public class ApiImpalaQuery {
  public ApiImpalaQuery() {
  }
}
