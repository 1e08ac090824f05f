/*
 * Pairs a chart Plot with its grid Position inside a view. Jackson ignores unknown properties when
 * reading and omits null fields when writing. copy() builds a new instance from Plot.copy() and
 * Position.copy(), leaving null fields null. equals and hashCode compare both fields by value, so
 * equal plots at the same row and column are equal.
 */
package com.wellerix.server.web.cmf.view;

import com.wellerix.server.web.cmf.charts.Plot;
import com.google.common.base.Objects;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A plot that is part of a {@link View}, and that contains two fields: a {@link Plot} instance and
 * a {@link Position} that represents the row and column of the plot.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class ViewPlot {
  /** Nested class to hold position-related information. */
  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
  public static class Position {
    private Integer row;
    private Integer column;

    /**
     * Either coordinate may be null; both are stored as given.
     */
    public static Position create(Integer row, Integer column) {
      Position position = new Position();
      position.setRow(row);
      position.setColumn(column);
      return position;
    }

    public Integer getRow() {
      return row;
    }

    public void setRow(Integer row) {
      this.row = row;
    }

    public Integer getColumn() {
      return column;
    }

    public void setColumn(Integer column) {
      this.column = column;
    }

    /**
     * The setters are called only for non-null values, so a null row or column stays null in the
     * copy; since Integer is immutable, sharing it keeps the copy independent.
     */
    public Position copy() {
      Position copy = new Position();
      if (row != null) {
        copy.setRow(row);
      }
      if (column != null) {
        copy.setColumn(column);
      }
      return copy;
    }

    /**
     * Uses the same two fields as equals, with nulls allowed, keeping the two methods consistent.
     */
    @Override
    public int hashCode() {
      return Objects.hashCode(row, column);
    }

    @Override
    public boolean equals(Object obj) {
      // instanceof also rejects null, and a subclass instance with equal fields still counts as
      // equal.
      if (!(obj instanceof Position)) {
        return false;
      }
      Position other = (Position)obj;
      return Objects.equal(row, other.row) && Objects.equal(column, other.column);
    }
  }

  private Plot plot = null;
  private Position position = null;

  /**
   * The position starts null and has to be set separately.
   */
  public static ViewPlot create(Plot plot) {
    ViewPlot viewPlot = new ViewPlot();
    viewPlot.setPlot(plot);
    return viewPlot;
  }

  public Plot getPlot() {
    return plot;
  }

  public void setPlot(Plot plot) {
    this.plot = plot;
  }

  public Position getPosition() {
    return position;
  }

  public void setPosition(Position position) {
    this.position = position;
  }

  /**
   * The copy's plot and position come from their own copy methods, so changing the copy's position
   * leaves this instance unchanged.
   */
  public ViewPlot copy() {
    ViewPlot copy = new ViewPlot();
    if (plot != null) {
      copy.setPlot(plot.copy());
    }
    if (position != null) {
      copy.setPosition(position.copy());
    }
    return copy;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(plot, position);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ViewPlot)) {
      return false;
    }
    ViewPlot other = (ViewPlot)obj;
    return Objects.equal(plot, other.plot) && Objects.equal(position, other.position);
  }
}
