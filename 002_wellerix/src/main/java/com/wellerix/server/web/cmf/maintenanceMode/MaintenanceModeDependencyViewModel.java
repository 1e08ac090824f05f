/*
 * Holds what the maintenance-mode dependency popup needs: the entity, its subordinates, the hosts
 * to list and whether the user has admin authority. The entity's on and effectively-on state is
 * read once at construction, and the title and message i18n keys are built from it. Later changes
 * to the entity's state do not change the title or message. getOthers, however, reads the entity's
 * owners again on each call.
 */
package com.wellerix.server.web.cmf.maintenanceMode;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Maintainable;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class MaintenanceModeDependencyViewModel {

  private final Maintainable entity;
  private final Collection<Maintainable> subordinates;
  private final Collection<DbHost> hosts;
  private final boolean hasAdminAuthority;
  private final boolean isOn;
  private final boolean isEffectivelyOn;
  private final String keyPrefix;

  /**
   * Must run after the entity is set; the result is "message.maintenanceMode." followed by the
   * entity's kind, for example "message.maintenanceMode.service".
   */
  private String getMessageKeyPrefix() {
    StringBuilder key = new StringBuilder("message.maintenanceMode.");
    if(entity instanceof DbCluster) {
      key.append("cluster");
    }
    else if (entity instanceof DbHost){
      key.append("host");
    }
    else if (entity instanceof DbService){
      key.append("service");
    }
    else if (entity instanceof DbRole){
      key.append("role");
    }
    return key.toString(); 
  }

  public MaintenanceModeDependencyViewModel(Maintainable entity, Collection<Maintainable> subordinates,
      Collection<DbHost> hosts, boolean hasAdminAuthority) {
    this.entity = entity;
    this.subordinates = subordinates;
    this.hosts = hosts;
    this.hasAdminAuthority = hasAdminAuthority;
    // Both flags are stored at construction and reused by getTitle, getMessage and getIsOn.
    this.isOn = entity.checkMaintenanceMode().isOn();
    this.isEffectivelyOn = entity.checkMaintenanceMode().isEffectivelyOn();
    this.keyPrefix = this.getMessageKeyPrefix();  
  }

  /**
   * Returns a new list on each call, holding every owner of the entity's maintenance state except
   * the entity itself, compared with equals.
   */
  public List<Maintainable> getOthers() {
    List<Maintainable> result = Lists.newLinkedList();
    for (Maintainable owner : this.entity.checkMaintenanceMode().getOwners()) {
      if (!owner.equals(this.entity)) {
        result.add(owner);
      }
    }
    return result;
  }

  public Maintainable getEntity() {
    return this.entity;
  }

  public boolean getIsOn() {
    return this.isOn;
  }

  public boolean getHasAdminAuthority() {
    return this.hasAdminAuthority;
  }

  /**
   * For a host that is off but effectively on, the key is
   * "message.maintenanceMode.host.off.effectively.on.title"; isOn takes precedence over
   * isEffectivelyOn.
   */
  public String getTitle() {
    String key;
    if (this.isOn){
      key = this.keyPrefix + ".on.title"; 
    } else if (this.isEffectivelyOn) {
      key = this.keyPrefix + ".off.effectively.on.title";      
    } else {
      key = this.keyPrefix + ".off.effectively.off.title";     
    }
    return I18n.t(key); 
  }

  /**
   * Builds the key the same way as getTitle, ending in ".message" instead of ".title".
   */
  public String getMessage() {
    String key;
    if (this.isOn){
      key = this.keyPrefix + ".on.message"; 
    } else if (this.isEffectivelyOn) {
      key = this.keyPrefix + ".off.effectively.on.message";      
    } else {      
      key = this.keyPrefix + ".off.effectively.off.message"; 
    }
    return I18n.t(key);
  }

  public Collection<Maintainable> getSubordinates() {
    return this.subordinates;
  }

  public Collection<DbHost> getHostsInMM() {
    return this.hosts;
  }

}
