package com.wellerix.csd.descriptors;

/**
 * The alternatives entry that points at the deployed client configuration.
 */
public interface AlternativesDescriptor {

  String getName();

  String getLinkRoot();

  Long getPriority();
}
