/*
 * Recognises the PHOENIX service by descriptor name and attaches one validator, which checks the
 * WAL codec on the linked HBase region servers.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.Validator;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

public class PhoenixCustomizer extends ServiceCustomizer {

  @Override
  public boolean supports(ServiceDescriptor descriptor) {
    return "PHOENIX".equals(descriptor.getName());
  }

  @Override
  @Nonnull
  public List<Validator> getValidators(ServiceDescriptor descriptor) {
    // Builds a new immutable list on each call; the descriptor is not read.
    return ImmutableList.of(new PhoenixHBaseWalCodecValidator());
  }

}
