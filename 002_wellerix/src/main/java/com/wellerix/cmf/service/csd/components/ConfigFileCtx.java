/*
 * Holds the inputs shared by configuration factories as mutable fields with no behavior, which
 * callers fill in after the no-argument constructor. The parameter sets and the safety-valve
 * multimap start empty, while the other fields stay null until set.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.TLSCipherConfigEvaluator;
import com.wellerix.cmf.service.config.TLSProtocolConfigEvaluator;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.BundleData;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Container class for objects that are needed in various factories that deal with producing configuration.
 */
public class ConfigFileCtx {

  public Set<ParamSpec<?>> serviceParams = Sets.newHashSet();
  public Set<ParamSpec<?>> roleParams = Sets.newHashSet();
  public Release serviceVersion;
  public String serviceType;
  /**
   * Keyed by file name; HashMultimap.get returns an empty set for a name with no entries, so
   * AuxConfigGeneratorFactory's loop over it runs zero times.
   */
  public SetMultimap<String, ParamSpec<String>> safetyValveParamSpecs =
      HashMultimap.create();
  public BundleData bundleData;
  public ServiceDescriptor serviceDescriptor;
  public String roleType;
  /**
   * Package-private, unlike the other fields, so only code in this package can set the two TLS
   * flavors.
   */
  TLSProtocolConfigEvaluator.Flavor tlsProtocolFlavor;
  TLSCipherConfigEvaluator.Flavor tlsCipherSuiteFlavor;

  public ConfigFileCtx() {
  }
}
