/*
 * Holds one peer server's connection details (URL, username, password), its peer type and whether
 * the remote user was created here, as a persistent entity with an id and an optimistic lock
 * version. The public constructor fills every field but the id and the version. Equality and
 * hashing use only the name, the type and the created-remote-user flag, so changing the URL or the
 * credentials keeps the object equal and in the same hash bucket.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A peer management server that this one replicates from or aggregates status of.
 */
public class DbCmPeer implements DbBase {
  private Long id;
  /**
   * The version is kept out of the JSON form; the id is not.
   */
  @JsonIgnore
  private Long optimisticLockVersion;
  private String name;
  private String url;
  private String username;
  private String password;
  private CmPeerType type;
  private boolean createdRemoteUser;

  /**
   * Leaves every reference field null and createdRemoteUser false until the setters fill them.
   */
  DbCmPeer() {
  }

  public DbCmPeer(String name, String url, String username, String password, CmPeerType type, boolean createdRemoteUser) {
    this.name = name;
    this.url = url;
    this.username = username;
    this.password = password;
    this.type = type;
    this.createdRemoteUser = createdRemoteUser;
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

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public CmPeerType getType() {
    return type;
  }

  public void setType(CmPeerType type) {
    this.type = type;
  }

  public void setCreatedRemoteUser(boolean createdRemoteUser) {
    this.createdRemoteUser = createdRemoteUser;
  }

  /**
   * Whether the user on the peer was made by this server, so it is removed with the peer.
   */
  public boolean getCreatedRemoteUser() {
    return createdRemoteUser;
  }

  @Override
  public String toString() {
    // Leaves out the password and the created-remote-user flag.
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("name", name)
        .add("url", url)
        .add("username", username)
        .add("type", type)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbCmPeer)) {
      return false;
    }
    DbCmPeer other = (DbCmPeer) obj;
    // URL, username, password and id do not count: two peers with the same name, type and flag are
    // equal even when they point at different URLs.
    return Objects.equal(name, other.name)
        && Objects.equal(type, other.type)
        && createdRemoteUser == other.createdRemoteUser;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, which keeps the two consistent.
    return Objects.hashCode(name, type, createdRemoteUser);
  }
}
