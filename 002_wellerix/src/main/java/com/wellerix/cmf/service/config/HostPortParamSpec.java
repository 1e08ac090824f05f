/*
 * Validates "host" or "host:port" strings by splitting on colons. Each piece is delegated to the
 * static hostname and outbound-port specs. The builder's portRequired flag decides whether a bare
 * host is an error. All results are gathered into one list and passed through
 * ParamSpecUtils.fixupValidations.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * A parameter spec connector type that combines a HostnameParamSpec and PortNumberParamSpec. The value should be a
 * host name followed by ":" followed by a port. E.g. my.host.example:4321
 */
public class HostPortParamSpec extends StringParamSpec {

  static final String ERROR_BAD_PORT = "Port cannot be parsed";
  static final String ERROR_CANNOT_PARSE = "Hostname/port cannot be parsed";
  static final String ERROR_PORT_REQUIRED = "Both hostname and port must be specified";

  /**
   * These static specs only validate the split pieces, and their display and description keys are
   * literal text.
   */
  private static final HostnameParamSpec HOST_SPEC =
      HostnameParamSpec.builder()
          .displayNameKey("HostPortParamSpec hostname validator")
          .templateName("hostportparamspec_hostname_validator")
          .descriptionKey("Host name validator for HostPortParamSpec class")
          .build();

  private static final PortNumberParamSpec PORT_SPEC =
      PortNumberParamSpec.builderForOutboundPort()
          .displayNameKey("HostPortParamSpec port number validator")
          .templateName("hostportparamspec_port_validator")
          .descriptionKey("Port number validator for HostPortParamSpec class")
          .build();

  /**
   * This is false unless the builder sets it, because the builder's boolean field defaults to
   * false, so a bare host is accepted.
   */
  private final boolean portRequired;

  public HostPortParamSpec(HostPortParamSpec.Builder<?> builder) {
    super(builder);
    portRequired = builder.portRequired;
  }

  public static class Builder<S extends HostPortParamSpec.Builder<S>> extends
      StringParamSpec.Builder<S> {
    private boolean portRequired;

    @Override
    public HostPortParamSpec build() {
      return new HostPortParamSpec(this);
    }

    /**
     * Indicate whether port number is required.
     */
    public S portRequired(boolean portRequired) {
      this.portRequired = portRequired;
      return (S) this;
    }
  }

  public static HostPortParamSpec.Builder<?> builder() {
    return new HostPortParamSpec.Builder();
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
                                            ValidationContext context,
                                            Object value) {
    // A null value bypasses splitting and gets the plain string-spec validation.
    if (value == null) {
      return super.validate(shr, context, value);
    }

    List<Validation> validations = Lists.newArrayList();
    // String.split drops trailing empty strings, so "host:" yields one part and is treated as
    // having no port. Likewise "::1" yields three parts ("", "", "1") and is rejected as
    // unparseable.
    String[] parts = ((String) value).split(":");
    if (parts.length == 1) {
      // The missing-port error is added alongside the hostname results, not in place of them.
      if (portRequired) {
        validations.add(Validation.error(context,
            MessageWithArgs.of(ERROR_PORT_REQUIRED)));
      }
      validations.addAll(HOST_SPEC.validate(shr, context, parts[0]));
    } else if (parts.length == 2) {
      validations.addAll(HOST_SPEC.validate(shr, context, parts[0]));
      try {
        // Long.valueOf accepts a sign, so "-5" parses and its range is left to PORT_SPEC. "abc"
        // throws NumberFormatException and gets the bad-port error instead.
        Long port = Long.valueOf(parts[1]);
        validations.addAll(PORT_SPEC.validate(shr, context, port));
      } catch (NumberFormatException e) {
        validations.add(Validation.error(context,
            MessageWithArgs.of(ERROR_BAD_PORT)));
      }
    } else {
      // Two or more colons, as in "a:1:2", give a single parse error, and the hostname is not
      // checked.
      validations.add(Validation.error(context,
          MessageWithArgs.of(ERROR_CANNOT_PARSE)));
    }
    return ParamSpecUtils.fixupValidations(validations);
  }
}
