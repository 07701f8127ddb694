/*
 * Principal and password that AuthModelKerberos stores as the connection's user name and password,
 * and uses to answer JAAS callbacks.
 */
package com.renritor.net.auth.krb5;

public class AuthModelKerberosCredentials {
    private String principal;
    private String password;

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
