/*
 * Holds a single string parameter spec under the field name missing.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.service.config.StringParamSpec;

final class Args {
  final StringParamSpec missing;

  Args(StringParamSpec missing) {
    this.missing = missing;
  }
}
