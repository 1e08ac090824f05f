/*
 * Menu item backed by a Link. Most getters delegate to that link, and the Jackson annotations
 * decide which of them appear in JSON and under which names, such as href, class, disabled and
 * items. CompositeMenuItem and ButtonMenuItem build on it, so changes to the getters reach them
 * too.
 */
package com.wellerix.server.web.common.menu;

import com.wellerix.server.web.common.Link;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

/**
 * Uses a link element.
 *
 */
public class LinkMenuItem implements MenuItem {
  protected final Link link;
  /**
   * This is the item's own class, separate from the link's class. It starts as null and appears in
   * JSON as "clazz" only once it is set to a non-empty value.
   */
  private String clazz = null;

  public LinkMenuItem(String text, String url) {
    this(new Link(text, url));
  }

  public LinkMenuItem(Link link) {
    // A null link fails here with NullPointerException, which protects every getter below, since
    // each one dereferences the link.
    Preconditions.checkNotNull(link);
    this.link = link;
    // This changes the caller's Link object itself, so any other holder of the same Link also sees
    // role=menuitem.
    this.link.setAttr("role", "menuitem");
  }

  @JsonProperty
  public String getType() {
    return "link";
  }

  @JsonIgnore
  public Link getLink() {
    return link;
  }


  @JsonProperty
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @Override
  public String getText() {
    return link.getText();
  }

  /**
   * NON_DEFAULT leaves the property out when it is false, so only disabled links carry it.
   */
  @JsonProperty("disabled")
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  public boolean isDisabled() {
    return link.isDisabled();
  }

  @JsonProperty
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public String getTitle() {
    return link.getTitle();
  }

  @JsonProperty
  public Map<String, String> getAttributesMap() {
    return link.getAttributesMap();
  }

  @JsonProperty("href")
  @Override
  public String getUrl() {
    return link.getUrl();
  }
  /**
   * This is the link's CSS class, written as "class". getClazz below is the item's own class,
   * written as "clazz".
   */
  @JsonProperty("class")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public String getLinkClass() {
    return link.getClazz();
  }

  @JsonProperty
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @Override
  public String getClazz() {
    return clazz;
  }

  @JsonProperty
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @Override
  public String getIconClass() {
    return link.getIconClass();
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("items")
  @Override
  public List<MenuItem> getChildren() {
    // Links are leafs; a null list is left out of the JSON.
    return null;
  }

  /**
   * Starts from the link's string form. For an item with a non-null child list, each child is
   * appended after a space and ends with a newline; a plain link adds nothing.
   */
  @JsonIgnore
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(link.toString());
    if (getChildren() != null) {
      for (MenuItem item : getChildren()) {
        sb.append(" ").append(item.toString()).append("\n");
      }
    }
    return sb.toString();
  }

  @JsonIgnore
  @Override
  public String getId() {
    return link.getId();
  }

  public void setClazz(String clazz) {
    this.clazz = clazz;
  }

  /**
   * CompositeMenuItem overrides this; for a plain link it stays false, and NON_DEFAULT then leaves
   * it out of the JSON.
   */
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  @Override
  public boolean isAlignRight() {
    return false;
  }
}
