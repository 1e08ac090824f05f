/*
 * Lists seven cluster version constants, with UNKNOWN as the last member.
 */
package com.wellerix.api.model;

public enum ApiClusterVersion {
  CDH3,
  CDH3u4X,
  CDH4,
  CDH5,
  CDH6,
  CDH7,
  UNKNOWN;
}
