// Stand-in for authlib's AuthenticationException: a failed call to Mojang's session services.
package com.mojang.authlib.exceptions;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
