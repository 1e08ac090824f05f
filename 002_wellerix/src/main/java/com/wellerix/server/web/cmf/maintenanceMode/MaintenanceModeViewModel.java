/*
 * Works out the title and confirmation message for changing one entity's maintenance mode, from
 * the entity's current MaintenanceMode and whether it is entering or exiting. The constructor
 * computes the after-state once and picks a message-key prefix by entity type. getTitle and
 * getMessage then resolve the translated text through I18n.
 */
package com.wellerix.server.web.cmf.maintenanceMode;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Maintainable;
import com.wellerix.cmf.model.MaintenanceMode;
import com.wellerix.server.web.common.I18n;

public class MaintenanceModeViewModel
{
  private final Maintainable entity;
  private final boolean enter;
  private final boolean isOnAfter;
  private final boolean isEffectivelyOnAfter;
  private final boolean isEffectivelyOnChanged;
  private final String keyPrefix;
  
  /**
   * Reads the entity field, so it must run after that field is assigned; an entity of none of the
   * four types leaves the prefix as message.maintenanceMode., and the message key then has two
   * dots in a row.
   */
  private String getMessageKeyPrefix() {
    StringBuilder key = new StringBuilder("message.maintenanceMode.");
    
    if ((entity instanceof DbCluster)) {
      key.append("cluster");
    } else if ((entity instanceof DbHost)) {
      key.append("host");
    } else if ((entity instanceof DbService)) {
      key.append("service");
    } else if ((entity instanceof DbRole)) {
      key.append("role");
    }
    
    return key.toString();
  }
  

  public MaintenanceModeViewModel(Maintainable entity, boolean enter)
  {
    MaintenanceMode mode = entity.checkMaintenanceMode();
    
    this.entity = entity;
    this.enter = enter;
    
    if (enter) {
      isOnAfter = true;
      isEffectivelyOnAfter = true;
    } else {
      isOnAfter = false;
      // Still effectively on after exiting if another owner keeps it in maintenance mode.
      isEffectivelyOnAfter = ((mode.isOn()) && (mode.getOwners().size() > 1));
    }
    
    // Example: exiting while on with two owners gives isEffectivelyOnAfter true, so if the mode is
    // effectively on now, this flag is false.
    isEffectivelyOnChanged = (isEffectivelyOnAfter != mode.isEffectivelyOn());
    keyPrefix = getMessageKeyPrefix();
  }
  
  public Maintainable getEntity() {
    return entity;
  }
  
  public boolean getEnter() {
    return enter;
  }
  
  public String getTitle() {
    String key;
    if (enter) {
      key = "label.maintenanceMode.enter";
    } else {
      key = "label.maintenanceMode.exit";
    }
    
    return I18n.t(key);
  }
  
  /**
   * The key follows isOnAfter, which always equals enter: a host being entered gives
   * message.maintenanceMode.host.on.after.confirm.
   */
  public String getMessage() {
    String key;
    if (isOnAfter) {
      key = keyPrefix + ".on.after.confirm";
    } else {
      key = keyPrefix + ".off.after.confirm";
    }
    
    return I18n.t(key);
  }
}
