/*
 * Checks that ScmParamSpecEvaluator emits a single config named after the parameter spec's
 * template name, holding the value the tracker store returns for that spec. The provider, store
 * and spec are all Mockito mocks, so the result depends only on the stubs set up in the test.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.google.common.collect.Iterables;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ScmParamSpecEvaluatorTest {
  @Mock
  private ServiceDataProvider serviceDataProvider;
  @Mock
  private ScmParamTrackerStore scmParamTrackerStore;
  @Mock
  private ParamSpec<String> paramSpec;

  @Test
  public void testScmParamEvaluator()
      throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    // The evaluator reaches the tracker store through the provider. Without this stub, the mock
    // would return null instead of the store.
    Mockito.when(serviceDataProvider.getScmParamTrackerStore())
        .thenReturn(scmParamTrackerStore);
    Mockito.when(paramSpec.getTemplateName()).thenReturn("foo_template");
    Mockito.when(scmParamTrackerStore.get(paramSpec)).thenReturn("foo");

    ScmParamSpecEvaluator<String> evaluator =
        new ScmParamSpecEvaluator<String>(paramSpec);
    // getOnlyElement fails unless exactly one config is produced. EvaluatedConfig equality
    // compares both the template name and the value.
    Assert.assertEquals(
        new EvaluatedConfig("foo_template", "foo"),
        Iterables.getOnlyElement(evaluator.evaluateConfig(
            ConfigEvaluationContext.of(serviceDataProvider))));
  }
}
