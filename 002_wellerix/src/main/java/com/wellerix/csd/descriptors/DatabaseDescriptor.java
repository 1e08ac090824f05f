package com.wellerix.csd.descriptors;

import com.wellerix.csd.descriptors.parameters.DbTypeParameter;
import com.wellerix.csd.descriptors.parameters.PasswordParameter;
import com.wellerix.csd.descriptors.parameters.PortNumberParameter;
import com.wellerix.csd.descriptors.parameters.StringParameter;

/**
 * The database a service needs, and the parameters that describe it.
 */
public interface DatabaseDescriptor {

  DbTypeParameter getDbTypeParameter();

  StringParameter getDbNameParameter();

  StringParameter getDbHostParameter();

  PortNumberParameter getDbPortParameter();

  StringParameter getJdbcUrlOverrideParameter();

  StringParameter getDbUserParameter();

  PasswordParameter getDbPasswordParameter();

  /** The role type whose host the database should be on; null for any host. */
  String getPreferredColocationWithRole();
}
