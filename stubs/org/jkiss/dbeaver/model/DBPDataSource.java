// Stand-in for the host application's API: only the members that this project calls.
package org.jkiss.dbeaver.model;

public interface DBPDataSource {
    DBPDataSourceContainer getContainer();

    Object getContextAttribute(String name);

    void setContextAttribute(String name, Object value);
}
