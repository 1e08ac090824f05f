/*
 * Builds a descriptor from a complete set of named fragments. The constructor checks that every
 * fragment name is present, deserializes the config-defaults and scm-descriptor fragments from
 * their text into each name's deserialized class, and combines them into one descriptor. It also
 * keeps an immutable copy of the input map. The static factory fetches the fragments from a proxy
 * one name at a time and passes the full map to the constructor.
 */
package com.wellerix.cmf;

import com.wellerix.cmf.descriptors.AbstractDescriptorFragment;
import com.wellerix.cmf.descriptors.DefaultsDescriptorFragment;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptorFragment;
import com.wellerix.enterprise.JsonUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A pair of {@link ScmDescriptor} and map between {@link AbstractDescriptorFragment.FragmentName}
 * to {@link AbstractDescriptorFragment.FragmentAndHash} corresponding to the entries used
 * to create the descriptor. The scm descriptor is computed when the
 * {@link DescriptorAndFragments}
 * is created.
 */
public class DescriptorAndFragments {

  public final ScmDescriptor scmDescriptor;

  public final ImmutableMap<AbstractDescriptorFragment.FragmentName, AbstractDescriptorFragment.FragmentAndHash> fragments;

  /**
   * Deserialize the contents of the passed in map of fragment name to {@link AbstractDescriptorFragment.FragmentAndHash}
   * to a {@link ScmDescriptor}.
   */
  public DescriptorAndFragments(Map<AbstractDescriptorFragment.FragmentName, AbstractDescriptorFragment.FragmentAndHash> fragments) {
    Preconditions.checkNotNull(fragments);
    // require all fragments
    for (AbstractDescriptorFragment.FragmentName name : AbstractDescriptorFragment.FragmentName.values()) {
      // A missing name fails here with a message naming it, not later in makeFragment's unlabeled
      // argument check.
      if (!fragments.containsKey(name)) {
        throw new IllegalArgumentException("Fragments missing " + name.fragmentName + " fragment.");
      }
    }
    // These casts rely on each name's deserialized class matching the cast type, or they throw
    // ClassCastException.
    DefaultsDescriptorFragment defaultsFragment = (DefaultsDescriptorFragment) makeFragment(fragments, AbstractDescriptorFragment.FragmentName.CONFIG_DEFAULTS);
    ScmDescriptorFragment scmFragment = (ScmDescriptorFragment) makeFragment(fragments,
      AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR);
    this.scmDescriptor = new ScmDescriptor(defaultsFragment, scmFragment);
    // The immutable copy keeps later changes to the caller's map from reaching this object.
    this.fragments = ImmutableMap.copyOf(fragments);
  }

  private AbstractDescriptorFragment makeFragment(
    Map<AbstractDescriptorFragment.FragmentName, AbstractDescriptorFragment.FragmentAndHash> fragments,
    AbstractDescriptorFragment.FragmentName fragmentName) {
    Preconditions.checkNotNull(fragments);
    Preconditions.checkNotNull(fragmentName);
    Preconditions.checkArgument(fragments.containsKey(fragmentName));
    return  JsonUtil.valueFromString(fragmentName.deserializedClass, fragments.get(fragmentName).getFragment());
  }

  public static DescriptorAndFragments newDescriptorAndFragments(BasicScmProxy scmProxy) {
    Preconditions.checkNotNull(scmProxy);
    Map<AbstractDescriptorFragment.FragmentName, AbstractDescriptorFragment.FragmentAndHash> fragments = Maps.newHashMap();
    for (AbstractDescriptorFragment.FragmentName name : AbstractDescriptorFragment.FragmentName.values()) {
      AbstractDescriptorFragment.FragmentAndHash fragmentAndHash = scmProxy.getFragmentAndHash(name, null);
      // One missing fragment makes the whole result null, so callers must handle null and never
      // receive a partial set.
      if (null == fragmentAndHash) {
        return null;
      }
      fragments.put(name, fragmentAndHash);
    }
    return new DescriptorAndFragments(fragments);
  }

}
