package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbGlobalSetting;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.JsonUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates names of hard-coded status page views, so that they have a version number associated with them.
 */
@RegisteredVersion("5.2")
public class CmView52 extends AbstractAutoUpgradeHandler {

  private static final Logger LOG = LoggerFactory.getLogger(CmView52.class);

  @VisibleForTesting
  static final String STATUS_VIEW_SUFFIX = "STATUS_VIEW";
  /**
   * Matches names like ENTITY_3_STATUS_VIEW; group 2 is a single digit, so a two-digit version
   * falls through to the enterprise pattern.
   */
  private static final Pattern CDH_STATUS_VIEW_PATTERN = Pattern.compile("^(.+)_(\\d)_" + STATUS_VIEW_SUFFIX + "$");
  /**
   * Also matches CDH-style names, which is why it is tried only after the CDH pattern failed to
   * produce a subject type.
   */
  private static final Pattern ENTERPRISE_STATUS_VIEW_PATTERN = Pattern.compile("^(.+)_" + STATUS_VIEW_SUFFIX + "$");
  
  @VisibleForTesting
  static final String VIEW_PREFIX = "VIEW_PREFIX";

  @Override
  public void upgrade(UpgradeCmfEntityManager em,
      ServiceDataProvider sdp) {
    
    Preconditions.checkNotNull(em);
    Preconditions.checkArgument(em.isOpen(), "em must be open");
    
    List<DbGlobalSetting> storedViews = em.findGlobalSettingsByPrefix(VIEW_PREFIX);
    DbUserSettingDao settingsDao = em.getUserSettingDao(null);
    
    for (DbGlobalSetting storedView : storedViews) {
      handleStoredView(settingsDao, storedView);
    }
  }
  
  private void handleStoredView(DbUserSettingDao settingsDao, DbGlobalSetting storedViewSetting) {
    Preconditions.checkNotNull(settingsDao);
    Preconditions.checkNotNull(storedViewSetting);
    
    ViewVersion1 storedView =
        JsonUtil.valueFromString(ViewVersion1.class, storedViewSetting.getValue());

    Long version = null;
    SubjectType subjectType = null;
    
    // Check if this is a CDH view
    Matcher m = CDH_STATUS_VIEW_PATTERN.matcher(storedView.getName());
    if (m.matches()) {
      String entity = m.group(1);
      // The entity is tried first as a subject type name and then as a type string; either may
      // match.
      subjectType = SubjectType.fromString(entity);
      if (subjectType == null) {
        subjectType = SubjectType.fromTypeString(entity);
      }
      if (subjectType == null) {
        LOG.info("Unrecognized entity string " + entity);
        return;
      }
      
      version = Long.valueOf(m.group(2));
    }

    // Check if this is an Enterprise view
    if (subjectType == null) {
      m = ENTERPRISE_STATUS_VIEW_PATTERN.matcher(storedView.getName());
      if (m.matches()) {
        String entity = m.group(1);
        subjectType = SubjectType.fromString(entity);
        if (subjectType == null) {
          subjectType = SubjectType.fromTypeString(entity);
        }
        if (subjectType == null) {
          LOG.info("Unrecognized entity string " + entity);
          return;
        }
        
        // -1 marks a view with no version, which getStatusViewName formats without the number.
        version = -1L;
      }
    }
    
    // Don't do anything if the view is not a status view
    if (subjectType == null || version == null) {
      return;
    }
    
    // Now migrate the content
    settingsDao.remove(VIEW_PREFIX + storedView.getName());
    
    // One failover controller view becomes two views, one per service type, both from the same
    // stored content.
    if (subjectType.isRoleSubjectType() && subjectType.getAssociatedRoleType().equals("FAILOVERCONTROLLER") ) {
      String existingViewName = storedView.getName();
      // Create a separate view for HDFS failovercontrollers and MR failovercontrollers
      storeView(MonitoringTypes.HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE, version, storedView, existingViewName, settingsDao);
      storeView(MonitoringTypes.MAPREDUCE_FAILOVERCONTROLLER_SUBJECT_TYPE, version, storedView, existingViewName, settingsDao);
    }
    else {
      storeView(subjectType, version, storedView, storedView.getName(), settingsDao);
    }
  }


  /**
   * The same view object is renamed in place, so the second failover controller call sees the name
   * set by the first; existingViewName keeps the original for comparison.
   */
  private void storeView(SubjectType subjectType, long version, ViewVersion1 storedView, String existingViewName,
      DbUserSettingDao settingsDao) {
    final String newViewName = getStatusViewName(subjectType.toString(), version);
    
    if (existingViewName.equals(newViewName)) {
      // already have the target name, no need to update
      return;
    }
   
    LOG.info("Updating old view name " + existingViewName + " to new view name " + newViewName);
    storedView.setName(newViewName);
    settingsDao.set(VIEW_PREFIX + storedView.getName(), JsonUtil.valueAsString(storedView));
  }
  
  /**
   * Looks up the expected status view name for the given entity and version.
   * 
   * @param entity the name of the entity
   * @param version the version of the entity
   * @return the name of status view for the entity.
   */
  public static String getStatusViewName(String entity, long version) {
    // For example, ("hdfs", -1) gives HDFS:STATUS_VIEW and ("hdfs", 5) gives HDFS:5:STATUS_VIEW.
    if (version == -1) {
      return String.format("%s:%s",
          entity.toUpperCase(),
          STATUS_VIEW_SUFFIX);
    }

    return String.format("%s:%d:%s",
        entity.toUpperCase(),
        version,
        STATUS_VIEW_SUFFIX);
  }
  
  @Override
  public String getRevisionMessage(CmfEntityManager em) {
    return "Migrated Cloudera Manager views from version 5.1 to version 5.2";
  }
}
