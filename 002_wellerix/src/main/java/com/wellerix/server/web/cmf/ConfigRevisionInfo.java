/*
 * Builds JSON views of config revisions from revision details, looking up the acting user through
 * the entity manager and deriving a diff URL from whether the revision belongs to a service, a
 * config container or neither. Jackson writes only the annotated members. The database objects are
 * marked ignored and are replaced in the output by derived values: service info, timestamp in
 * milliseconds, username and URL.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbRevision;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbRevisionDao;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.Instant;

/**
 * JSON serializable config revision bean
 */
public class ConfigRevisionInfo {
  @JsonIgnore
  private final DbService service;
  @JsonIgnore
  private final DbConfigContainer container;
  @JsonProperty
  private final long id;
  @JsonProperty
  private final String message;
  @JsonProperty
  private final Instant createdInstant;
  @JsonIgnore
  private final DbUser actingUser;

  private ConfigRevisionInfo(DbService service, DbConfigContainer container,
      long id, String message, Instant createdInstant, DbUser actingUser) {
    // At most one of service and container may be set. Both null is allowed and makes getUrl take
    // its generic fallback path.
    Preconditions.checkArgument(service == null || container == null);
    this.service = service;
    this.container = container;
    this.id = id;
    this.message = message;
    this.createdInstant = createdInstant;
    this.actingUser = actingUser;
  }

  @JsonIgnore
  public DbService getService() {
    return service;
  }

  @JsonProperty("service")
  public ServiceInfo getServiceInfo() {
    if (service != null) {
      return new ServiceInfo(service);
    }
    return null;
  }

  @JsonIgnore
  public DbConfigContainer getConfigContainer() {
    return container;
  }

  @JsonProperty
  public long getId() {
    return id;
  }

  @JsonProperty
  public String getMessage() {
    return message;
  }

  @JsonProperty
  public long getTimestamp() {
    // Serialized as epoch milliseconds. The Instant itself is kept out of the JSON.
    return createdInstant.getMillis();
  }

  @JsonIgnore
  public Instant getCreatedInstant() {
    return createdInstant;
  }

  @JsonIgnore
  public DbUser getActingUser() {
    return actingUser;
  }

  @JsonProperty
  public String getActingUsername() {
    if (actingUser != null) {
      return actingUser.getName();
    }
    // An empty string rather than null when the revision has no acting user, so the JSON field is
    // always a string.
    return "";
  }

  public static List<ConfigRevisionInfo> create(CmfEntityManager cmfEM,
      List<DbRevisionDao.RevisionDetail> revDetails) {
    List<ConfigRevisionInfo> result = Lists.newArrayList();
    // Details are converted in input order, with one entity-manager lookup for each revision that
    // carries a user id.
    for (DbRevisionDao.RevisionDetail rd : revDetails) {
      result.add(create(cmfEM, rd));
    }
    return result;
  }

  public static ConfigRevisionInfo create(CmfEntityManager cmfEM,
      DbRevisionDao.RevisionDetail rd) {
    Preconditions.checkNotNull(rd);
    DbRevision rev = rd.getRev();
    // The user id may be null, meaning no acting user. In that case the lookup is skipped and
    // actingUser stays null.
    Long actingUserId = rev.getUserId();
    DbUser actingUser =  (actingUserId == null) ? null :
      cmfEM.findUser(actingUserId.longValue());
    return new ConfigRevisionInfo(rd.getService(),
        rd.getContainer(),
        rev.getId(), rev.getMessage(),
        rev.getCreatedInstant(), actingUser);
  }

  @JsonProperty
  public String getUrl() {
    String href;
    // The revision id is the only query parameter in every branch. It is cast to Object so the
    // map's value type is Object.
    ImmutableMap<String, Object> params = ImmutableMap.of("id", (Object) id);
    if (service != null) {
      href = CmfPath.Service.buildGetUrl(
        service, "config/revisions/diff", params);
    } else if (container != null) {
      if (container.getConfigTypeEnum() ==
              Enums.ConfigContainerType.ALL_HOSTS) {
        href = CmfPath.Hosts.buildGetUrl("hosts/config/revisions/diff", params);
      } else if (container.getConfigTypeEnum() ==
              Enums.ConfigContainerType.SCM) {
        href = CmfPath.Settings.buildGetUrl("config/revisions/diff", params);
      } else {
        // Only ALL_HOSTS and SCM containers have a diff page; any other container type raises an
        // Error instead of returning a URL.
        throw new Error("Config context is not a known config container");
      }
    } else {
        // With neither a service nor a container, only this branch prefixes the built path with
        // "/cmf/".
        return "/cmf/" +
            CmfPath.buildGetUrl("config/revisions/diff", params);
    }
    return href;
  }
}
