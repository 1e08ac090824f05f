/*
 * Checks that ParamSpecControlType.findControlType picks the right UI control from two inputs: the
 * ParamSpec that the ValidationContext returns, and the ConfigWidget that the ConfigWidgetManager
 * returns for that spec. Most tests call initMocksWithParamSpec first. It installs a non-boolean
 * widget with no valid options, so the spec's type, or for XML paragraphs its value format, alone
 * decides the result. The radio and checkbox tests stub their own widget instead. A few tests pass
 * real parameter constants in place of mocks.
 */
package com.wellerix.server.web.cmf.config;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.DateTimeParamSpec;
import com.wellerix.cmf.service.config.DualPercentThresholdParamSpec;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.MultipleChoiceParamSpec;
import com.wellerix.cmf.service.config.ParagraphParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpec.ValueFormat;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.UmaskParamSpec;
import com.wellerix.cmf.service.config.XmlParagraphParamSpec;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.cmf.ConfigWidgetManager.ConfigWidget;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Test that all types of ParamSpec are mapped to the right control type.
 */
@RunWith(MockitoJUnitRunner.class)
public class ParamSpecControlTypeTest {

  /**
   * MockitoJUnitRunner creates a fresh mock for each test, so stubs never carry over between
   * tests.
   */
  @Mock
  ConfigWidgetManager cwm;
  
  /**
   * Each test stubs getParamSpec on this context. The same instance is also the argument that
   * getValidOptions is stubbed for.
   */
  @Mock
  ValidationContext vc;
  
  @Test
  public void shouldFindUmaskForUmaskParamSpec() {
    initMocksWithParamSpec(mock(UmaskParamSpec.class));

    ParamSpecControlType actual = ParamSpecControlType.findControlType(cwm, vc);
    assertEquals(ParamSpecControlType.UMASK, actual);
  }

  @Test
  public void shouldFindPasswordForPasswordParamSpec() {
    initMocksWithParamSpec(mock(PasswordParamSpec.class));

    ParamSpecControlType actual = ParamSpecControlType.findControlType(cwm, vc);
    assertEquals(ParamSpecControlType.PASSWORD, actual);
  }

  @Test
  public void shouldFindListForStringListParamSpec() {
    initMocksWithParamSpec(mock(StringListParamSpec.class));
  
    ParamSpecControlType actual = ParamSpecControlType.findControlType(cwm, vc);
    assertEquals(ParamSpecControlType.LIST, actual);
  }

  @Test
  public void shouldFindListForPrefixPathListListParamSpec() {
    initMocksWithParamSpec(mock(PrefixedPathListParamSpec.class));
  
    ParamSpecControlType actual = ParamSpecControlType.findControlType(cwm, vc);
    assertEquals(ParamSpecControlType.LIST, actual);
  }

  @Test
  public void shouldFindTextareaForParagraphParamSpec() {
    initMocksWithParamSpec(mock(ParagraphParamSpec.class));
  
    ParamSpecControlType actual = ParamSpecControlType.findControlType(cwm, vc);
    assertEquals(ParamSpecControlType.TEXTAREA, actual);
  }

  @Test
  public void shouldFindEnvironmentForEnvironmentParamSpec() {
    initMocksWithParamSpec(mock(EnvironmentParamSpec.class));
  
    ParamSpecControlType actual = ParamSpecControlType.findControlType(cwm, vc);
    assertEquals(ParamSpecControlType.ENVIRONMENT, actual);
  }

  @Test
  public void shouldFindDateForDateTimeParamSpec() {
    initMocksWithParamSpec(mock(DateTimeParamSpec.class));
  
    ParamSpecControlType actual = ParamSpecControlType.findControlType(cwm, vc);
    assertEquals(ParamSpecControlType.DATE, actual);
  }
  
  @Test
  public void shouldFindDualThresholdForDualPercentThresholdParamSpec() {
    initMocksWithParamSpec(mock(DualPercentThresholdParamSpec.class));
  
    ParamSpecControlType actual = ParamSpecControlType.findControlType(cwm, vc);
    assertEquals(ParamSpecControlType.DUAL_THRESHOLD, actual);
  }

  /**
   * With a non-boolean widget and one valid option, the expected result is RADIO, not a control
   * based on the spec type.
   */
  @Test
  public void shouldFindRadioIfWidgetHasOptions() {
    ParamSpec mockParamSpec = mock(MultipleChoiceParamSpec.class);
    when(vc.getParamSpec()).thenReturn(mockParamSpec);
    
    ConfigWidget cw = mock(ConfigWidget.class);
    when(cw.isBoolean()).thenReturn(false);
    when(cw.getValidOptions(vc)).thenReturn(ImmutableMap.of("option", "value"));
    when(cwm.getWidget(mockParamSpec)).thenReturn(cw);

    ParamSpecControlType actual = ParamSpecControlType.findControlType(cwm, vc);
    assertEquals(ParamSpecControlType.RADIO, actual);
  }

