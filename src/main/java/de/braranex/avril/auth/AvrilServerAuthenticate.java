package de.braranex.avril.auth;

import de.braranex.avril.rest.AvrilRESTHelper;

/**
 * Signs in against the Avril token endpoint.
 */
public class AvrilServerAuthenticate implements ServerAuthenticate {

    /**
     * fetchAuthToken returns null when the server can't be reached; that is thrown here too, so a
     * returned token is never null.
     */
    @Override
    public String userSignIn(final String user, final String pass, String authType) throws Exception {
        String authtoken = AvrilRESTHelper.fetchAuthToken(user, pass);
        if (authtoken == null) {
            throw new Exception("Can't fetch auth token. Please check connection parameters.");
        }
        return authtoken;
    }

    /**
     * The server has no sign-up endpoint; accounts are created on the server side.
     */
    @Override
    public String userSignUp(final String name, final String email, final String pass, String authType) throws Exception {
        throw new UnsupportedOperationException("Sign-up is not supported by the Avril server");
    }
}
