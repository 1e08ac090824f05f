package com.wellerix.cmf;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.AbstractIterator;

import java.util.Iterator;

/**
 * Pages through rows that a producer hands out in batches, keeping only those that pass a
 * predicate: skips the first {@code offsetAfterFilter} rows that pass and then gives at most
 * {@code limit} of them. The producer is called with the number of raw rows read so far; a batch
 * without rows ends the iteration.
 */
public class FixedSizeFilteredIterator<T> extends AbstractIterator<T> {
  private final int limit;
  private final int offsetAfterFilter;
  private final Predicate<? super T> predicate;
  private final Function<Integer, Iterator<T>> producer;

  private Iterator<T> batch;
  private int rawRead;
  private int passedSkipped;
  private int returned;

  private FixedSizeFilteredIterator(Builder<T> b) {
    Preconditions.checkArgument(b.limit >= 0, "limit must not be negative");
    Preconditions.checkArgument(b.offsetAfterFilter >= 0, "offset must not be negative");
    this.limit = b.limit;
    this.offsetAfterFilter = b.offsetAfterFilter;
    this.predicate = b.predicate;
    this.producer = Preconditions.checkNotNull(b.producer, "producer");
  }

  public static <T> Builder<T> builder() {
    return new Builder<T>();
  }

  @Override
  protected T computeNext() {
    while (returned < limit) {
      if (batch == null || !batch.hasNext()) {
        batch = producer.apply(rawRead);
        if (batch == null || !batch.hasNext()) {
          break;
        }
      }
      T next = batch.next();
      rawRead++;
      if (!predicate.apply(next)) {
        continue;
      }
      if (passedSkipped < offsetAfterFilter) {
        passedSkipped++;
        continue;
      }
      returned++;
      return next;
    }
    return endOfData();
  }

  /** Builds the iterator. */
  public static class Builder<T> {
    private int limit = Integer.MAX_VALUE;
    private int offsetAfterFilter;
    private Predicate<? super T> predicate = Predicates.alwaysTrue();
    private Function<Integer, Iterator<T>> producer;

    public Builder<T> limit(int limit) {
      this.limit = limit;
      return this;
    }

    public Builder<T> offsetAfterFilter(int offsetAfterFilter) {
      this.offsetAfterFilter = offsetAfterFilter;
      return this;
    }

    public Builder<T> predicate(Predicate<? super T> predicate) {
      this.predicate = Preconditions.checkNotNull(predicate);
      return this;
    }

    public Builder<T> producer(Function<Integer, Iterator<T>> producer) {
      this.producer = producer;
      return this;
    }

    public FixedSizeFilteredIterator<T> build() {
      return new FixedSizeFilteredIterator<T>(this);
    }
  }
}
