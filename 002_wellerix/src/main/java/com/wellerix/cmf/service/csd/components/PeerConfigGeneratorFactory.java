/*
 * Turns peer config generator descriptors into properties-file generators, one per descriptor, and
 * collects them in an immutable set. Each file generator wraps a PeerParamSpecEvaluator with the
 * fixed key pattern "${h}:${k}" and the value pattern "${v}". That evaluator gets the descriptor's
 * params in sorted order and its role name, which may be null.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.PeerParamSpecEvaluator;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.csd.descriptors.generators.PeerConfigGenerator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.stereotype.Component;

@Component
public class PeerConfigGeneratorFactory {
  public Set<ConfigFileGenerator> buildPeerConfigFileGenerators(
      Collection<PeerConfigGenerator> generators, ConfigFileCtx ctx) {
    ImmutableSet.Builder<ConfigFileGenerator> builder = ImmutableSet.builder();
    // A null collection yields an empty set, and generators that compare equal collapse into one
    // entry in the ImmutableSet builder.
    if (generators != null) {
      for (PeerConfigGenerator gen : generators) {
        ConfigFileGenerator configGenerator = buildPeerConfigFileGenerator(gen, ctx);
        builder.add(configGenerator);
      }
    }
    return builder.build();
  }

  private ConfigFileGenerator buildPeerConfigFileGenerator(PeerConfigGenerator generator, ConfigFileCtx ctx) {
    // A null element in the collection fails here with a NullPointerException; it is not skipped.
    Preconditions.checkNotNull(generator);
    String roleName = generator.getRoleName() == null ? null : generator.getRoleName();

    // The TreeSet orders the param names by natural string order, so {"port", "host"} becomes
    // [host, port] whatever order the descriptor listed them in.
    TreeSet<String> orderedParams = Sets.newTreeSet(generator.getParams());
    PeerParamSpecEvaluator evaluator = new PeerParamSpecEvaluator("${h}:${k}", "${v}", orderedParams, roleName);
    return new PropertiesConfigFileGenerator(evaluator, generator.getFilename());
  }
}
