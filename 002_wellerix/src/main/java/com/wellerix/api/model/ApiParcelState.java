/*
 * Carries a progress snapshot as two counter pairs, count against totalCount and progress against
 * totalProgress, plus lists of error and warning messages. Every field is boxed and starts null,
 * so an unset counter stays distinct from zero. JAXB maps it to the parcelState root element, and
 * equals, hashCode and toString cover every field.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "parcelState")
public class ApiParcelState {
  /**
   * These counters are Long rather than long, so readers must check for null before arithmetic, or
   * unboxing throws NullPointerException. No ratio is computed here; a caller dividing progress by
   * totalProgress must also handle a zero total.
   */
  private Long count;
  private Long totalCount;
  private Long progress;
  private Long totalProgress;
  /**
   * The lists are stored and returned as the same reference the caller passed in. List equality
   * depends on order, so the same messages in a different order make two states unequal.
   */
  private List<String> errors;
  private List<String> warnings;

  public ApiParcelState() {
  }

  public Long getCount() {
    return count;
  }

  public void setCount(Long count) {
    this.count = count;
  }

  public Long getTotalCount() {
    return totalCount;
  }

  public void setTotalCount(Long totalCount) {
    this.totalCount = totalCount;
  }

  public Long getProgress() {
    return progress;
  }

  public void setProgress(Long progress) {
    this.progress = progress;
  }

  public Long getTotalProgress() {
    return totalProgress;
  }

  public void setTotalProgress(Long totalProgress) {
    this.totalProgress = totalProgress;
  }

  public List<String> getErrors() {
    return errors;
  }

  public void setErrors(List<String> errors) {
    this.errors = errors;
  }

  public List<String> getWarnings() {
    return warnings;
  }

  public void setWarnings(List<String> warnings) {
    this.warnings = warnings;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiParcelState that = (ApiParcelState) o;
    return Objects.equal(count, that.count) &&
        Objects.equal(totalCount, that.totalCount) &&
        Objects.equal(progress, that.progress) &&
        Objects.equal(totalProgress, that.totalProgress) &&
        Objects.equal(errors, that.errors) &&
        Objects.equal(warnings, that.warnings);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(count, totalCount, progress, totalProgress, errors, warnings);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("count", count)
        .add("totalCount", totalCount)
        .add("progress", progress)
        .add("totalProgress", totalProgress)
        .add("errors", errors)
        .add("warnings", warnings)
        .toString();
  }
}
