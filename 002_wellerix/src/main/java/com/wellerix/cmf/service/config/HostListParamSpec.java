/*
 * Validates a string-list parameter by first running the string-list checks and then requiring
 * every entry to be either a syntactically valid domain name or a literal IP address. The builder
 * only changes the type that build() creates.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * A {@link HostListParamSpec} parameter is a list of strings that represent valid hostnames or IP addresses
 */
public class HostListParamSpec extends StringListParamSpec {

  protected HostListParamSpec(HostListParamSpec.Builder<?> b) {
    super(b);
  }

  public static class Builder<S extends HostListParamSpec.Builder<S>> extends StringListParamSpec.Builder<S> {
    @Override
    public HostListParamSpec build() {
      return new HostListParamSpec(this);
    }
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
                                         ValidationContext context,
                                         Object value) {
    // Superclass results are kept and returned only if every entry passes the host check.
    Collection<Validation> validations = super.validate(shr, context, value);

    // Unchecked cast: a value that is not a List causes a ClassCastException here.
    List<String> listVal = (List<String>) value;
    // A null or empty list skips the host checks.
    if (CollectionUtils.isNotEmpty(listVal)) {
      for (String val: listVal) {
        if (!(InternetDomainName.isValid(val) || InetAddresses.isInetAddress(val))) {
          MessageWithArgs error = MessageWithArgs.of("message.hostslist_error");
          if (error != null) {
            // The first invalid entry ends the loop and replaces all superclass results with this
            // single error.
            return Collections.singleton(Validation.error(context, error));
          }
        }
      }
    }
    return validations;
  }

  public static HostListParamSpec.Builder<?> builder() {
    return new HostListParamSpec.Builder();
  }
}