  /**
   * A boolean widget with an empty option map must yield CHECKBOX.
   */
  @Test
  public void shouldFindCheckboxForBooleanWidget() {
    ParamSpec mockParamSpec = mock(BooleanParamSpec.class);
    when(vc.getParamSpec()).thenReturn(mockParamSpec);
    
    ConfigWidget cw = mock(ConfigWidget.class);
    when(cw.isBoolean()).thenReturn(true);
    when(cw.getValidOptions(vc)).thenReturn(ImmutableMap.of());
    when(cwm.getWidget(mockParamSpec)).thenReturn(cw);
    ParamSpecControlType actual = ParamSpecControlType.findControlType(cwm, vc);
    assertEquals(ParamSpecControlType.CHECKBOX, actual);
  }

  @Test
  public void shouldUseHadoopSafetyValveForXmlParamSpec() {
    // A real Impala constant, not a mock, is expected to map to HADOOP_SAFETY_VALVE.
    initMocksWithParamSpec(ImpalaParams.IMPALAD_HBASE_SAFETY_VALVE);
  
    ParamSpecControlType actual = ParamSpecControlType.findControlType(cwm, vc);
    assertEquals(ParamSpecControlType.HADOOP_SAFETY_VALVE, actual);
  }

  @Test
  public void shouldUseTextAreaForFSConfigParamSpec() {
    // A real YARN constant that is expected to map to TEXTAREA rather than HADOOP_SAFETY_VALVE.
    initMocksWithParamSpec(YarnParams.RM_FAIR_SCHEDULER_SAFETY_VALVE);
  
    ParamSpecControlType actual = ParamSpecControlType.findControlType(cwm, vc);
    assertEquals(ParamSpecControlType.TEXTAREA, actual);
  }

  @Test
  public void shouldUseEnvironmentForEnvironmentSpec() {
    // A real HBase constant that is expected to map to ENVIRONMENT, the same result as the mocked
    // EnvironmentParamSpec.
    initMocksWithParamSpec(HbaseParams.HBASE_CLIENT_CONFIG_ENV_SAFETY_VALVE);
  
    ParamSpecControlType actual = ParamSpecControlType.findControlType(cwm, vc);
    assertEquals(ParamSpecControlType.ENVIRONMENT, actual);
  }
  
  @Test
  public void shouldUseTextAreaForNonHadoopSafetyValves() {
    // A null value format on an XmlParagraphParamSpec falls back to TEXTAREA.
    testWithSafetyValveFlag(null, ParamSpecControlType.TEXTAREA);
  }
  
  @Test
  public void shouldUseSafetyValveForHadoopSafetyValves() {
    // The HADOOP_XML format alone switches the same spec class to HADOOP_SAFETY_VALVE.
    testWithSafetyValveFlag(ValueFormat.HADOOP_XML, ParamSpecControlType.HADOOP_SAFETY_VALVE);
  }
  
  /**
   * The spec class stays the same in both cases and only getValueFormat changes, so the two tests
   * isolate the format as the deciding input.
   */
  private void testWithSafetyValveFlag(ValueFormat valueFormat, ParamSpecControlType controlType) {
    XmlParagraphParamSpec mockXmlParamSpec = mock(XmlParagraphParamSpec.class);
    when(mockXmlParamSpec.getValueFormat()).thenReturn(valueFormat);
    // The cast to Object lets thenReturn accept the mock whatever the declared return type of
    // getParamSpec is. The helper call on the next line stubs the same value again.
    when((Object) vc.getParamSpec()).thenReturn(mockXmlParamSpec);
    initMocksWithParamSpec(mockXmlParamSpec);
    
    ParamSpecControlType actual = ParamSpecControlType.findControlType(cwm, vc);
    assertEquals(controlType, actual);
  }
  
  /**
   * getWidget is stubbed only for this exact spec instance. Any other argument would get Mockito's
   * default null.
   */
  private void initMocksWithParamSpec(ParamSpec mockParamSpec) {
    when(vc.getParamSpec()).thenReturn(mockParamSpec);
    
    // Always have an non-boolean config widget without multiple choice options.
    ConfigWidget cw = mock(ConfigWidget.class);
    when(cw.isBoolean()).thenReturn(false);
    when(cw.getValidOptions(vc)).thenReturn(ImmutableMap.of());
    when(cwm.getWidget(mockParamSpec)).thenReturn(cw);
  }

}
