/*
 * Describes a peer entry, bound under cmPeer: a name, a URL, a peer type, a username and password,
 * and a nullable flag about how the user was created. equals and hashCode include the password, so
 * two peers that differ only in password are unequal, while toString masks the password.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cmPeer")
public class ApiCmPeer {
  /**
   * A nullable Boolean, so null is a distinct state from false in equals.
   */
  private Boolean clouderaManagerCreatedUser;
  private String name;
  private String url;
  private ApiCmPeerType type;
  private String username;
  /**
   * Held as plain text in memory and included in both equals and hashCode.
   */
  private String password;

  public ApiCmPeer() {
  }

  public Boolean getClouderaManagerCreatedUser() {
    return clouderaManagerCreatedUser;
  }

  public void setClouderaManagerCreatedUser(Boolean clouderaManagerCreatedUser) {
    this.clouderaManagerCreatedUser = clouderaManagerCreatedUser;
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

  public ApiCmPeerType getType() {
    return type;
  }

  public void setType(ApiCmPeerType type) {
    this.type = type;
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiCmPeer that = (ApiCmPeer) o;
    return Objects.equal(clouderaManagerCreatedUser, that.clouderaManagerCreatedUser) &&
        Objects.equal(name, that.name) &&
        Objects.equal(url, that.url) &&
        Objects.equal(type, that.type) &&
        Objects.equal(username, that.username) &&
        Objects.equal(password, that.password);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(clouderaManagerCreatedUser, name, url, type, username, password);
  }

  @Override
  public String toString() {
    // A non-null password prints as the literal text REDACTED, and a null password prints as null,
    // so the output shows only whether a password is set.
    return MoreObjects.toStringHelper(this)
        .add("clouderaManagerCreatedUser", clouderaManagerCreatedUser)
        .add("name", name)
        .add("url", url)
        .add("type", type)
        .add("username", username)
        .add("password", password == null ? null : "REDACTED")
        .toString();
  }
}
