package com.wellerix.cmf.service.scm;

import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.service.config.ParamSpec;

/**
 * Instance form of {@link ScmHandler#getScmConfigValue}, for classes that take the lookup as a
 * collaborator (and tests that replace it).
 */
public class ScmConfigValueProvider {

  public <T> T getScmConfigValue(ParamSpec<T> ps,
      DbConfigContainerConfigProvider provider) {
    return ScmHandler.getScmConfigValue(ps, provider);
  }
}
