/*
 * Builds a snapshot of a local CSD repository: its external and internal root paths, whether it is
 * enabled, one CsdInfo per available bundle, and the invalid bundles' strings keyed by file.
 */
package com.wellerix.csd;

import com.wellerix.csd.components.CsdLocalRepository;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Collection;
import java.util.Map;

/**
 * Basic information about a CSD repository.
 */
public class CsdRepositoryInfo {

  public final File externalRootPath;
  public final File internalRootPath;
  public final Collection<CsdInfo> availableCsds;
  public final Collection<String> placeholderHandlers = ImmutableList.of();
  public final Map<File, Collection<String>> invalidCsds;
  public final boolean repoEnabled;

  @JsonIgnore
  public CsdRepositoryInfo(final CsdLocalRepository repository,
          final CsdRegistry registry) {
      this.externalRootPath = repository.getExternalRootPath();
      this.internalRootPath = repository.getInternalRootPath();
      // Guava's transform returns a lazy view, so each read of availableCsds builds new CsdInfo
      // objects and queries the registry again rather than reusing results computed here.
      this.availableCsds = Collections2.transform(repository.getAvailableBundles(),
              new Function<CsdBundle, CsdInfo>() {
                @Override
                public CsdInfo apply(CsdBundle input) {
                  return new CsdInfo(input, registry);
                }
              });
      this.invalidCsds = repository.getInvalidBundles().asMap();
      this.repoEnabled = repository.isRepoEnabled();
  }
}
