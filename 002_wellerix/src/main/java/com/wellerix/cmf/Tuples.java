/*
 * Holds BiTuple, a pair whose two final values decide its equality, hash and text, nulls included.
 */
package com.wellerix.cmf;

import com.google.common.base.Objects;

/**
 * Small immutable tuples.
 */
public final class Tuples {
  private Tuples() {
  }

  /** A pair of values. */
  public static final class BiTuple<A, B> {
    public final A first;
    public final B second;

    private BiTuple(A first, B second) {
      this.first = first;
      this.second = second;
    }

    public static <A, B> BiTuple<A, B> of(A first, B second) {
      return new BiTuple<A, B>(first, second);
    }

    @Override
    public boolean equals(Object o) {
      // Any BiTuple with equal values matches, whatever its type arguments; null gives false.
      if (!(o instanceof BiTuple)) {
        return false;
      }
      BiTuple<?, ?> other = (BiTuple<?, ?>) o;
      return Objects.equal(first, other.first) && Objects.equal(second, other.second);
    }

    @Override
    public int hashCode() {
      // Matches equals, so two pairs like of("a", null) hash alike.
      return Objects.hashCode(first, second);
    }

    @Override
    public String toString() {
      return "(" + first + ", " + second + ")";
    }
  }
}
