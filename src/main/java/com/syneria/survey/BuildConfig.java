package com.syneria.survey;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String  APPLICATION_ID = "com.syneria.survey.fr";
    public static final String  BUILD_TYPE = "release";
    public static final int     VERSION_CODE = 2;
    public static final String  VERSION_NAME = "1.1.0-fr";
    public static final String  FLAVOR = "fr";
    public static final String  SERVIDOR_DEFECTO   = "https://default-server.example";
    public static final String  PAIS               = "FR";
    public static final String  IDIOMA             = "fr";
}
