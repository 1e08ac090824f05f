/*
 * Implements the versioned root locators: each getter records its version number in
 * ApiVersionContext and returns a fresh root object for that version. Each root is built from the
 * shared DAO factory and, from v3 on, the SSL helper for peer calls. Later code in the same
 * request reads the version recorded here, for example ApiResponseRedaction's default. The
 * constructors resolve both dependencies once, and the SSL helper is null when no application
 * context or bean is found.
 */
package com.wellerix.api;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.api.v1.impl.RootResourceV1Impl;
import com.wellerix.api.v2.impl.RootResourceV2Impl;
import com.wellerix.api.v3.impl.RootResourceV3Impl;
import com.wellerix.api.v4.impl.RootResourceV4Impl;
import com.wellerix.api.v5.impl.RootResourceV5Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v7.impl.RootResourceV7Impl;
import com.wellerix.api.v8.impl.RootResourceV8Impl;
import com.wellerix.api.v9.impl.RootResourceV9Impl;
import com.wellerix.api.v10.impl.RootResourceV10Impl;
import com.wellerix.api.v11.impl.RootResourceV11Impl;
import com.wellerix.api.v12.impl.RootResourceV12Impl;
import com.wellerix.api.v13.impl.RootResourceV13Impl;
import com.wellerix.api.v14.impl.RootResourceV14Impl;
import com.wellerix.api.v15.impl.RootResourceV15Impl;
import com.wellerix.api.v16.impl.RootResourceV16Impl;
import com.wellerix.api.v17.impl.RootResourceV17Impl;
import com.wellerix.api.v18.impl.RootResourceV18Impl;
import com.wellerix.api.v19.impl.RootResourceV19Impl;
import com.wellerix.api.v30.impl.RootResourceV30Impl;
import com.wellerix.api.v31.impl.RootResourceV31Impl;
import com.wellerix.api.v32.impl.RootResourceV32Impl;
import com.wellerix.api.v33.impl.RootResourceV33Impl;
import com.wellerix.api.v40.impl.RootResourceV40Impl;
import com.wellerix.api.v41.impl.RootResourceV41Impl;
import com.wellerix.api.v42.impl.RootResourceV42Impl;
import com.wellerix.api.v43.impl.RootResourceV43Impl;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

/**
 * The root resource of the API. Reaching a version's root sets that version for the rest of the
 * request ({@link ApiVersionContext}), so the resources shape their answers for it. The
 * server's own code uses it in-process, mostly through {@link #getLatestRoot()}.
 */
public class ApiRootResourceImpl implements ApiRootResource {
  /**
   * Must equal the number of the newest getter below; getCurrentVersion turns 43 into "v43".
   */
  private static final int CURRENT_VERSION = 43;

  /**
   * Shared by every root object this instance builds.
   */
  private final DAOFactory daoFactory;
  private final SslHelper sslHelper;

  public ApiRootResourceImpl() {
    // The no-argument constructor takes the singleton DAO factory and looks up the SSL helper in
    // the application context.
    this(ScmDAOFactory.getSingleton());
  }

  public ApiRootResourceImpl(DAOFactory daoFactory) {
    this(daoFactory, findSslHelper());
  }

  /**
   * Neither argument is checked, and a null SSL helper is passed on to the roots as is.
   */
  public ApiRootResourceImpl(DAOFactory daoFactory, SslHelper sslHelper) {
    this.daoFactory = daoFactory;
    this.sslHelper = sslHelper;
  }

  /**
   * The server's SSL settings for calls to peers, when the application context has them.
   */
  private static SslHelper findSslHelper() {
    ApplicationContext ctx = AppContext.getApplicationContext();
    // Outside a running application context there is nothing to look up, so no helper is used.
    if (ctx == null) {
      return null;
    }
    try {
      return ctx.getBean(SslHelper.class);
    } catch (BeansException e) {
      // Spring's getBean by type throws when there is no matching bean or more than one; either
      // case is treated as having no helper.
      return null;
    }
  }

