/*
 * Defines host validation on top of the base model validator. One overload checks a single host;
 * the other checks the configuration container of the hosts' config provider.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;

/**
 * ModelValidator for hosts.
 */
public interface HostModelValidator extends BaseModelValidator {

  ValidationCollection validateModel(ServiceHandlerRegistry shr, DbHost host);

  ValidationCollection validateModel(ServiceHandlerRegistry shr,
                                     DbConfigContainerConfigProvider hostsConfigProvider);
}
