/*
 * Plain data holder for the token fields of a login response.
 */
package com.raldanor.doe;

public class ViewModel_login {
    public String access_token;
    public String token_type;
    public int expires_in;
}
