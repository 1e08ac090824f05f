/*
 * Keeps a process-wide registry of entity types and the builder that creates them. Each built-in
 * constant below is made through builtIn, hostPart or flumeComponent and goes through register,
 * which adds it to TYPES, indexes service and role types in BY_SUBJECT and validRoles, and clears
 * the ANCESTORS cache. A type stores its attributes and parents only as names, and the instance
 * getters look those names up in the registries on every call. getAncestors walks parent links and
 * caches the result per type name until register, remove or resetDescendentTypes clears the cache.
 */
package com.wellerix.cmon;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The type of an entity that has time series: a host, a disk, a service or role type, an HBase
 * table, ... Each type has a category (the name of a category type such as "HOST", "ROLE" or
 * "SERVICE"), immutable and mutable attributes (its own and those of its ancestors), the
 * attributes that make up its entity names, and parent types that its metrics aggregate into.
 * Types are registered by name in a global registry; the built-in ones by {@link MonitoringTypes},
 * the others from service and monitoring descriptors. Equality is by name.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class TimeSeriesEntityType {

  /** The largest number of entities of a type that one deployment is expected to have. */
  public enum Cardinality {
    SMALL,
    MEDIUM,
    LARGE,
    VERY_LARGE
  }

  /** One attribute of an entity name; entity names join the values of their components. */
  public static class NameComponent {
    /**
     * Never null, since the constructor rejects null, so equals and hashCode can use it without
     * checks.
     */
    private final TimeSeriesAttribute attribute;

    public NameComponent(TimeSeriesAttribute attribute) {
      this.attribute = Preconditions.checkNotNull(attribute);
    }

    public TimeSeriesAttribute getAttribute() {
      return attribute;
    }

    /**
     * Two components are equal when their attributes are equal, which for TimeSeriesAttribute
     * means the same attribute name.
     */
    @Override
    public boolean equals(Object o) {
      return o instanceof NameComponent && attribute.equals(((NameComponent) o).attribute);
    }

    @Override
    public int hashCode() {
      return attribute.hashCode();
    }

    @Override
    public String toString() {
      return attribute.toString();
    }
  }

  /**
   * isServiceType and isRoleType compare the category against these two strings.
   */
  public static final String SERVICE_CATEGORY = "SERVICE";
  public static final String ROLE_CATEGORY = "ROLE";

  /**
   * Static fields are set up in textual order, so these maps and sets must stay declared above
   * HOST and the other constants: their initializers call register, which would hit null maps if
   * the constants came first.
   */
  private static final Map<String, TimeSeriesEntityType> TYPES =
      Collections.synchronizedMap(new LinkedHashMap<String, TimeSeriesEntityType>());
  // Service and role types by the name of their subject type ("HDFS", "HDFS-DATANODE").
  private static final Map<String, TimeSeriesEntityType> BY_SUBJECT =
      new ConcurrentHashMap<String, TimeSeriesEntityType>();
  /**
   * Only setInitialized and isInitialized touch this flag; volatile makes a value set on one
   * thread visible to readers on other threads.
   */
  private static volatile boolean initialized = false;
  // The ancestors of each type, cached until the registry changes.
  private static final Map<String, Set<TimeSeriesEntityType>> ANCESTORS =
      new ConcurrentHashMap<String, Set<TimeSeriesEntityType>>();

  /** The role entity types; the set grows as role types are registered. */
  public static final Set<TimeSeriesEntityType> validRoles = Sets.newConcurrentHashSet();

  /** Orders types by category, then name. */
  public static final Comparator<TimeSeriesEntityType> CATEGORY_COMPARATOR =
      new Comparator<TimeSeriesEntityType>() {
        // The category comes first, so all types of one category stay together. For example, DISK
        // (category "DISK") sorts before HOST (category "HOST"), and two types of category ROLE
        // are ordered by name.
        @Override
        public int compare(TimeSeriesEntityType a, TimeSeriesEntityType b) {
          int c = a.category.compareTo(b.category);
          return c != 0 ? c : a.name.compareTo(b.name);
        }
      };

  // The category types of hosts and their parts, and of Flume components.
  public static final TimeSeriesEntityType HOST = builtIn("HOST", Cardinality.LARGE)
      .setImmutableAttributes(MonitoringTypes.Attributes.HOST_ATTRIBUTES)
      .setMutableAttributes(MonitoringTypes.Attributes.HOST_MUTABLE_ATTRIBUTES)
      .setNameFormat(MonitoringTypes.Attributes.HOST_ID)
      .setEntityDisplayNameFormat("$hostname")
      .setParents("RACK", "CLUSTER")
      .setWorkAggregationTarget(true)
      .buildAndRegister();
  /**
   * The display format is "$", then the attribute's name (its toString), then " ($hostname)".
   */
  public static final TimeSeriesEntityType DISK = hostPart("DISK",
      MonitoringTypes.Attributes.DEVICE);
  public static final TimeSeriesEntityType NETWORK_INTERFACE = hostPart("NETWORK_INTERFACE",
      MonitoringTypes.Attributes.INTERFACE);
  public static final TimeSeriesEntityType FILESYSTEM = hostPart("FILESYSTEM",
      MonitoringTypes.Attributes.MOUNTPOINT);
  public static final TimeSeriesEntityType DIRECTORY = hostPart("DIRECTORY",
      MonitoringTypes.Attributes.PATH);
  /**
   * All three Flume categories share the same four immutable attributes and name their entities by
   * role name, then Flume component; they declare no parents.
   */
  public static final TimeSeriesEntityType FLUME_SOURCE = flumeComponent("FLUME_SOURCE");
  public static final TimeSeriesEntityType FLUME_CHANNEL = flumeComponent("FLUME_CHANNEL");
  public static final TimeSeriesEntityType FLUME_SINK = flumeComponent("FLUME_SINK");
  // The categories of the activities (MapReduce jobs) and their task attempts, short-lived and
  // with no page of their own; metric listings name them as metric sources (e.g. "ACTIVITY").
  public static final TimeSeriesEntityType ACTIVITY = builtIn("ACTIVITY", Cardinality.VERY_LARGE)
      .setLongLived(false).setLinkableInCMUI(false).buildAndRegister();
  /**
   * Apart from what builtIn sets, no attributes, name format or parents are given, so those stay
   * the builder's empty defaults.
   */
  public static final TimeSeriesEntityType ATTEMPT = builtIn("ATTEMPT", Cardinality.VERY_LARGE)
      .setLongLived(false).setLinkableInCMUI(false).buildAndRegister();

  /**
   * The category is set to the name, so every type made here is a category type; callers then add
   * attributes, formats and parents before calling buildAndRegister.
   */
  private static Builder builtIn(String name, Cardinality cardinality) {
    return new Builder().setNameAndCategory(name).setBuiltIn(true).setLongLived(true)
        .setLinkableInCMUI(true).setWorstExpectedCardinality(cardinality);
  }

  /**
   * The one attribute given is the type's only own immutable attribute; the parent HOST is stored
   * by name, so getImmutableAttributes also returns HOST's attributes and those of HOST's
   * ancestors.
   */
  private static TimeSeriesEntityType hostPart(String name, TimeSeriesAttribute nameAttribute) {
    return builtIn(name, Cardinality.VERY_LARGE)
        .setImmutableAttributes(ImmutableSet.of(nameAttribute))
        .setNameFormat(MonitoringTypes.Attributes.HOST_ID, nameAttribute)
        .setEntityDisplayNameFormat("$" + nameAttribute + " ($hostname)")
        .setParents("HOST")
        .buildAndRegister();
  }

  private static TimeSeriesEntityType flumeComponent(String name) {
    return builtIn(name, Cardinality.LARGE)
        .setImmutableAttributes(ImmutableSet.of(MonitoringTypes.Attributes.ROLE_NAME,
            MonitoringTypes.Attributes.SERVICE_NAME, MonitoringTypes.Attributes.HOST_ID,
            MonitoringTypes.Attributes.FLUME_COMPONENT))
        .setNameFormat(MonitoringTypes.Attributes.ROLE_NAME,
            MonitoringTypes.Attributes.FLUME_COMPONENT)
        .setEntityDisplayNameFormat("$flumeComponent ($roleName)")
        .buildAndRegister();
  }

  private String name;
  private String category;
  private String nameForAggregateMetrics;
  /**
   * These hold names, not objects; the getters resolve them on each call, so a name whose
   * attribute or type is no longer registered makes the attribute getters throw and getParents
   * skip that parent.
   */
  private Set<String> immutableAttributes = ImmutableSet.of();
  private Set<String> mutableAttributes = ImmutableSet.of();
  private List<String> nameFormat = ImmutableList.of();
  private Set<String> parents = ImmutableSet.of();
  private String entityDisplayNameFormat;
  private boolean longLived;
  private String csdServiceName;
  /**
   * Also the builder's default, so a type built without setWorstExpectedCardinality gets
   * VERY_LARGE.
   */
  private Cardinality worstExpectedCardinality = Cardinality.VERY_LARGE;
  private boolean builtIn;
  private String associatedServiceType;
  private String associatedRoleType;
  private boolean linkableInCMUI;
  private boolean workAggregationTarget;
  private String displayName;
  private String description;

  // For JSON.
  private TimeSeriesEntityType() {
  }

  /**
   * Name and category are required and a missing one throws NullPointerException; the collections
   * are copied into immutable ones, so the type shares no collection with the builder.
   */
  private TimeSeriesEntityType(Builder b) {
    this.name = Preconditions.checkNotNull(b.name);
    this.category = Preconditions.checkNotNull(b.category);
    this.nameForAggregateMetrics = b.nameForAggregateMetrics;
    this.immutableAttributes = ImmutableSet.copyOf(b.immutableAttributes);
    this.mutableAttributes = ImmutableSet.copyOf(b.mutableAttributes);
    this.nameFormat = ImmutableList.copyOf(b.nameFormat);
    this.parents = ImmutableSet.copyOf(b.parents);
    this.entityDisplayNameFormat = b.entityDisplayNameFormat;
    this.longLived = b.longLived;
    this.csdServiceName = b.csdServiceName;
    this.worstExpectedCardinality = b.worstExpectedCardinality;
    this.builtIn = b.builtIn;
    this.associatedServiceType = b.associatedServiceType;
    this.associatedRoleType = b.associatedRoleType;
    this.linkableInCMUI = b.linkableInCMUI;
    this.workAggregationTarget = b.workAggregationTarget;
    this.displayName = b.displayName;
    this.description = b.description;
  }

  /**
   * Fields left unset keep the defaults below: empty sets and lists, VERY_LARGE, false flags and
   * null strings. Either setNameAndCategory, or setName together with setCategory, must be called
   * before buildAndRegister.
   */
  public static class Builder {
    private String name;
    private String category;
    private String nameForAggregateMetrics;
    private Set<String> immutableAttributes = ImmutableSet.of();
    private Set<String> mutableAttributes = ImmutableSet.of();
    private List<String> nameFormat = ImmutableList.of();
    private Set<String> parents = ImmutableSet.of();
    private String entityDisplayNameFormat;
    private boolean longLived;
    private String csdServiceName;
    private Cardinality worstExpectedCardinality = Cardinality.VERY_LARGE;
    private boolean builtIn;
    private String associatedServiceType;
    private String associatedRoleType;
    private boolean linkableInCMUI;
    private boolean workAggregationTarget;
    private String displayName;
    private String description;

    /** Sets both the name and the category: the type is a category type. */
    public Builder setNameAndCategory(String name) {
      this.name = name;
      this.category = name;
      return this;
    }

    /**
     * Use together with setCategory for a type that belongs to a category without being one, such
     * as a role type whose category is ROLE.
     */
    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setCategory(String category) {
      this.category = category;
      return this;
    }

    public Builder setNameForAggregateMetrics(String nameForAggregateMetrics) {
      this.nameForAggregateMetrics = nameForAggregateMetrics;
      return this;
    }

    /**
     * Only the names are kept; if an attribute given here is not registered, the attribute getters
     * will later fail on it with a NullPointerException.
     */
    public Builder setImmutableAttributes(Set<TimeSeriesAttribute> attributes) {
      this.immutableAttributes = toNames(attributes);
      return this;
    }

    public Builder setMutableAttributes(Set<TimeSeriesAttribute> attributes) {
      this.mutableAttributes = toNames(attributes);
      return this;
    }

    /**
     * Each name must already be registered when this runs, otherwise a NullPointerException names
     * it; a null collection sets an empty set and duplicate names collapse.
     */
    public Builder setImmutableAttributesByName(Collection<String> names) {
      this.immutableAttributes = toNames(convertAttributeNamesSet(names));
      return this;
    }

    public Builder setMutableAttributesByName(Collection<String> names) {
      this.mutableAttributes = toNames(convertAttributeNamesSet(names));
      return this;
    }

    /**
     * The order of the arguments is the order of the name components, and a repeated attribute is
     * kept twice.
     */
    public Builder setNameFormat(TimeSeriesAttribute... attributes) {
      ImmutableList.Builder<String> b = ImmutableList.builder();
      for (TimeSeriesAttribute a : attributes) {
        b.add(a.toString());
      }
      this.nameFormat = b.build();
      return this;
    }

    /**
     * Order and repeats are kept, each name must already be registered, and a null list gives an
     * empty format.
     */
    public Builder setNameFormatByName(List<String> names) {
      ImmutableList.Builder<String> b = ImmutableList.builder();
      for (NameComponent c : convertNameFormat(names)) {
        b.add(c.getAttribute().toString());
      }
      this.nameFormat = b.build();
      return this;
    }

    /**
     * The names need not be registered yet; getParents skips any that are still unknown when it
     * runs. Repeated names collapse into one.
     */
    public Builder setParents(String... parentNames) {
      this.parents = ImmutableSet.copyOf(parentNames);
      return this;
    }

    public Builder setParents(Set<TimeSeriesEntityType> parentTypes) {
      ImmutableSet.Builder<String> b = ImmutableSet.builder();
      for (TimeSeriesEntityType t : parentTypes) {
        b.add(t.name);
      }
      this.parents = b.build();
      return this;
    }

    /**
     * Unlike the String... overload, every name must already be registered here, otherwise a
     * NullPointerException names it; null gives no parents.
     */
    public Builder setParentsByName(Collection<String> names) {
      return setParents(convertTypeNamesSet(names));
    }

    public Builder setEntityDisplayNameFormat(String format) {
      this.entityDisplayNameFormat = format;
      return this;
    }

    public Builder setLongLived(boolean longLived) {
      this.longLived = longLived;
      return this;
    }

    public Builder setCsdServiceName(String csdServiceName) {
      this.csdServiceName = csdServiceName;
      return this;
    }

    public Builder setWorstExpectedCardinality(Cardinality cardinality) {
      this.worstExpectedCardinality = cardinality;
      return this;
    }

    public Builder setBuiltIn(boolean builtIn) {
      this.builtIn = builtIn;
      return this;
    }

    public Builder setAssociatedServiceType(String serviceType) {
      this.associatedServiceType = serviceType;
      return this;
    }

    public Builder setAssociatedRoleType(String roleType) {
      this.associatedRoleType = roleType;
      return this;
    }

    public Builder setLinkableInCMUI(boolean linkable) {
      this.linkableInCMUI = linkable;
      return this;
    }

    public Builder setWorkAggregationTarget(boolean target) {
      this.workAggregationTarget = target;
      return this;
    }

    public Builder setDisplayName(String displayName) {
      this.displayName = displayName;
      return this;
    }

    public Builder setDescription(String description) {
      this.description = description;
      return this;
    }

    /**
     * If the name is already taken, register throws IllegalStateException and the new type is not
     * added; the one already registered stays.
     */
    public TimeSeriesEntityType buildAndRegister() {
      TimeSeriesEntityType type = new TimeSeriesEntityType(this);
      register(type);
      return type;
    }

    /**
     * The stored strings are the attributes' names, since TimeSeriesAttribute.toString returns its
     * name.
     */
    private static Set<String> toNames(Set<TimeSeriesAttribute> attributes) {
      ImmutableSet.Builder<String> b = ImmutableSet.builder();
      for (TimeSeriesAttribute a : attributes) {
        b.add(a.toString());
      }
      return b.build();
    }

    /** The registered attributes of these names; a null collection gives an empty set. */
    public static Set<TimeSeriesAttribute> convertAttributeNamesSet(Collection<String> names) {
      ImmutableSet.Builder<TimeSeriesAttribute> b = ImmutableSet.builder();
      if (names != null) {
        for (String n : names) {
          TimeSeriesAttribute a = TimeSeriesAttribute.fromString(n);
          Preconditions.checkNotNull(a, "No attribute found called " + n);
          b.add(a);
        }
      }
      return b.build();
    }

    /** The name components of these attribute names; a null list gives an empty list. */
    public static List<NameComponent> convertNameFormat(List<String> names) {
      ImmutableList.Builder<NameComponent> b = ImmutableList.builder();
      if (names != null) {
        // The ordered helper keeps order and repeats, which a name format needs, while
        // convertAttributeNamesSet drops repeats.
        for (TimeSeriesAttribute a : convertAttributeNamesSetOrdered(names)) {
          b.add(new NameComponent(a));
        }
      }
      return b.build();
    }

    /**
     * Callers must pass a non-null list; convertNameFormat checks for null before calling.
     */
    private static List<TimeSeriesAttribute> convertAttributeNamesSetOrdered(List<String> names) {
      List<TimeSeriesAttribute> ret = Lists.newArrayList();
      for (String n : names) {
        TimeSeriesAttribute a = TimeSeriesAttribute.fromString(n);
        Preconditions.checkNotNull(a, "No attribute found called " + n);
        ret.add(a);
      }
      return ret;
    }

    /** The registered types of these names; a null collection gives an empty set. */
    public static Set<TimeSeriesEntityType> convertTypeNamesSet(Collection<String> names) {
      ImmutableSet.Builder<TimeSeriesEntityType> b = ImmutableSet.builder();
      if (names != null) {
        for (String n : names) {
          // This goes through fromString, so it also loads the built-in types before the lookup.
          TimeSeriesEntityType t = fromString(n);
          Preconditions.checkNotNull(t, "No entity type found called " + n);
          b.add(t);
        }
      }
      return b.build();
    }
  }

  // Registry.

  public static void register(TimeSeriesEntityType type) {
    Preconditions.checkNotNull(type);
    // putIfAbsent on the synchronized map is done under the map's lock, so two threads registering
    // the same name cannot both succeed; the loser gets IllegalStateException.
    TimeSeriesEntityType existing = TYPES.putIfAbsent(type.name, type);
    Preconditions.checkState(existing == null,
        "Entity type " + type.name + " is already registered");
    // A service type is keyed by its service type string, a role type by SubjectType.toString of
    // its service and role types; only role types go into validRoles.
    if (type.isServiceType()) {
      BY_SUBJECT.put(type.associatedServiceType, type);
    } else if (type.isRoleType()) {
      BY_SUBJECT.put(SubjectType.toString(type.associatedServiceType, type.associatedRoleType),
          type);
      validRoles.add(type);
    }
    // A new type may be a parent that other types already named, so every cached ancestor set may
    // now be out of date.
    ANCESTORS.clear();
  }

  /**
   * Collection.remove on the values view drops one entry equal to the type, which is enough
   * because register adds each type under at most one key. An unknown name changes nothing but the
   * cache.
   */
  public static void remove(String name) {
    TimeSeriesEntityType type = TYPES.remove(name);
    if (type != null) {
      BY_SUBJECT.values().remove(type);
      validRoles.remove(type);
    }
    // Cleared even when nothing was removed, which costs only a recomputation.
    ANCESTORS.clear();
  }

  public static boolean isInitialized() {
    return initialized;
  }

  /**
   * Nothing in this class reads the flag to change its own behaviour; callers decide what it
   * means.
   */
  public static void setInitialized(boolean value) {
    initialized = value;
  }

  /**
   * Forgets the cached relations between types (the ancestors of each type), after types were
   * added or removed.
   */
  public static void resetDescendentTypes() {
    // Clears the same cache that register and remove clear, for callers that changed relations
    // another way.
    ANCESTORS.clear();
  }

  public static TimeSeriesEntityType fromString(String name) {
    // The built-in types are registered when MonitoringTypes loads.
    MonitoringTypes.touch();
    return name == null ? null : TYPES.get(name);
  }

  public static TimeSeriesEntityType fromServiceType(String serviceType) {
    return serviceType == null ? null : BY_SUBJECT.get(serviceType);
  }

  /**
   * Either null gives null; otherwise the key is built the same way register builds it for role
   * types.
   */
  public static TimeSeriesEntityType fromRoleType(String serviceType, String roleType) {
    if (serviceType == null || roleType == null) {
      return null;
    }
    return BY_SUBJECT.get(SubjectType.toString(serviceType, roleType));
  }

  /**
   * A copy in registration order, because TYPES is a LinkedHashMap.
   */
  public static Collection<TimeSeriesEntityType> getAllTypes() {
    return snapshot();
  }

  /** The types whose name is their category, e.g. HOST or DISK. */
  public static Collection<TimeSeriesEntityType> getCategoryTypes() {
    // Filters a copy of the registry, so the result keeps registration order and later
    // registrations do not change it.
    ImmutableList.Builder<TimeSeriesEntityType> b = ImmutableList.builder();
    for (TimeSeriesEntityType t : snapshot()) {
      if (t.isCategoryType()) {
        b.add(t);
      }
    }
    return b.build();
  }

  public static Collection<TimeSeriesEntityType> getServiceTypes() {
    ImmutableList.Builder<TimeSeriesEntityType> b = ImmutableList.builder();
    for (TimeSeriesEntityType t : snapshot()) {
      if (t.isServiceType()) {
        b.add(t);
      }
    }
    return b.build();
  }

  public static Collection<TimeSeriesEntityType> getRoleTypes() {
    // The order follows the concurrent set and is not registration order, unlike the other listing
    // methods.
    return ImmutableList.copyOf(validRoles);
  }

  // Instance members.

  public String getCategory() {
    return category;
  }

  public boolean isCategoryType() {
    // For example HOST, whose name and category are both "HOST", or any type made through
    // setNameAndCategory.
    return name.equals(category);
  }

  public boolean isServiceType() {
    // A type of category SERVICE that also has a role type is neither a service type nor a role
    // type, since isRoleType needs category ROLE.
    return SERVICE_CATEGORY.equals(category) && associatedServiceType != null
        && associatedRoleType == null;
  }

  public boolean isRoleType() {
    // The associated service type is not checked here; it is only used to build the BY_SUBJECT key
    // in register.
    return ROLE_CATEGORY.equals(category) && associatedRoleType != null;
  }

  public String getAssociatedServiceType() {
    return associatedServiceType;
  }

  public String getAssociatedRoleType() {
    return associatedRoleType;
  }

  public String getNameForAggregateMetrics() {
    return nameForAggregateMetrics;
  }

  public String getEntityDisplayNameFormat() {
    return entityDisplayNameFormat;
  }

  public boolean isLongLived() {
    return longLived;
  }

  public String getCsdServiceName() {
    return csdServiceName;
  }

  public Cardinality getWorstExpectedCardinality() {
    return worstExpectedCardinality;
  }

  public boolean isBuiltIn() {
    return builtIn;
  }

  public boolean isLinkableInCMUI() {
    return linkableInCMUI;
  }

  public boolean isWorkAggregationTarget() {
    return workAggregationTarget;
  }

  public String getDisplayName() {
    return displayName == null ? name : displayName;
  }

  public String getDescription() {
    return description == null ? getDisplayName() : description;
  }

  /** The immutable attributes that this type itself declares. */
  public Set<TimeSeriesAttribute> getOwnImmutableAttributes() {
    // Builds a new set on every call and throws NullPointerException if a stored attribute name is
    // no longer registered.
    return Builder.convertAttributeNamesSet(immutableAttributes);
  }

  /** The immutable attributes of this type and of all its ancestors. */
  public Set<TimeSeriesAttribute> getImmutableAttributes() {
    // For example DISK yields its own device attribute plus the immutable attributes of HOST and
    // of HOST's registered parents; shared attributes appear once.
    Set<TimeSeriesAttribute> ret = Sets.newHashSet(getOwnImmutableAttributes());
    for (TimeSeriesEntityType ancestor : getAncestors()) {
      ret.addAll(ancestor.getOwnImmutableAttributes());
    }
    return ImmutableSet.copyOf(ret);
  }

  public Set<TimeSeriesAttribute> getMutableAttributes() {
    // Only this type's own mutable attributes; unlike getImmutableAttributes, ancestors are not
    // added.
    return Builder.convertAttributeNamesSet(mutableAttributes);
  }

  public List<NameComponent> getNameFormat() {
    // A new list on every call, resolved from the stored names in their stored order.
    return Builder.convertNameFormat(nameFormat);
  }

  /** The registered parent types. */
  public Set<TimeSeriesEntityType> getParents() {
    ImmutableSet.Builder<TimeSeriesEntityType> b = ImmutableSet.builder();
    // Unregistered parent names are skipped silently, so HOST's parents RACK and CLUSTER only
    // appear once types of those names are registered.
    for (String p : parents) {
      TimeSeriesEntityType t = fromString(p);
      if (t != null) {
        b.add(t);
      }
    }
    return b.build();
  }

  /** The parents, their parents and so on. */
  public Set<TimeSeriesEntityType> getAncestors() {
    // The cache is keyed by type name and filled lazily; two threads may compute the same entry at
    // once and both store equal sets.
    Set<TimeSeriesEntityType> cached = ANCESTORS.get(name);
    if (cached != null) {
      return cached;
    }
    Set<TimeSeriesEntityType> ret = Sets.newLinkedHashSet();
    // Depth-first walk with an explicit stack. Tracing DISK: the stack holds HOST; HOST is popped
    // and added, then its registered parents are pushed; each popped type not yet in the set is
    // added and its parents pushed.
    List<TimeSeriesEntityType> todo = Lists.newArrayList(getParents());
    while (!todo.isEmpty()) {
      TimeSeriesEntityType t = todo.remove(todo.size() - 1);
      // add returns false for a type already seen, so its parents are not pushed again, which ends
      // the walk even when parent links form a cycle.
      if (ret.add(t)) {
        todo.addAll(t.getParents());
      }
    }
    // Stored immutable because the same set is handed to every caller.
    cached = ImmutableSet.copyOf(ret);
    ANCESTORS.put(name, cached);
    return cached;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TimeSeriesEntityType && name.equals(((TimeSeriesEntityType) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }

  private static List<TimeSeriesEntityType> snapshot() {
    // Iterating a Collections.synchronizedMap view needs the map's own lock, so the copy is made
    // inside it; callers then iterate the copy without holding the lock.
    synchronized (TYPES) {
      return ImmutableList.copyOf(TYPES.values());
    }
  }
}
