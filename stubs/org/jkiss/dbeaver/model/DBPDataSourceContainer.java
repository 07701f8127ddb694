// Stand-in for the host application's API: only the members that this project calls.
package org.jkiss.dbeaver.model;

public interface DBPDataSourceContainer {
    String getId();
}
