/*
 * Reads, adds and deletes name/value tags attached to clusters, services, roles and hosts, using
 * the entity manager and helpers inherited from ManagerDaoBase. Entity names are turned into ids
 * through modelFactory, and writes are handed to operationsManager. Listing calls return stored
 * tag rows and pass them to getApiTagToEntities. That method resolves each row's entity into a
 * reference and merges rows that compare equal into one entry. addTags enforces a system-wide tag
 * limit whenever the request contains a tag whose name lacks the internal prefix.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.TagsManagerDao;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiEntityTag;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiRoleRef;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.model.ApiTagToEntities;
import com.wellerix.api.model.ApiTagToEntitiesList;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTag;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * This is Tag Manager Dao class - TagsManagerDaoImpl.
 *
 */
public class TagsManagerDaoImpl extends ManagerDaoBase implements TagsManagerDao {

  /**
   * Protected, so instances come from a factory in this package or a subclass.
   */
  protected TagsManagerDaoImpl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  /**
   * Returns a list of all TAGs to entity mapping, using the associated paging
   * parameters
   */
  @TxReadOnly
  @Override
  public ApiTagToEntitiesList getTags(int offset, int limit) {
    ApiUtils.checkOffsetAndLimit(offset, limit);
    // Reads one page of tag rows at the caller's offset and limit. An empty page yields an empty
    // list rather than an error.
    List<DbTag> dbTags = cmfEM.findAllTags(offset, limit);
    if (CollectionUtils.isEmpty(dbTags)) {
      return new ApiTagToEntitiesList();
    }
    return getApiTagToEntities(dbTags);
  }

