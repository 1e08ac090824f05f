/*
 * Checks GenericConfigResponse.Builder and the response's two property comparators, using mocked
 * ParamSpecProperty objects built by createTestProperty. Properties go in through
 * addPropertiesNoFilter or mergePropertiesFrom. They come out through build or
 * extractParamSpecProperties. The filter tests show that a strategy marked as post-creation is
 * applied when properties are extracted, not when they are added. So a strategy set after the
 * properties, or a stub changed between calls, still changes what the next extraction returns.
 */
package com.wellerix.server.web.cmf.config;

import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.config.ParamSpec;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

import org.hamcrest.core.Is;
import org.junit.Test;

public class GenericConfigResponseTest {

  @Test
  public void builderShouldCreateEmptyClone() {

    // The builder gets one property, the ALL strategy and the template-name sort, so every part of
    // its state is non-default before it is cloned.
    GenericConfigResponse.Builder builder = GenericConfigResponse.builder();
    ParamSpecProperty property1 = createTestProperty("A", ParamSpecScope.ROLE, "dispGrp1", "service A");
    builder.addPropertiesNoFilter(ImmutableList.of(property1));
    ConfigFilterStrategy filterStrategy = CommonConfigOperation.ALL;
    builder.filterStrategy(filterStrategy).sortByTemplateName();

    assertEquals(filterStrategy, builder.getFilterStrategy());
    assertEquals(GenericConfigResponse.TEMPLATE_NAME_COMPARATOR, builder.getSortingComparator());
    assertEquals(1, builder.build().getParamSpecProperties().size());

    // emptyClone keeps the filter strategy and the sorting comparator but starts with no
    // properties, as the zero count below confirms.
    GenericConfigResponse.Builder clonedEmptyBuilder = builder.emptyClone();
    assertEquals(filterStrategy, clonedEmptyBuilder.getFilterStrategy());
    assertEquals(GenericConfigResponse.TEMPLATE_NAME_COMPARATOR, clonedEmptyBuilder.getSortingComparator());
    assertEquals(0, clonedEmptyBuilder.build().getParamSpecProperties().size());
  }

  @Test
  public void propertiesOfBuilderShouldBeMergeableWithOtherBuildersProperties() {

    GenericConfigResponse.Builder builderA = GenericConfigResponse.builder();
    ParamSpecProperty propertyA = createTestProperty("A", ParamSpecScope.ROLE, "dispGrp1", "service A");
    builderA.addPropertiesNoFilter(ImmutableList.of(propertyA));

    GenericConfigResponse.Builder builderB = GenericConfigResponse.builder();
    ParamSpecProperty propertyB = createTestProperty("B", ParamSpecScope.ROLE, "dispGrp2", "service B");
    builderB.addPropertiesNoFilter(ImmutableList.of(propertyB));

    assertThat(builderA.build().getParamSpecProperties(), hasItems(propertyA));
    assertThat(builderA.build().getParamSpecProperties(), not(hasItems(propertyB)));

    // Merging copies builderB's property into builderA, and propertyA stays. builderB itself is
    // not checked afterwards.
    builderA.mergePropertiesFrom(builderB);

    assertThat(builderA.build().getParamSpecProperties(), hasItems(propertyA, propertyB));
  }

  @Test
  public void shouldSortThePropertiesForPresentation() {

    List<ParamSpecProperty> properties = Lists.newArrayList(
        createTestProperty("0", ParamSpecScope.SERVICE, "dispGrp1", "service A"),
        createTestProperty("1", ParamSpecScope.ALL_HOSTS, "dispGrp1", null),
        createTestProperty("2", ParamSpecScope.ALL_HOSTS, null, null),
        createTestProperty("3", ParamSpecScope.HOST, "dispGrp1", null),
        createTestProperty("4", ParamSpecScope.SERVICE, "dispGrp2", "service A"),
        createTestProperty("5", ParamSpecScope.ROLE, "dispGrp1", "service B"),
        createTestProperty("6", ParamSpecScope.SERVICE, null, "service B"),
        createTestProperty("7", ParamSpecScope.SERVICE, "dispGrp3", "service B"),
        createTestProperty("8", ParamSpecScope.SERVICE, "dispGrp2", "service A"),
        createTestProperty("9", ParamSpecScope.SERVICE, "dispGrp4", "service D"),
        createTestProperty("10", ParamSpecScope.SERVICE, "dispGrp3", "service A"),
        createTestProperty("11", ParamSpecScope.SCM, "dispGrp3", null),
        createTestProperty("12", ParamSpecScope.SERVICE, "dispGrp3", "service D"),
        createTestProperty("13", ParamSpecScope.SERVICE, null, "service D")
    );

    // In this expected order:
    // Group by service name and then by display group name with NULL sorted first.
    // Then the ALL_HOSTS scope, sorted the same way.
    // Then the HOST scope, after ALL_HOSTS, and the SCM scope last.
    Collection<ParamSpecProperty> expectedSortedProperties = ImmutableList.of(
        properties.get(0),
        properties.get(4),
        properties.get(8),
        properties.get(10),
        properties.get(6),
        properties.get(5),
        properties.get(7),
        properties.get(13),
        properties.get(12),
        properties.get(9),
        properties.get(2),
        properties.get(1),
        properties.get(3),
        properties.get(11)
    );

    // Traced result: service A comes first, with display groups 1, 2, 2, 3 (entries 0, 4, 8, 10).
    // Service B follows with null, 1, 3 (entries 6, 5, 7), then service D with null, 3, 4 (entries
    // 13, 12, 9). Entry 5 is ROLE scope but still sorts inside service B by display group. After
    // that come ALL_HOSTS entries 2 (null group) and 1, then HOST entry 3, then SCM entry 11. The
    // tie between 4 and 8 ends in input order.
    Collections.sort(properties, GenericConfigResponse.DEFAULT_PROPERTY_COMPARATOR);

    assertThat(properties, Is.is(expectedSortedProperties));
  }

