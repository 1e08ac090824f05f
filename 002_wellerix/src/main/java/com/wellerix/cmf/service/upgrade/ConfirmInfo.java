/*
 * Holds the two texts of a post-upgrade confirmation, a main text and a checkbox label, both fixed
 * at construction and compared by value.
 */
package com.wellerix.cmf.service.upgrade;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Info about a post-upgrade confirmation
 */
public class ConfirmInfo {
  private final String mainText;
  private final String checkboxText;

  public ConfirmInfo(String mainText, String checkboxText) {
    this.mainText = mainText;
    this.checkboxText = checkboxText;
  }

  public String getMainText() {
    return mainText;
  }

  public String getCheckboxText() {
    return checkboxText;
  }

  @Override
  public boolean equals(Object o) {
    // The instanceof test rejects null and other types before the cast.
    if (!(o instanceof ConfirmInfo)) {
      return false;
    }

    ConfirmInfo other = (ConfirmInfo) o;
    // Both fields are compared with Objects.equal, so null texts compare equal to each other.
    return (this == o)
        || ((o != null)
        && Objects.equal(mainText, other.mainText)
        && Objects.equal(checkboxText, other.checkboxText));
  }

  @Override
  public int hashCode() {
    // The hash is built from the same two fields as equals, which keeps the two methods
    // consistent.
    return Objects.hashCode(mainText, checkboxText);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
            .add("mainText", mainText)
            .add("checkboxText", checkboxText)
            .toString();
  }
}
