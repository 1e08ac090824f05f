/*
 * Matches only a Collection holding exactly one element equal to the given role, so empty,
 * multi-element or non-collection arguments never match; Objects.equal also handles a null role or
 * element.
 */
package com.wellerix.cmf.service.config.components;

import com.wellerix.cmf.model.DbRole;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.mockito.ArgumentMatcher;

class RoleCollectionMatcher extends ArgumentMatcher<Collection<DbRole>> {
  final DbRole role;
  final ProcessStalenessDetectorTestClosure outer;

  RoleCollectionMatcher(ProcessStalenessDetectorTestClosure outer, DbRole role) {
    this.outer = outer;
    this.role = role;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean matches(Object argument) {
    if (!(argument instanceof Collection)) {
      return false;
    }
    Collection<Object> col = (Collection<Object>) argument;
    if (col.size() != 1) {
      return false;
    }

    return Objects.equal(role, Iterables.getFirst(col, null));
  }
}
