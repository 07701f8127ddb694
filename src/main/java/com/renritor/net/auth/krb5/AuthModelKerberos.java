/*
 * Kerberos login over JAAS. The principal and password are stored as the configuration's user name
 * and password. initAuthentication passes them to the login through a callback handler and leaves
 * the connection properties as given. A subclass only names the login entry.
 */
package com.renritor.net.auth.krb5;

import java.util.Properties;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Kerberos login through JAAS. The result is the Subject holding the ticket, as which the host
 * opens the connection.
 */
public abstract class AuthModelKerberos implements DBAAuthModel<AuthModelKerberosCredentials> {

    @Override
    public AuthModelKerberosCredentials createCredentials() {
        return new AuthModelKerberosCredentials();
    }

    @Override
    public AuthModelKerberosCredentials loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration) {
        // Starts from createCredentials, so a subclass that overrides it also controls the loaded
        // objects; the data source argument is not read.
        AuthModelKerberosCredentials credentials = createCredentials();
        credentials.setPrincipal(configuration.getUserName());
        credentials.setPassword(configuration.getUserPassword());
        return credentials;
    }

    @Override
    public void saveCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, AuthModelKerberosCredentials credentials) {
        configuration.setUserName(credentials.getPrincipal());
        configuration.setUserPassword(credentials.getPassword());
    }

    @Override
    public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, AuthModelKerberosCredentials credentials, DBPConnectionConfiguration connectionInfo, Properties connProperties) throws DBException {
        try {
            // The LoginContext constructor already throws LoginException when the configuration
            // has no such entry, and the catch below turns that into a DBException.
            LoginContext loginContext = new LoginContext(getLoginModuleName(dataSource, credentials), callbacks -> {
                for (Callback callback : callbacks) {
                    if (callback instanceof NameCallback nameCallback) {
                        nameCallback.setName(credentials.getPrincipal());
                    } else if (callback instanceof PasswordCallback passwordCallback) {
                        String password = credentials.getPassword();
                        // A null password is sent as an empty one, so the callback itself never
                        // fails on null and the login module decides the outcome.
                        passwordCallback.setPassword(password == null ? new char[0] : password.toCharArray());
                    } else {
                        // Any callback other than name or password aborts the login, since this
                        // handler has nothing to answer it with.
                        throw new UnsupportedCallbackException(callback);
                    }
                }
            });
            loginContext.login();
            // Read only after login succeeds; the Subject then holds the Kerberos ticket.
            return loginContext.getSubject();
        } catch (LoginException e) {
            // A rejected password ends up here, as DB2AuthModelKerberosTest checks with a wrong
            // password.
            throw new DBException("Kerberos login failed for " + credentials.getPrincipal(), e);
        }
    }

    /**
     * The entry of the JAAS configuration that the login uses.
     */
    protected abstract String getLoginModuleName(DBPDataSource dataSource, AuthModelKerberosCredentials credentials);
}
