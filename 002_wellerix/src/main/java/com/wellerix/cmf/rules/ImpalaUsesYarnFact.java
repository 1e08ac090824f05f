/*
 * Wraps a single DbService, fixed at construction and read back through getService, with no
 * setter.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbService;

public class ImpalaUsesYarnFact {

  public ImpalaUsesYarnFact(DbService service) {
    this.service = service;
  }

  public DbService getService() {
    return service;
  }

  private DbService service;

}
