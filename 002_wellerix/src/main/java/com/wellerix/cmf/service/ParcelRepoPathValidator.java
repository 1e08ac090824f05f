/*
 * Checks the SCM parcel repository path setting and returns exactly one validation result. A null
 * or empty value is an error. So is a path that does not exist on disk, or one that is not a
 * directory. Any other value is a passing check. Scopes other than config container, and
 * containers that are not SCM, get an empty collection.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * This test validates Parcel Repository Path inside of SCM provider is
 * 1) Non-empty  2) The local directory exists  3) A directory
 */
public class ParcelRepoPathValidator extends AbstractValidator {

  /**
   * Message keys for each outcome; validate wraps each key in MessageWithArgs with no arguments.
   */
  static final String MSG_NULL                       = "message.parcelRepoPath.null";
  static final String MSG_CHECK                      = "message.parcelRepoPath.check";
  static final String MSG_NOT_EXIST                  = "message.parcelRepoPath.notExist";
  static final String MSG_NOT_DIRECTORY              = "message.parcelRepoPath.notDirectory";



  public ParcelRepoPathValidator() {
    super(false, "local_parcel_repository_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {

    // First check the context -- only validate at the config container level
    if (context.getLevel() != com.wellerix.cmf.model.Enums.ConfigScope.CONFIG_CONTAINER) {
        return ImmutableList.of();
    }

    DbConfigContainerConfigProvider provider = context.getConfigContainer();
    // The path is an SCM parameter, so other container types produce no result.
    if (provider.getConfigContainer().getConfigTypeEnum() != com.wellerix.cmf.model.Enums.ConfigContainerType.SCM) {
      return ImmutableList.of();
    }

    String parcelRepoPathString = ScmHandler.getScmConfigValue(ScmParams.PARCEL_REPO_PATH, provider);


    Validation v = null;
    if (parcelRepoPathString != null && !parcelRepoPathString.isEmpty()) {

      // The path is checked on the local file system of the process running validation; a relative
      // path resolves against its working directory.
      File file = new File(parcelRepoPathString);

      if (!file.exists()) {
        v = Validation.error(context,
                MessageWithArgs.of(MSG_NOT_EXIST));
      } else if (!file.isDirectory()) {
        v = Validation.error(context,
                MessageWithArgs.of(MSG_NOT_DIRECTORY));
      } else {
        v = Validation.check(context,
                MessageWithArgs.of(MSG_CHECK));
      }
    } else {
        // set the message as an error, since this is required
        v = Validation.error(context,
            MessageWithArgs.of(MSG_NULL));
    }
    // Every branch above assigns v, so the singleton never holds null.
    return Collections.singleton(v);
  }
}
