package de.braranex.avril;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "de.braranex.avril";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "avril2021";
    public static final int VERSION_CODE = 67;
    public static final String VERSION_NAME = "1.0.55-SNAPSHOT";

    
    public static final String SyncAdapterAuthority = "de.braranex.avril.sync.workordersyncadapter";
    
    
    public static final String KeycloakProtocol = "https";
    
    public static final int KeycloakPort = 443;
    
    
    public static final String KeycloakPath = "/keycloak";
    
    public static final String AvrilProtocol = "https";
    
    public static final String ServerName = "server.example";
    
    public static final int ServerPort = 443;
    
    public static final String jrserverUrl = "https://server.example/jrserver/";
    
}
