// Stand-in for the host application's API: only the members that this project calls.
package org.jkiss.dbeaver.model.access;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBAAuthModel<CREDENTIALS> {
    CREDENTIALS createCredentials();

    CREDENTIALS loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration);

    void saveCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, CREDENTIALS credentials);

    Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, CREDENTIALS credentials,
                              DBPConnectionConfiguration configuration, Properties connProperties) throws DBException;

    default void refreshCredentials(DBRProgressMonitor monitor, DBPDataSourceContainer dataSource,
                                    DBPConnectionConfiguration configuration, CREDENTIALS credentials) throws DBException {
    }

    default void collectConnectionProperties(DBPDataSourceContainer dataSourceContainer, CREDENTIALS credentials,
                                             DBPConnectionConfiguration configuration, Properties properties, boolean collectSecuredProps) {
    }
}
