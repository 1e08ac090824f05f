/*
 * Builds the JSON options for the wizard page: the id of the ZooKeeper service already chosen and
 * the id and display name of each candidate ZooKeeper service.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbService;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;

public class EnableZKBasedHAWizardOptions extends HAWizardOptions {

  @JsonProperty
  public Long zkForAutoFailover;

  @JsonProperty
  public List<ZKServiceData> zkServices;

  public class ZKServiceData{
    final Long id;
    final String displayName;

    public ZKServiceData(Long id, String displayName) {
      this.id = id;
      this.displayName = displayName;
    }

    public Long getId() {
      return id;
    }

    public String getDisplayName() {
      return displayName;
    }
  }

  public EnableZKBasedHAWizardOptions(DbService zkForAutoFailover,
      List<DbService>zkServices) {
    // A null service leaves the preselected id null.
    if (zkForAutoFailover != null) {
      this.zkForAutoFailover = zkForAutoFailover.getId();
    }
    // Always a list, empty when no services are given.
    this.zkServices = Lists.newArrayList();
    if (zkServices != null) {
      for (DbService zk : zkServices) {
        this.zkServices.add(new ZKServiceData(zk.getId(), zk.getDisplayName()));
      }
    }
  }
}
