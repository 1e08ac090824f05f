/*
 * Checks the Llama thread-limit validator against a mocked Impala service whose IMPALAD and LLAMA
 * role sets are mocks, so only their size and emptiness drive the result. One context is built
 * once, and the stubs are changed between check calls, so each check sees whatever the latest
 * when(...) set. The expectations pass null where no validation state is expected and ERROR where
 * the impalad count outgrows the configured maximum threads.
 */
package com.wellerix.cmf.service.impala;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.AbstractParamSpecValidatorTest;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableMap;

import java.util.Set;

import org.junit.Test;

/**
 * Unit tests for {@link LlamaThreadConfigsValidator}
 *
 */
public class LlamaThreadConfigsValidatorTest
    extends AbstractParamSpecValidatorTest<Boolean> {

  private static final LlamaThreadConfigsValidator VALIDATOR = new LlamaThreadConfigsValidator();

  @Test
  public void test() {
    DbService service = mock(DbService.class);
    DbRole role = mock(DbRole.class);
    when(service.getServiceType()).thenReturn("IMPALA");
    when(role.getService()).thenReturn(service);
    when(role.getRoleType()).thenReturn("LLAMA");

    // The mocked sets answer only the stubbed size() and isEmpty(), so the validator never sees
    // real roles.
    Set<DbRole> impaladRoleSet = mock(Set.class);
    Set<DbRole> llamaRoleSet = mock(Set.class);

    when(service.getServiceVersion()).thenReturn(Release.of("CDH", 5, 0, 0));
    when(service.getRolesWithType("IMPALAD")).
      thenReturn(impaladRoleSet);
    when(service.getRolesWithType("LLAMA")).
      thenReturn(llamaRoleSet);

    // The context is created before the stubs below and then reused, so re-stubbing later still
    // changes what each check sees.
    ValidationContext context = ValidationContext.of(role);

    when(impaladRoleSet.size()).thenReturn(1);
    when(llamaRoleSet.isEmpty()).thenReturn(false);
    when(role.getConfigsMap()).thenReturn(ImmutableMap.
        of(ImpalaParams.LLAMA_AM_SERVER_THRIFT_SERVER_MAX_THREADS.
           getTemplateName(), "50"));
    check(context, null);
    // Too many impalads for the configured max threads
    when(impaladRoleSet.size()).thenReturn(50);
    // With 50 impalads against 50 threads the same config now yields ERROR, while 1 impalad
    // against 50 threads passed above.
    check(context, Validation.ValidationState.ERROR);
    // No llama roles, nothing to validate
    when(llamaRoleSet.isEmpty()).thenReturn(true);
    check(context, null);

    //If 1 impalad and llama_am_server_thrift_server_max_threads > min and
    //llama_am_server_thrift_server_max_threads <= max value
    when(impaladRoleSet.size()).thenReturn(1);
    // isEmpty must be reset to false here; otherwise the empty-LLAMA stub from above would skip
    // validation, and the 11-thread case would prove nothing.
    when(llamaRoleSet.isEmpty()).thenReturn(false);
    when(role.getConfigsMap()).thenReturn(ImmutableMap.
        of(ImpalaParams.LLAMA_AM_SERVER_THRIFT_SERVER_MAX_THREADS.
           getTemplateName(), "11"));
    check(context, null);

  }

  @Override
  protected AbstractParamSpecValidator<?> getValidator() {
    return VALIDATOR;
  }

}
