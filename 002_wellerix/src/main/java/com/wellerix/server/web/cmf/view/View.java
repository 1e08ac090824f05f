package com.wellerix.server.web.cmf.view;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A {@code View} contains a list of {@link Plot}s and has a name.
 */
@JsonIgnoreProperties( ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class View {

  // This constructor is for internal use.
  private View() {
  }

  // Instead of giving out the constructor, we give out this method.
  // This is useful for setting the version (see below).
  public static View create() {
    // The private constructor also starts at the current version through the field initializer.
    // create() sets it explicitly anyway.
    View view = new View();

    // Newly-created views get the latest version.
    view.setVersion(PLOT_AND_VIEW_VERSION_CURRENT);
    return view;
  }
  
  /**
   * Name of the view. This is used as the title of the view (for example, as the title of chart.)
   */
  private String name;

  /**
   * Resource Id to be used for specifying view's display name.
   * Instead of providing the view 'name' explicitly, nameResourceId can be provided.
   * Note that if a value is set for both 'name' and 'nameResourceId' fields
   * then 'name' is ignored for display.
   */
  private String nameResourceId;

  /**
   * Who owns the view.
   */
  private String owner;

  /**
   * Whether the view is created by a user.
   */
  private boolean isUserCreated = true;
  
  /**
   * Whether the view has a flexible layout (which means charts for the view will expand or shrink when the window resizes)
   * By default a view has flexible layout.
   */
  private boolean isFlexibleLayout = true;
  
  /**
   * Whether the view has suppressed warnings (which means that warnings for this view will not be displayed).
   * By default a view does not have suppressed warnings.
   */  
  private boolean suppressWarnings = false;

  /**
   * Version of the view when it's saved.
   * 
   * This value is visible to support unit test serialization testing.
   */
  @VisibleForTesting
  protected static final Integer PLOT_AND_VIEW_VERSION_1 = 1;

  @VisibleForTesting
  protected static final Integer PLOT_AND_VIEW_VERSION_2 = 2;
  
  /**
   * Views whose stored version differs from this value are stamped with it on deserialization, in
   * updateViewIfNecessary.
   */
  @VisibleForTesting
  public static final Integer PLOT_AND_VIEW_VERSION_CURRENT = PLOT_AND_VIEW_VERSION_2;
  
  private Integer version = PLOT_AND_VIEW_VERSION_CURRENT;
  
  /**
   * View's override duration.
   */
  private Long durationOverrideMs = null;

  /**
   * Used to set the correct entity in tsquery validation in the UT. 
   */
  private TimeSeriesEntityType overrideForUnitTestValidation = null;

  /**
   * Plots that comprise the view.
   * This is stored as a list of {@link ViewPlot}s instead of {@link Plot}
   * because there are other data that can be customized per view and not for
   * individual plots.
   */
  private List<ViewPlot> viewPlots = Lists.newLinkedList();

  /**
   * Returns the live list, not a copy, so callers such as ViewBinder.bind can mutate the plots in
   * place.
   */
  public List<ViewPlot> getViewPlots() {
    return viewPlots;
  }

  /**
   * Ignored for serialization; plots are written out only through their ViewPlot wrappers. The
   * result is immutable, but the Plot objects inside it are shared.
   */
  @JsonIgnore
  public List<Plot> getPlots() {
    ImmutableList.Builder<Plot> plots = ImmutableList.<Plot>builder();
    for (ViewPlot vp : viewPlots) {
      plots.add(vp.getPlot());
    }
    return plots.build();
  }

  /**
   * Accepts the older "plots" JSON shape by wrapping each Plot in a ViewPlot. It replaces any
   * existing entries in the current list.
   */
  @JsonProperty("plots")
  public void setPlots(List<Plot> plots) {
    Preconditions.checkNotNull(plots);
    viewPlots.clear();
    for (Plot plot : plots) {
      viewPlots.add(ViewPlot.create(plot));
    }
  }

  /**
   * Stores the caller's list itself, so later changes the caller makes to that list show up in
   * this view.
   */
  public void setViewPlots(List<ViewPlot> viewPlots) {
    Preconditions.checkNotNull(viewPlots);
    this.viewPlots = viewPlots;
  }

  public String getName() {
    return name;
  }

  /**
   * A non-empty nameResourceId takes precedence over name. With neither set, this returns name,
   * which may be null.
   */
  @JsonIgnore
  public String getDisplayName() {
    if (!StringUtils.isEmpty(nameResourceId)) {
      // Handle special aggregate views
      // <prefix>::<aggregateType>.aggregate.name
      if (nameResourceId.endsWith(".aggregate.name")) {
        // For example, "foo.bar::flume_sink.aggregate.name" becomes "foo.bar::flume_sink", which
        // splits into parts[0] "foo.bar" and parts[1] "flume_sink". An id without "::" throws
        // ArrayIndexOutOfBoundsException.
        String nameArgs = nameResourceId.substring(0, nameResourceId.length() - ".aggregate.name".length());
        String[] parts = nameArgs.split("::");
        // The comparisons below use upper case, so the entity part of the id is case-insensitive.
        String entity = parts[1].toUpperCase();

        if (entity.equals("FLUME_CHANNEL")) {
          return I18n.t("message.metrics.aggregate_view",
                        I18n.t("common.entity.timeseriesentitytype.flume_channel.name"), I18n.t(parts[0]));
        }else if (entity.equals("FLUME_SOURCE")) {
          return I18n.t("message.metrics.aggregate_view",
                        I18n.t("common.entity.timeseriesentitytype.flume_source.name"), I18n.t(parts[0]));
        } else if (entity.equals("FLUME_SINK")) {
          return I18n.t("message.metrics.aggregate_view",
                        I18n.t("common.entity.timeseriesentitytype.flume_sink.name"), I18n.t(parts[0]));
        } else if (entity.equals(MonitoringTypes.YARN_POOL_ENTITY_TYPE.toString())) {
          return I18n.t("message.metrics.aggregate_view",
                        I18n.t("common.entity.timeseriesentitytype.yarn_pool.name"), I18n.t(parts[0]));
        } else {
          return I18n.t("message.metrics.aggregate_view", Humanize.humanizeRoleType(entity), I18n.t(parts[0]));
        }
      } else {
        return I18n.t(nameResourceId);
      }
    } else {
      return name;
    }
  }

  public void setName(String name) {
    Preconditions.checkNotNull(name);
    this.name = name;
  }
  
  public void setNameResourceId(String nameResourceId) {
    this.nameResourceId = nameResourceId;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getOwner() {
    return owner;
  }

  /**
   * Makes a deep copy: every ViewPlot is copied through p.copy(), so binding the copy leaves this
   * view's plots untouched.
   */
  public View copy() {
    // The copy keeps the current version from the field initializer, not this view's version. The
    // unit-test override is not copied.
    View copy = new View();
    // This guard is needed because setName rejects null.
    if (name != null) {
      copy.setName(name);
    }
    if (nameResourceId != null) {
      copy.setNameResourceId(nameResourceId);
    }
    copy.setOwner(owner);
    copy.setUserCreated(isUserCreated);
    copy.setFlexibleLayout(isFlexibleLayout);
    copy.setSuppressWarnings(suppressWarnings);
    copy.setDurationOverrideMs(durationOverrideMs);
    copy.setViewPlots(Lists.<ViewPlot>newArrayListWithCapacity(viewPlots.size()));
    for (ViewPlot p : viewPlots) {
      copy.getViewPlots().add(p.copy());
    }
    return copy;
  }
  
  /**
   * Update the current view to the current version.
   */
  public void updateToCurrentVersion() {
    setVersion(PLOT_AND_VIEW_VERSION_CURRENT);
  }

  public boolean isUserCreated() {
    return isUserCreated;
  }
  
  public void setUserCreated(boolean isUserCreated) {
    this.isUserCreated = isUserCreated;
  }

  public boolean isFlexibleLayout() {
    return isFlexibleLayout;
  }

  public void setFlexibleLayout(boolean isFlexibleLayout) {
    this.isFlexibleLayout = isFlexibleLayout;
  }

  public boolean getSuppressWarnings() {
    return suppressWarnings;
  }
  
  public void setSuppressWarnings(boolean suppressWarnings) {
    this.suppressWarnings = suppressWarnings;
  }

  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  public Long getdurationOverrideMs() {
    return durationOverrideMs;
  }

  public void setDurationOverrideMs(Long durationOverrideMs) {
    this.durationOverrideMs = durationOverrideMs;
  }

  @JsonIgnore
  public TimeSeriesEntityType getOverrideForUnitTestValidation() {
    return overrideForUnitTestValidation;
  }

  @JsonIgnore
  public void setOverrideForUnitTestValidation(TimeSeriesEntityType overrideForUnitTestValidation) {
    this.overrideForUnitTestValidation = overrideForUnitTestValidation;
  }

  /**
   * Duplicate tsqueries collapse into a single entry. Plot order is not preserved.
   */
  @JsonIgnore
  public Set<String> getTsqueries() {
    Set<String> ret = Sets.<String>newHashSet();
    for (ViewPlot viewPlot : this.viewPlots) {
      ret.add(viewPlot.getPlot().getTsquery());
    }
    return ret;
  }
  
  /**
   * overrideForUnitTestValidation takes no part in equality or hashing, so views that differ only
   * in that field compare equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof View)) {
      return false;
    }
    View other = (View)obj;
    return Objects.equal(this.isUserCreated, other.isUserCreated) &&
        Objects.equal(this.isFlexibleLayout, other.isFlexibleLayout) &&
        Objects.equal(this.name, other.name) &&
        Objects.equal(this.nameResourceId, other.nameResourceId) &&
        Objects.equal(this.owner, other.owner) &&
        Objects.equal(this.viewPlots, other.viewPlots) &&
        Objects.equal(this.suppressWarnings, other.suppressWarnings) &&
        Objects.equal(this.version, other.version) &&
        Objects.equal(this.durationOverrideMs, other.durationOverrideMs);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(
        this.isUserCreated,
        this.isFlexibleLayout,
        this.name,
        this.nameResourceId,
        this.owner,
        this.viewPlots,
        this.suppressWarnings,
        this.version,
        this.durationOverrideMs);
  }

  /**
   * Deserializes a json stream into a {@code View}.
   * NOTE: This updates the view version as it is deserialized.
   */
  public static View fromJson(InputStream stream) {
    // Input that is null returns null rather than throwing an exception.
    if (stream == null) {
      return null;
    }
    return updateViewIfNecessary(JsonUtil.valueFromStream(View.class, stream));
  }

  /**
   * Deserializes a json string into a {@code View}.
   * NOTE: This updates the view version as it is deserialized.
   */
  public static View fromJson(String json) {
    if (json == null) {
      return null;
    }
    return updateViewIfNecessary(JsonUtil.valueFromString(View.class, json));
  }

  /**
   * Updates the view version if necessary.
   */
  private static View updateViewIfNecessary(View view) {
    // Any version other than the current one is simply relabelled, including null or a newer
    // value. No plot data is converted.
    if (!PLOT_AND_VIEW_VERSION_CURRENT.equals(view.getVersion())) {
      view.updateToCurrentVersion();
    }
    return view;
  }

  /** Builder for simpler {@code View} object creation. */
  public static class Builder {
    private String name;
    private String nameResourceId;
    private String owner;
    private boolean isUserCreated = false;
    private boolean isFlexibleLayout = true;
    private boolean suppressWarnings = false;
    private Long durationOverrideMs = null;
    private List<ViewPlot> viewPlots = Lists.newArrayList();
    private TimeSeriesEntityType overrideForUnitTestValidation = null;

    public Builder setName(String name) {
      Preconditions.checkNotNull(name);
      this.name = name;
      return this;
    }

    public Builder setNameResourceId(String nameResourceId) {
      Preconditions.checkNotNull(nameResourceId);
      this.nameResourceId = nameResourceId;
      return this;
    }

    public Builder setOwner(String owner) {
      this.owner = owner;
      return this;
    }

    public Builder setUserCreated(boolean isUserCreated) {
      this.isUserCreated = isUserCreated;
      return this;
    }

    public boolean isFlexibleLayout() {
      return isFlexibleLayout;
    }

    /**
     * This setter returns void rather than the Builder, so it cannot be chained like the others.
     */
    public void setFlexibleLayout(boolean isFlexibleLayout) {
      this.isFlexibleLayout = isFlexibleLayout;
    }

    public Builder setSuppressWarnings(boolean suppressWarnings) {
      this.suppressWarnings = suppressWarnings;
      return this;
    }

    public Builder setDurationOverrideMs(Long durationOverrideMs) {
      this.durationOverrideMs = durationOverrideMs;
      return this;
    }

    /**
     * Keeps the caller's list as-is; later add*Plot calls and the built view both write into it.
     */
    public Builder setViewPlots(List<ViewPlot> viewPlots) {
      this.viewPlots = viewPlots;
      return this;
    }

    public Builder addViewPlots(List<ViewPlot> viewPlots) {
      this.viewPlots.addAll(viewPlots);
      return this;
    }

    public Builder addViewPlot(ViewPlot viewPlot) {
      this.viewPlots.add(viewPlot);
      return this;

    }

    /**
     * Clears the current list, which may be a list the caller passed to setViewPlots.
     */
    public Builder setPlots(List<Plot> plots) {
      viewPlots.clear();
      return addPlots(plots);
    }

    public Builder addPlots(List<Plot> plots) {
      for (Plot plot : plots) {
        addPlot(plot);
      }
      return this;
    }

    public Builder addPlot(Plot plot) {
      viewPlots.add(ViewPlot.create(plot));
      return this;
    }

    public Builder setOverrideForUnitTestValidation(TimeSeriesEntityType overrideForUnitTestValidation) {
      this.overrideForUnitTestValidation = overrideForUnitTestValidation;
      return this;
    }

    public View build() {
      Preconditions.checkNotNull(this.viewPlots);

      View view = View.create();
      // This guard is needed because View.setName rejects null; an unset name stays null on the
      // view.
      if (this.name != null) {
        view.setName(this.name);
      }
      view.setNameResourceId(this.nameResourceId);
      view.setOwner(this.owner);
      view.setViewPlots(this.viewPlots);
      view.setUserCreated(this.isUserCreated);
      view.setFlexibleLayout(this.isFlexibleLayout);
      view.setSuppressWarnings(this.suppressWarnings);
      view.setOverrideForUnitTestValidation(this.overrideForUnitTestValidation);
      view.setDurationOverrideMs(this.durationOverrideMs);
      return view;
    }
  }
}
