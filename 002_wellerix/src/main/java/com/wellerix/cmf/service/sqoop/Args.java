/*
 * Holds the parameter spec that a test expects a validation error message to name.
 */
package com.wellerix.cmf.service.sqoop;

import com.wellerix.cmf.service.config.StringParamSpec;

final class Args {

  final StringParamSpec missing;

  Args(StringParamSpec missing) {
    this.missing = missing;
  }
}
