package com.wellerix.api.model;

public enum ApiOsDistributionType {
  RHEL7,
  UBUNTU_XENIAL;
}
