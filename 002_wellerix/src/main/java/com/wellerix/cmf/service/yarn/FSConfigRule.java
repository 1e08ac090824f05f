/*
 * Models a scheduling rule that is read and written as JSON: a schedule name, a start time in
 * epoch milliseconds, an active duration, a repeat kind kept as its enum name, and weekdays for
 * weekly rules. The full constructors check these values, but the no-argument constructor leaves
 * them for JSON binding to fill without checks. Equality and hashing use the same four fields and
 * ignore daysOfWeek.
 */
package com.wellerix.cmf.service.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.List;

import org.apache.commons.lang.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic=true)
public class FSConfigRule {
  public enum RepeatType {
    DAILY,
    WEEKLY,
    MONTHLY_BY_DATE,
    ONE_TIME;

    /**
     * Returns null instead of throwing exception for invalid repeat types.
     */
    public static RepeatType checkedValueOf(String repeatType) {
      // Enum.valueOf is exact and case-sensitive, so "weekly" yields null here, just as a null
      // argument does.
      try {
        return RepeatType.valueOf(repeatType);
      } catch (IllegalArgumentException ex) {
        return null;
      } catch (NullPointerException ex) {
        return null;
      }
    }
  }

  @JsonProperty
  public String repeatType;

  @JsonProperty
  public String scheduleName;

  /**
   * The first occurrence of the rule, in milliseconds since the epoch.
   */
  @JsonProperty
  public long firstOccurrence;

  /**
   * The duration of the time intervals during which the ruleset should be active, in milliseconds.
   */
  @JsonProperty
  public long duration;

  /**
   * Optional days of week for the weekly repeat type.
   */
  @JsonProperty
  public List<Integer> daysOfWeek;

  /**
   * Fields stay null or zero until JSON binding sets them, and nothing is validated on this path.
   */
  public FSConfigRule() {}

  public FSConfigRule(String scheduleName, long firstOccurrenceMillis,
                      long durationMillis, RepeatType repeatType,
                      List<Integer> daysOfWeek) {
    Preconditions.checkArgument(StringUtils.isNotBlank(scheduleName));
    Preconditions.checkArgument(firstOccurrenceMillis > 0);
    Preconditions.checkArgument(durationMillis > 0);
    Preconditions.checkNotNull(repeatType);

    // Only WEEKLY needs at least one day; the other repeat types accept a null daysOfWeek.
    if (repeatType == RepeatType.WEEKLY) {
      Preconditions.checkArgument(daysOfWeek != null && daysOfWeek.size() > 0);
    }

    this.firstOccurrence = firstOccurrenceMillis;
    this.duration = durationMillis;
    this.scheduleName = scheduleName;
    // Stores the enum's name, so a WEEKLY rule serializes with repeatType "WEEKLY".
    this.repeatType = repeatType.name();
    this.daysOfWeek = daysOfWeek;
  }

  public FSConfigRule(String scheduleName, long firstOccurrenceMillis,
                      long durationMillis, RepeatType repeatType) {
    // Passes null days, so calling this with WEEKLY fails the weekly check in the full
    // constructor.
    this(scheduleName, firstOccurrenceMillis, durationMillis, repeatType,
        null);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof FSConfigRule)) {
      return false;
    }

    FSConfigRule that = (FSConfigRule) obj;
    return Objects.equal(this.duration, that.duration) &&
        Objects.equal(this.firstOccurrence, that.firstOccurrence) &&
        Objects.equal(this.repeatType, that.repeatType) &&
        Objects.equal(this.scheduleName, that.scheduleName);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields compared in equals, so equal rules share a hash code.
    return Objects.hashCode(duration, firstOccurrence, repeatType,
        scheduleName);
  }
}
