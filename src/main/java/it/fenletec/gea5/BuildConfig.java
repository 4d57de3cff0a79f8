package it.fenletec.gea5;

import it.fenletec.gea5.common.BuildName;
import app.core.AppMode;
import it.fenletec.wmbus.config.RadioModel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.fenletec.gea5.smat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "smat";
  public static final int VERSION_CODE = 371;
  public static final String VERSION_NAME = "371";
  public static final String GEA_FIREBASE_USER = "service-account@mail.example";
  public static final String GEA_FIREBASE_PASS = "YOUR_FIREBASE_PASSWORD";
  public static final BuildName buildName = BuildName.PRODUCTION;
  public static final AppMode mode609 = AppMode.DEFAULT;
  public static final RadioModel radioModel = RadioModel.MBWBLUE;
}