  /**
   * Returns a list of all entities associated with the TAGS using the TAG
   * name.
   */
  @TxReadOnly
  @Override
  public ApiTagToEntitiesList readByTagName(String tagName, int offset, int limit) {
    ApiUtils.checkOffsetAndLimit(offset, limit);
    // Every page of tags is searched by name, and the offset/limit window is then applied to
    // the matches.
    final List<DbTag> matches = Lists.newArrayList();
    int start = 0;
    // The caller's limit is reused as the scan page size, always starting from row 0, whatever
    // offset was requested.
    List<DbTag> page = cmfEM.findAllTags(start, limit);
    while (CollectionUtils.isNotEmpty(page)) {
      // Names are compared exactly, so the match is case-sensitive.
      page.stream().filter(s -> s.getName().equals(tagName)).forEach(matches::add);
      start += page.size();
      // The loop stops only when a page comes back empty.
      page = cmfEM.findAllTags(start, limit);
    }
    // No match among all tags throws IllegalArgumentException naming the tag.
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(matches),
            String.format("Invalid tag '%s'", tagName));
    // Example: with limit 2 and offset 1, and rows a,b,a,c,a scanned for "a", the three matches
    // are reduced to the second and third.
    final List<DbTag> dbTags = matches.stream().skip(offset).limit(limit)
            .collect(Collectors.toList());
    // The window counts tag rows, so grouping afterwards can return fewer entries than limit.
    return getApiTagToEntities(dbTags);
  }

  @TxReadOnly
  @Override
  public List<ApiEntityTag> getEntityTags(Long entityId, ApiEntityType entityType) {
    List<ApiEntityTag> tags = Lists.newArrayList();
    // The API entity type is translated to the stored type through API_TYPE_TO_ENTITY_MAP before
    // the lookup.
    List<DbTag> dbTags = cmfEM.findAllTagsEntityIdType(entityId,
        ApiModelFactory.API_TYPE_TO_ENTITY_MAP.get(entityType));
    if (CollectionUtils.isNotEmpty(dbTags)) {
      return dbTags.stream().map(s -> new ApiEntityTag(s.getName(), s.getValue()))
          .collect(Collectors.toList());
    }
    return tags;
  }

  /**
   * Returns a list of all TAGs for a given Entity.
   */
  @TxReadOnly
  @Override
  public List<ApiEntityTag> getEntityTags(String entityName,
                                          ApiEntityType entityType,
                                          int offset,
                                          int limit) {
    List<ApiEntityTag> tags = Lists.newArrayList();
    // The entity id is found from its name and the ordinal of the API type.
    Long entityId = modelFactory.fetchEntityIdFromName(entityName, entityType.ordinal());
    List<DbTag> dbTags = cmfEM.findAllTagsEntityIdType(entityId,
        ApiModelFactory.API_TYPE_TO_ENTITY_MAP.get(entityType));
    if (CollectionUtils.isNotEmpty(dbTags)) {
      return dbTags.stream().map(s -> new ApiEntityTag(s.getName(), s.getValue()))
              .collect(Collectors.toList());
    }
    return tags;
  }

  /**
   * Returns a list of all TAGs for a given Entity.
   */
  @TxReadOnly
  @Override
  public List<ApiEntityTag> readTags(String entityName,
                                     ApiEntityType entityType,
                                     int offset,
                                     int limit) {
    // Delegates to getEntityTags with the same arguments.
    return getEntityTags(entityName, entityType, offset, limit);
  }

  /**
   * Deletes the given TAGs from the named entity.
   */
  @TxCommit
  @Override
  public List<ApiEntityTag> deleteTags(String entityName,
                                       ApiEntityType entityType,
                                       List<ApiEntityTag> tags) {
    Long entityId = modelFactory.fetchEntityIdFromName(entityName, entityType.ordinal());
    // The shared entity manager, the resolved id and the tags are handed to operationsManager,
    // whose result is returned.
    return operationsManager.deleteTags(cmfEM, entityId, entityType, tags);
  }

  /**
   * Adds a list of TAGs to the named entity, checking the system-wide tag limit
   * when any of them is not an internal "_cldr_" tag.
   */
  @TxCommit
  @Override
  public List<ApiEntityTag> addTags(String entityName,
                                    ApiEntityType entityType,
                                    List<ApiEntityTag> tags) {
    boolean addingExternalTag = false;
    for (ApiEntityTag tag : tags) {
      // The prefix test ignores case on both sides, so "_CLDR_x" also counts as internal.
      if (!(tag.getName().toLowerCase().startsWith("_cldr_".toLowerCase()))) {
        addingExternalTag = true;
        break;
      }
    }
    if (addingExternalTag) {
      // Only check this limit if we are going to add an external tag
      Long tagsLimit =
          ScmHandler.getScmConfigValue(ScmParams.TAGS_LIMIT, cmfEM.getScmConfigProvider());
      // The count includes every requested tag, internal ones too. Example: limit 1000, 998
      // stored, 3 requested with one external gives 1001, and an IllegalArgumentException is
      // thrown.
      Preconditions.checkArgument(cmfEM.countTags() + tags.size() <= tagsLimit,
          "This request would exceed the number of allowed tags system-wide");
    }
    // The name is resolved only after the limit check passes.
    Long entityId = modelFactory.fetchEntityIdFromName(entityName, entityType.ordinal());
    return operationsManager.addTags(cmfEM, entityId, entityType, tags);
  }

  /**
   * Turns tag rows into tag-to-entities entries, each row pointing at exactly one entity by its
   * stored type.
   */
  private ApiTagToEntitiesList getApiTagToEntities(List<DbTag> dbTags) {
    Map<ApiTagToEntities, ApiTagToEntities> map = Maps.newHashMap();
    if (CollectionUtils.isEmpty(dbTags)) {
      return new ApiTagToEntitiesList();
    }
    for (DbTag db : dbTags) {
      EntityType type = db.getEntityType();
      ApiTagToEntities tagToEntities = new ApiTagToEntities(db.getName(), db.getValue());
      // Each row costs one lookup of its entity. A type outside these four leaves the entry with
      // no refs set.
      if (EntityType.CLUSTER == type) {
        DbCluster cluster = cmfEM.findCluster(db.getEntityId());
        tagToEntities.setApiClusterRefs(Lists.newArrayList(new ApiClusterRef(cluster.getName(),
            cluster.getDisplayName())));
      } else if (EntityType.SERVICE == type) {
        DbService service = cmfEM.findService(db.getEntityId());
        tagToEntities.setApiServiceRefs(Lists.newArrayList(new ApiServiceRef(
            service.getCluster().getName(), service.getName())));
      } else if (EntityType.ROLE == type) {
        DbRole role = cmfEM.findRole(db.getEntityId());
        DbService service = role.getService();
        tagToEntities.setApiRoleRefs(Lists.newArrayList(new ApiRoleRef(service.getCluster()
            .getName(), service.getName(), role.getName())));
      } else if (EntityType.HOST == type) {
        DbHost host = cmfEM.findHost(db.getEntityId());
        tagToEntities.setApiHostRefs(Lists.newArrayList(new ApiHostRef(host.getHostId(),
            host.getName())));
      }
      // Rows whose entries compare equal as map keys are merged, with the later row's refs
      // appended to the first entry's four lists.
      if (map.containsKey(tagToEntities)) {
        map.get(tagToEntities).getApiClusterRefs().addAll(tagToEntities.getApiClusterRefs());
        map.get(tagToEntities).getApiServiceRefs().addAll(tagToEntities.getApiServiceRefs());
        map.get(tagToEntities).getApiRoleRefs().addAll(tagToEntities.getApiRoleRefs());
        map.get(tagToEntities).getApiHostRefs().addAll(tagToEntities.getApiHostRefs());
      } else {
        map.put(tagToEntities, tagToEntities);
      }
    }
    // Entries come from a HashMap, so their order does not follow the order of the input rows.
    return new ApiTagToEntitiesList(map.entrySet().stream().map(s -> s.getValue())
        .collect(Collectors.toList()));
  }
}
