/*
 * Joins the output of two or more file generators into one stream, writing the separator between
 * consecutive outputs. Each generator writes straight to the same OutputStream with the same
 * inputs, in array order.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class CompositeGenerator extends AbstractConfigFileGenerator {

  private final ConfigFileGenerator[] generators;
  private final String separator;

  public CompositeGenerator(String outputFileName, String separator,
      ConfigFileGenerator... generators) {
    super(outputFileName);

    // At least two generators and a non-empty separator are required; breaking either rule throws
    // IllegalArgumentException at construction.
    Preconditions.checkArgument(generators.length > 1);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(separator));

    this.generators = generators;
    this.separator = separator;
  }

  @Override
  public void generate(ServiceDataProvider sdp, DbService service, DbRole role, RoleHandler rh,
      Map<String, Object> configs, OutputStream os) throws ConfigGenException {

    boolean firstGenerator = true;
    for (ConfigFileGenerator generator : generators) {
      if (!firstGenerator) {
        try {
          // The separator goes before every generator except the first, so three generators
          // produce A, sep, B, sep, C with nothing leading or trailing. getBytes uses the platform
          // default charset.
          os.write(separator.getBytes());
        } catch (IOException e) {
          throw new ConfigGenException("Unable to write to output stream.", e);
        }
      } else {
        firstGenerator = false;
      }

      // Exceptions from a generator propagate unchanged, and bytes already written stay in the
      // stream.
      generator.generate(sdp, service, role, rh, configs, os);
    }
  }
}
