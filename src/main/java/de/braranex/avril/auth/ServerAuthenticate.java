/*
 * Contract for server sign-in and sign-up; both return a String and may throw any Exception.
 */
package de.braranex.avril.auth;

/**
 * Server authentication interface
 */
public interface ServerAuthenticate {
    public String userSignIn(final String user, final String pass, String authType) throws Exception;
    public String userSignUp(final String name, final String email, final String pass, String authType) throws Exception;
}
