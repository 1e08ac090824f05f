/*
 * Ties an external code and mapping type to a set of auth roles. Each mapping created through the
 * public constructor gets a random UUID, and that UUID alone decides equality and hashing, so code
 * and type can repeat across mappings.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.UUID;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A name in an external source (an LDAP group, a SAML attribute value, a script or program
 * result) that grants the auth roles mapped to it. Two mappings are the same only by their UUID.
 */
public class DbExternalMapping implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private String code;
  private ExternalMappingType externalMappingType;
  private String uuid;
  /**
   * Written to JSON as references; the set starts empty, never null.
   */
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbAuthRole> authRoles = Sets.newHashSet();

  /**
   * Leaves the UUID null, and all mappings with a null UUID are equal to one another.
   */
  DbExternalMapping() {
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public ExternalMappingType getExternalMappingType() {
    return externalMappingType;
  }

  public void setExternalMappingType(ExternalMappingType externalMappingType) {
    this.externalMappingType = externalMappingType;
  }

  public String getUuid() {
    return uuid;
  }

  /**
   * Changes the mapping's identity: a mapping already held in a hash set cannot be found there
   * after this call.
   */
  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public Set<DbAuthRole> getAuthRoles() {
    return authRoles;
  }

  public void setAuthRoles(Set<DbAuthRole> authRoles) {
    this.authRoles = authRoles;
  }

  public DbExternalMapping(String code, ExternalMappingType externalMappingType) {
    this.code = code;
    this.externalMappingType = externalMappingType;
    // A fresh random UUID on every call, so two mappings built with the same code and type are
    // still different.
    this.uuid = UUID.randomUUID().toString();
  }

  @JsonIgnore
  public Set<DbAuthRole> getImmutableAuthRole() {
    // A copy taken now; later changes to the roles do not show in it.
    return ImmutableSet.copyOf(authRoles);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("code", code)
        .add("externalMappingType", externalMappingType)
        .add("uuid", uuid)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbExternalMapping)) {
      return false;
    }
    DbExternalMapping other = (DbExternalMapping) obj;
    // Code, type and roles are ignored.
    return Objects.equal(uuid, other.uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(uuid);
  }
}