  @Override
  public RootResourceV1Impl getRootV1() {
    // The version is set before the root is built and returned, so the resources reached through
    // it already see version 1; each call builds a new root object.
    ApiVersionContext.setVersion(1);
    // The v1 and v2 roots take only the DAO factory; every later root also gets the SSL helper.
    return new RootResourceV1Impl(daoFactory);
  }

  @Override
  public RootResourceV2Impl getRootV2() {
    ApiVersionContext.setVersion(2);
    return new RootResourceV2Impl(daoFactory);
  }

  @Override
  public RootResourceV3Impl getRootV3() {
    ApiVersionContext.setVersion(3);
    return new RootResourceV3Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV4Impl getRootV4() {
    ApiVersionContext.setVersion(4);
    return new RootResourceV4Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV5Impl getRootV5() {
    ApiVersionContext.setVersion(5);
    return new RootResourceV5Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV6Impl getRootV6() {
    ApiVersionContext.setVersion(6);
    return new RootResourceV6Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV7Impl getRootV7() {
    ApiVersionContext.setVersion(7);
    return new RootResourceV7Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV8Impl getRootV8() {
    ApiVersionContext.setVersion(8);
    return new RootResourceV8Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV9Impl getRootV9() {
    ApiVersionContext.setVersion(9);
    return new RootResourceV9Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV10Impl getRootV10() {
    ApiVersionContext.setVersion(10);
    return new RootResourceV10Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV11Impl getRootV11() {
    ApiVersionContext.setVersion(11);
    return new RootResourceV11Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV12Impl getRootV12() {
    ApiVersionContext.setVersion(12);
    return new RootResourceV12Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV13Impl getRootV13() {
    ApiVersionContext.setVersion(13);
    return new RootResourceV13Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV14Impl getRootV14() {
    ApiVersionContext.setVersion(14);
    return new RootResourceV14Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV15Impl getRootV15() {
    ApiVersionContext.setVersion(15);
    return new RootResourceV15Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV16Impl getRootV16() {
    ApiVersionContext.setVersion(16);
    return new RootResourceV16Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV17Impl getRootV17() {
    ApiVersionContext.setVersion(17);
    return new RootResourceV17Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV18Impl getRootV18() {
    ApiVersionContext.setVersion(18);
    return new RootResourceV18Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV19Impl getRootV19() {
    ApiVersionContext.setVersion(19);
    return new RootResourceV19Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV30Impl getRootV30() {
    // Numbering jumps from 19 to 30, matching the paths in ApiRootResource.
    ApiVersionContext.setVersion(30);
    return new RootResourceV30Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV31Impl getRootV31() {
    ApiVersionContext.setVersion(31);
    return new RootResourceV31Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV32Impl getRootV32() {
    ApiVersionContext.setVersion(32);
    return new RootResourceV32Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV33Impl getRootV33() {
    ApiVersionContext.setVersion(33);
    return new RootResourceV33Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV40Impl getRootV40() {
    // From here on, the recorded version reaches ApiResponseRedaction's threshold of 40. While no
    // explicit redaction setting has been made, a /v40 request is redacted, whereas a /v33 request
    // sets 33 and is not.
    ApiVersionContext.setVersion(40);
    return new RootResourceV40Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV41Impl getRootV41() {
    ApiVersionContext.setVersion(41);
    return new RootResourceV41Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV42Impl getRootV42() {
    ApiVersionContext.setVersion(42);
    return new RootResourceV42Impl(daoFactory, sslHelper);
  }

  @Override
  public RootResourceV43Impl getRootV43() {
    ApiVersionContext.setVersion(43);
    return new RootResourceV43Impl(daoFactory, sslHelper);
  }

  /**
   * The root of the newest API version.
   */
  public RootResourceV43Impl getLatestRoot() {
    // Calling this records version 43 in ApiVersionContext as a side effect, so code that runs
    // afterwards in the same context behaves as in a v43 request.
    return getRootV43();
  }

  @Override
  public String getCurrentVersion() {
    return "v" + CURRENT_VERSION;
  }

  @Override
  public ResourceCdpImpl getCdpResource() {
    // Unlike the version getters, this sets no version: for a request that starts at the root,
    // ApiInvoker has already cleared it, so the resource runs with none set.
    return new ResourceCdpImpl(daoFactory, sslHelper);
  }
}
