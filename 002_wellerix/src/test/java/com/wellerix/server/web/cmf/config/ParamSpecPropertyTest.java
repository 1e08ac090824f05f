/*
 * Tests ParamSpecProperty against mocked collaborators in three ways: it must serialize to the
 * JSON held in a test resource, fall back to a display group chosen by scope when the spec gives
 * none, and compare Id values by template and display name. Every test first calls one of the
 * setup helpers, which puts a mocked ParamSpec into the shared ps field and stubs the validation
 * context, widget and service around it. Tests may then restub single answers on those same mocks
 * before building the property. The JSON check runs once for a string-list spec and once for a
 * prefixed-path-list spec.
 */
package com.wellerix.server.web.cmf.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ParamSpecPropertyTest {
    /**
     * Stubbed in setup to return a mocked widget only for the current ps.
     */
    @Mock
    private ConfigWidgetManager cwm;

    @Mock
    private ValidationContext vc;

    @Mock
    private ServiceHandlerRegistry shr;

    /**
     * Assigned by setup; tests that restub getDisplayGroup act on this same mock, so setup must
     * run before them.
     */
    private ParamSpec<?> ps;

    /**
     * Release.NULL is the only key in the stubbed property-name map and the only argument stubbed
     * for displayPropertyName. Another release would get Mockito defaults there, false and no map
     * entry.
     */
    private Release release = Release.NULL;

    /**
     * Stubs the list separator as a comma before the shared stubbing, which works on any ParamSpec
     * subtype.
     */
    private void setupWithStringList() {
        StringListParamSpec slps = Mockito.mock(StringListParamSpec.class);
        Mockito.when(slps.getSeparator()).thenReturn(",");
        setup(slps);
    }

    private void setupWithPrefixedPathList() {
        PrefixedPathListParamSpec pplps = Mockito
                .mock(PrefixedPathListParamSpec.class);
        Mockito.when(pplps.getSeparator()).thenReturn(",");
        setup(pplps);
    }

    /**
     * Keeps the spec in ps and wires it into vc and cwm, so the property and its value both see
     * one consistent set of answers.
     */
    private void setup(ParamSpec<?> paramSpec) {
        this.ps = paramSpec;
        Mockito.when(ps.getUnit()).thenReturn(ParamUnits.MEGABYTES);
        Mockito.when(ps.getDisplayGroup()).thenReturn("display group");
        Mockito.when(ps.getTemplateName()).thenReturn("template name");
        Mockito.when(ps.getDisplayName()).thenReturn("display name");
        Mockito.when(ps.getDescription()).thenReturn("description");
        Mockito.when(ps.getDisplayGroupKey()).thenReturn("display.group_key");
        Mockito.when(ps.displayPropertyName(release)).thenReturn(
                Boolean.TRUE);

        // Range.singleton means only Release.NULL maps to "property name"; a lookup for any other
        // release finds nothing.
        RangeMap<Release, String> propertyNameMap = ImmutableRangeMap.<Release, String> of(Range.singleton(Release.NULL),
                "property name");
        Mockito.when(ps.getPropertyNameMap()).thenReturn(propertyNameMap);
        // The Object cast lets thenReturn take ps whatever generic type getParamSpec declares.
        Mockito.when((Object) vc.getParamSpec()).thenReturn(ps);

        ConfigWidgetManager.ConfigWidget cw = Mockito
                .mock(ConfigWidgetManager.ConfigWidget.class);
        Mockito.when(cwm.getWidget(ps)).thenReturn(cw);

        DbService service = Mockito.mock(DbService.class);
        Mockito.when(service.getServiceType()).thenReturn("serviceType");
        Mockito.when(service.getDisplayName()).thenReturn("service display name");
        Mockito.when(vc.getService()).thenReturn(service);
        // SERVICE is the default scope; the display-group tests restub this to pick the fallback
        // label.
        Mockito.when(vc.getLevel()).thenReturn(Enums.ConfigScope.SERVICE);
        Mockito.when(cw.isNumeric()).thenReturn(Boolean.TRUE);
        Mockito.when(cw.isDouble()).thenReturn(Boolean.TRUE);
        // Boxed Doubles behind Object casts make the widget read as a floating-point input bounded
        // by 0.1 and 2.3.
        Mockito.when((Object) cw.getMinValue()).thenReturn(new Double(0.1));
        Mockito.when((Object) cw.getMaxValue()).thenReturn(new Double(2.3));
        // No valid options, so the widget lists no choices for this context.
        Mockito.when(cw.getValidOptions(vc)).thenReturn(ImmutableMap.of());
    }

    @Test
    public void shouldBeProperlyMappedToJson() throws Exception {
        setupWithStringList();
        verifyJsonMapping();
    }

    @Test
    public void prefixedPathListShouldBeProperlyMappedToJson() throws Exception {
        setupWithPrefixedPathList();
        verifyJsonMapping();
    }

    /**
     * Builds a property holding one value and serializes it. Alphabetical property order plus the
     * pretty printer gives a stable text form to compare with the resource.
     */
    private void verifyJsonMapping() throws Exception {
        ParamSpecProperty property = new ParamSpecProperty(cwm, vc, release);
        ParamSpecValue value = new ParamSpecValue(shr, vc, "apiUrl", release,
                ImmutableList.of(), false, cwm);
        property.addParamSpecValue(value);

        String expectedResourceName = "/com/wellerix/server/web/cmf/ParamSpecPropertyTest1.txt";
        // Trimming drops whitespace at the end of the resource, such as a final newline, which the
        // serialized string does not have.
        String expectedJsonOutput = TestUtils.getStringFromResource(
                expectedResourceName).trim();
        ObjectMapper objectMapper = JsonUtil2.createObjectMapper();
        objectMapper.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
        ObjectWriter objectWriter = objectMapper
                .writerWithDefaultPrettyPrinter();
        String actual = objectWriter.writeValueAsString(property);
        // The resource text is the subject and the serialized JSON is what it must contain, so the
        // resource may hold more than this one property.
        Assert.assertThat(expectedJsonOutput, CoreMatchers.containsString(actual));
    }

    @Test
    public void shouldSetDisplayGroupToMainForServiceWhenEmpty() {
        setupWithStringList();
        Mockito.when(vc.getLevel()).thenReturn(Enums.ConfigScope.SERVICE);
        // Restubbing after setup replaces "display group" with an empty string, which counts as
        // missing and gives the scope fallback.
        Mockito.when(ps.getDisplayGroup()).thenReturn("");
        ParamSpecProperty property = new ParamSpecProperty(cwm, vc, release);
        Assert.assertEquals("Main", property.getDisplayGroup());
    }

    /**
     * The same empty group under HOST scope gives "Other" instead of "Main".
     */
    @Test
    public void shouldSetDisplayGroupToOtherForHostWhenEmpty() {
        setupWithStringList();
        Mockito.when(vc.getLevel()).thenReturn(Enums.ConfigScope.HOST);
        Mockito.when(ps.getDisplayGroup()).thenReturn("");
        ParamSpecProperty property = new ParamSpecProperty(cwm, vc, release);
        Assert.assertEquals("Other", property.getDisplayGroup());
    }

    @Test
    public void idsShouldBeEqualForEqualTemplateAndDisplayNames() {
        setupWithStringList();
        // Raw, separate mocks stubbed with only the two names, so equality has to come from those
        // values and not from object identity.
        ParamSpec firstPs = Mockito.mock(ParamSpec.class);
        Mockito.when(firstPs.getTemplateName()).thenReturn("template name");
        Mockito.when(firstPs.getDisplayName()).thenReturn("display name");
        ParamSpecProperty.Id firstId = new ParamSpecProperty.Id(firstPs);

        ParamSpec secondPs = Mockito.mock(ParamSpec.class);
        Mockito.when(secondPs.getTemplateName()).thenReturn("template name");
        Mockito.when(secondPs.getDisplayName()).thenReturn("display name");
        ParamSpecProperty.Id secondId = new ParamSpecProperty.Id(secondPs);
        Assert.assertTrue(secondId.equals(firstId));
    }

    /**
     * Only the template name differs, so a mismatch in that field alone must make the Ids unequal.
     */
    @Test
    public void idsShouldNotBeEqualForDifferentTemplateNames() {
        setupWithStringList();
        ParamSpec firstPs = Mockito.mock(ParamSpec.class);
        Mockito.when(firstPs.getTemplateName()).thenReturn("template name");
        Mockito.when(firstPs.getDisplayName()).thenReturn("display name");
        ParamSpecProperty.Id firstId = new ParamSpecProperty.Id(firstPs);

        ParamSpec secondPs = Mockito.mock(ParamSpec.class);
        Mockito.when(secondPs.getTemplateName()).thenReturn(
                "other template name");
        Mockito.when(secondPs.getDisplayName()).thenReturn("display name");
        ParamSpecProperty.Id secondId = new ParamSpecProperty.Id(secondPs);
        Assert.assertFalse(secondId.equals(firstId));
    }

    /**
     * Only the display name differs, so a mismatch in that field alone must make the Ids unequal.
     */
    @Test
    public void idsShouldNotBeEqualForDifferentDisplayNames() {
        setupWithStringList();
        ParamSpec firstPs = Mockito.mock(ParamSpec.class);
        Mockito.when(firstPs.getTemplateName()).thenReturn("template name");
        Mockito.when(firstPs.getDisplayName()).thenReturn("display name");
        ParamSpecProperty.Id firstId = new ParamSpecProperty.Id(firstPs);

        ParamSpec secondPs = Mockito.mock(ParamSpec.class);
        Mockito.when(secondPs.getTemplateName()).thenReturn("template name");
        Mockito.when(secondPs.getDisplayName()).thenReturn(
                "other display name");
        ParamSpecProperty.Id secondId = new ParamSpecProperty.Id(secondPs);
        Assert.assertFalse(secondId.equals(firstId));
    }

    /**
     * Calls the static findDisplayGroup directly. An explicit group comes back unchanged; with a
     * null group, SERVICE, ROLE_CONFIG_GROUP and ROLE give label.main, and ALL_HOSTS, HOST, SCM
     * and UNKNOWN give label.other. Expected values come from I18n.t, so the test follows the
     * localized text.
     */
    @Test
    public void itShouldFindCorrectDisplayGroup() {
        setupWithStringList();
        ParamSpec mockPs = Mockito.mock(ParamSpec.class);
        Mockito.when(mockPs.getDisplayGroup()).thenReturn("Specific group");
        Assert.assertEquals("Specific group",
                ParamSpecProperty.findDisplayGroup(mockPs, ParamSpecScope.SERVICE));
        // Restubbing to null on the same mock moves every later call in this test onto the
        // fallback path.
        Mockito.when(mockPs.getDisplayGroup()).thenReturn(null);
        Assert.assertEquals(I18n.t("label.main"),
                ParamSpecProperty.findDisplayGroup(mockPs, ParamSpecScope.SERVICE));
        Assert.assertEquals(I18n.t("label.main"), ParamSpecProperty
                .findDisplayGroup(mockPs, ParamSpecScope.ROLE_CONFIG_GROUP));
        Assert.assertEquals(I18n.t("label.main"),
                ParamSpecProperty.findDisplayGroup(mockPs, ParamSpecScope.ROLE));
        Assert.assertEquals(I18n.t("label.other"),
                ParamSpecProperty.findDisplayGroup(mockPs, ParamSpecScope.ALL_HOSTS));
        Assert.assertEquals(I18n.t("label.other"),
                ParamSpecProperty.findDisplayGroup(mockPs, ParamSpecScope.HOST));
        Assert.assertEquals(I18n.t("label.other"),
                ParamSpecProperty.findDisplayGroup(mockPs, ParamSpecScope.SCM));
        Assert.assertEquals(I18n.t("label.other"),
                ParamSpecProperty.findDisplayGroup(mockPs, ParamSpecScope.UNKNOWN));
    }
}
