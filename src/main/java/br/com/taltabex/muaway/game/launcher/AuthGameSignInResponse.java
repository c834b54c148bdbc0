/*
 * Holds accessToken, sessionId and username as plain public fields.
 */
package br.com.taltabex.muaway.game.launcher;

public class AuthGameSignInResponse {
    public String accessToken;

    public String sessionId;

    public String username;
}