  @Test
  public void shouldSortThePropertiesByTemplateName() {

    List<ParamSpecProperty> properties = Lists.newArrayList(
        createTestProperty("A", ParamSpecScope.SERVICE, "dispGrp1", null),
        createTestProperty("E", ParamSpecScope.SERVICE, "dispGrp1", null),
        createTestProperty("B", ParamSpecScope.SERVICE, "dispGrp1", "service A"),
        createTestProperty("D", ParamSpecScope.ALL_HOSTS, null, null),
        createTestProperty("C", ParamSpecScope.SERVICE, "dispGrp2", "service A")
    );

    // Example shows that display group and everything doesn't matter when sorting by template name
    // Even all hosts vs a service
    Collection<ParamSpecProperty> expectedSortedProperties = ImmutableList.of(
        properties.get(0),
        properties.get(2),
        properties.get(4),
        properties.get(3),
        properties.get(1)
        );

    // Template names run A, B, C, D, E, so scope, service type (including null) and display group
    // play no part in this order.
    Collections.sort(properties, GenericConfigResponse.TEMPLATE_NAME_COMPARATOR);

    assertThat(properties, Is.is(expectedSortedProperties));

  }

  @Test
  public void shouldApplyPostCreationFilter() {

    GenericConfigResponse.Builder builder = GenericConfigResponse.builder();
    ParamSpecProperty testProperty = createTestProperty("A", ParamSpecScope.ROLE, "dispGrp1", "service A");
    builder.addPropertiesNoFilter(ImmutableList.of(testProperty));
    // With no strategy set yet, extraction returns the single property added without filtering.
    assertEquals(1, builder.extractParamSpecProperties().size());

    ConfigFilterStrategy filter = mock(ConfigFilterStrategy.class);
    when(filter.isPostCreationFilter()).thenReturn(true);
    when(filter.filterMatchesProperty(testProperty)).thenReturn(false);
    // The strategy is set after the property was added. The next extraction still drops the
    // property, because a post-creation filter is checked at extraction time.
    builder.filterStrategy(filter);
    assertEquals(0, builder.extractParamSpecProperties().size());

  }

  @Test
  public void shouldNotAddPopertiesWithFilteredOutValuesPostCreation() {

    GenericConfigResponse.Builder builder = GenericConfigResponse.builder();
    ParamSpecProperty testProperty = createTestProperty("A", ParamSpecScope.ROLE, "dispGrp1", "service A");
    ParamSpecValue testValue = mock(ParamSpecValue.class);
    SortedSet<ParamSpecValue> set = ImmutableSortedSet.<ParamSpecValue>naturalOrder().add(testValue).build();
    // This works because createTestProperty returns a mock, so its value set can be stubbed after
    // creation.
    when(testProperty.getParamSpecValues()).thenReturn(set);

    builder.addPropertiesNoFilter(ImmutableList.of(testProperty));

    ConfigFilterStrategy filter = mock(ConfigFilterStrategy.class);
    when(filter.isPostCreationFilter()).thenReturn(true);
    when(filter.filterMatchesProperty(testProperty)).thenReturn(true);
    when(filter.filterMatchesValue(testValue)).thenReturn(true);
    builder.filterStrategy(filter);
    // The property matches and its only value matches, so the property is kept.
    assertEquals(1, builder.extractParamSpecProperties().size());

    // Restubbing the same mock changes only the value check. The property now has no matching
    // value and is left out, even though filterMatchesProperty still returns true.
    when(filter.filterMatchesValue(testValue)).thenReturn(false);
    assertEquals(0, builder.extractParamSpecProperties().size());

  }

  @Test
  public void shouldNotApplyFilterPostCreationIfItsNotMarkedAsPostCreation() {

    GenericConfigResponse.Builder builder = GenericConfigResponse.builder();
    ParamSpecProperty testProperty = createTestProperty("A", ParamSpecScope.ROLE, "dispGrp1", "service A");
    builder.addPropertiesNoFilter(ImmutableList.of(testProperty));

    ConfigFilterStrategy filter = mock(ConfigFilterStrategy.class);
    when(filter.isPostCreationFilter()).thenReturn(false);
    when(filter.filterMatchesProperty(testProperty)).thenReturn(false);
    // No strategy is set on this builder, so extraction returns the one added property whatever
    // the mocked filter would say.
    assertEquals(1, builder.extractParamSpecProperties().size());

  }

  /**
   * The template name is stubbed on both the property and its ParamSpec. The display group exists
   * only on the ParamSpec. Null display group or service type values are passed through unchanged.
   * toString returns the template name so failed list assertions print readable names.
   */
  private static ParamSpecProperty createTestProperty(String templateName, ParamSpecScope scope, String displayGroup, String serviceType) {
    ParamSpecProperty result = mock(ParamSpecProperty.class);
    when(result.getTemplateName()).thenReturn(templateName);
    when(result.getServiceType()).thenReturn(serviceType);
    when(result.getScope()).thenReturn(scope);
    ParamSpec paramSpec = mock(ParamSpec.class);
    when(paramSpec.getTemplateName()).thenReturn(templateName);
    when(paramSpec.getDisplayGroup()).thenReturn(displayGroup);
    when(result.getParamSpec()).thenReturn(paramSpec);
    when(result.toString()).thenReturn(templateName);
    return result;
  }

}
