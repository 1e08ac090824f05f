package com.wellerix.api.model;

/** The OS distributions of hosts, one for each distribution that the server knows. */
public enum ApiOsDistributionType {
  RHEL5,
  RHEL6,
  RHEL7,
  RHEL7_PPC64LE,
  SLES11,
  SLES12,
  DEBIAN_SQUEEZE,
  DEBIAN_WHEEZY,
  DEBIAN_JESSIE,
  UBUNTU_LUCID,
  UBUNTU_MAVERICK,
  UBUNTU_PRECISE,
  UBUNTU_TRUSTY,
  UBUNTU_XENIAL,
  UBUNTU_BIONIC,
  UNKNOWN;
}
