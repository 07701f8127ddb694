/*
 * Adapts the shared Kerberos authentication model for DB2 by setting a driver property before the
 * inherited setup runs and by fixing the login module name.
 */
package com.renritor.db.db2.krb5;

import com.renritor.net.auth.krb5.AuthModelKerberos;
import com.renritor.net.auth.krb5.AuthModelKerberosCredentials;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DB2AuthModelKerberos extends AuthModelKerberos {

    /**
     * Sets the property on the caller's connProperties before delegating, so the inherited setup
     * sees it; any existing value for that key is replaced.
     */
    @Override
    public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, AuthModelKerberosCredentials credentials, DBPConnectionConfiguration connectionInfo, Properties connProperties) throws DBException {
        // Select the driver's Kerberos security mechanism
        connProperties.setProperty("securityMechanism", "11");
        return super.initAuthentication(monitor, dataSource, credentials, connectionInfo, connProperties);
    }

    protected String getLoginModuleName(DBPDataSource dataSource, AuthModelKerberosCredentials credentials) {
        // Returns the same name for every data source and credentials; both arguments are ignored.
        return "JaasClient";
    }
}
