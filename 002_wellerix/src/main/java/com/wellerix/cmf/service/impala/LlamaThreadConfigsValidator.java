/*
 * Checks that the Llama Thrift server's maximum thread count is at least the number of impalad
 * roles plus ten. The check only applies when the service has a Llama role, and a failure produces
 * one error naming the parameter, the minimum and the impalad count.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

class LlamaThreadConfigsValidator extends AbstractParamSpecValidator<Long> {

  public LlamaThreadConfigsValidator() {
    super(ImpalaParams.LLAMA_AM_SERVER_THRIFT_SERVER_MAX_THREADS, false,
        "llama_thread_configs_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion,
      Map<String, String> configsMap, Long paramValue) throws ParamParseException {
    DbService impala = context.getService();
    // Without a Llama role the setting is not used, so no check is made and no error is reported.
    if (impala.getRolesWithType(ImpalaServiceHandler.RoleNames.LLAMA.name()).isEmpty()) {
      return Collections.emptyList();
    }
    int countOfImpalads = impala.getRolesWithType(ImpalaServiceHandler.RoleNames.IMPALAD.name()).size();
    // Example: with 5 impalad roles the minimum is 15; a value of 12 fails with arguments (display
    // name, "15", "5"), while 15 passes.
    int minimum = countOfImpalads + 10;
    if (paramValue < minimum) {
      return ImmutableList.of(Validation.error(context,
          MessageWithArgs.of("message.impala.llamaThreadCountValidator",
              new String[]{
                  getParamSpec().getDisplayName(),
                  Integer.toString(minimum),
                  Integer.toString(countOfImpalads)
              })));
    }
    return Collections.emptyList();
  }
}
