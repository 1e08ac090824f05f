package com.wellerix.server.web.cmf.wizard;

import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnInfo;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Database test data returned to the UI as JSON.
 */
public class WizardTestDatabaseData {
  /**
   * True if the embedded database is used.
   */
  @JsonProperty
  public final boolean useEmbeddedDb;

  /**
   * One entry per database connection, with its supported db types.
   */
  @JsonProperty
  public final List<TestDbDataEntry> entries = Lists.newArrayList();

  /**
   * Produces one entry per map entry, in the map's iteration order. A locator with no supported
   * types gets an empty list, because Multimap.get returns an empty collection rather than null.
   */
  public WizardTestDatabaseData(Map<ConfigLocator, DbTestConnInfo> roleType2DbTestConnInfo,
      Multimap<ConfigLocator, DbType> configLocatorToSupportedDbTypes, boolean useEmbeddedDb) {
    for (Map.Entry<ConfigLocator, DbTestConnInfo> entry : roleType2DbTestConnInfo.entrySet()) {
      entries.add(new TestDbDataEntry(entry.getValue(), configLocatorToSupportedDbTypes.get(entry
          .getKey())));
    }
    this.useEmbeddedDb = useEmbeddedDb;
  }

  public static class TestDbDataEntry {
    @JsonProperty
    public final DbTestConnInfo connInfo;

    /**
     * List of supported db types. Each entry in the list is a map, related to a DbType.
     * The map keys that can be relied upon are: displayName and name.
     */
    @JsonProperty
    public final List<Map<String, String>> supportedDbTypes;

    /**
     * Each DbType becomes a map holding two keys: "displayName" and "name". The name comes from
     * the enum constant name.
     */
    public TestDbDataEntry(DbTestConnInfo connInfo, Collection<DbType> supportedDbTypes) {
      this.connInfo = connInfo;
      this.supportedDbTypes = Lists.newArrayList();
      for (DbType dbType : supportedDbTypes) {
        Map<String, String> dbTypeData = Maps.newHashMap();
        dbTypeData.put("displayName", dbType.getDisplayName());
        dbTypeData.put("name", dbType.name());
        this.supportedDbTypes.add(dbTypeData);
      }
    }
  }
}
