/*
 * Carries one public authCode string, with no logic or validation.
 */
package br.com.taltabex.muaway.game.launcher;

public class AuthGameHandoffResponse {
    public String authCode;
}
