package de.braranex.avril;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "de.braranex.avril";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "avril2021";
    public static final int VERSION_CODE = 67;
    public static final String VERSION_NAME = "1.0.55-SNAPSHOT";

    
    public static final String SyncAdapterAuthority = "de.braranex.avril.sync.workordersyncadapter";
    
    
    public static final String KeycloakProtocol = "${avril.keycloak.protocol}";
    
    public static final int KeycloakPort = ${avril.keycloak.port};
    
    
    public static final String KeycloakPath = "/keycloak";
    
    public static final String AvrilProtocol = "${avril.protocol}";
    
    public static final String ServerName = "${avril.server.name}";
    
    public static final int ServerPort = ${avril.server.port};
    
    public static final String MqttBrokerHost = "${avril.mqtt.host}";
    
    public static final String MqttBrokerProtocol = "${avril.mqtt.protocol}";
    
    public static final int MqttBrokerPort = ${avril.mqtt.port};
    
    public static final String MqttUserName = "${avril.mqtt.user}";
    
    public static final String MqttPassword = "${avril.mqtt.password}";
    
    public static final String jrserverUrl = "https://server.example/jrserver/";
    
}
