/*
 * Holds the generators of a role's configuration files in three lists, one for each kind of
 * generator, each read from its own JSON property.
 */
package com.wellerix.csd.descriptors;

import com.wellerix.csd.descriptors.generators.AuxConfigGenerator;
import com.wellerix.csd.descriptors.generators.ConfigGenerator;
import com.wellerix.csd.descriptors.generators.PeerConfigGenerator;

import java.util.List;

/**
 * The configuration files a role's process gets.
 */
public interface ConfigWriter {

  List<ConfigGenerator> getGenerators();

  List<AuxConfigGenerator> getAuxConfigGenerators();

  List<PeerConfigGenerator> getPeerConfigGenerators();
}
