// Stand-in for the host application's API: only the members that this project calls.
package org.jkiss.dbeaver.model.impl.jdbc;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

public class JDBCDataSource implements DBPDataSource {
    private final DBPDataSourceContainer container;
    private final Map<String, Object> contextAttributes = new ConcurrentHashMap<>();
    /** Files that the host deletes when it closes the data source. */
    private final List<Path> tempFiles = new ArrayList<>();

    public JDBCDataSource(DBPDataSourceContainer container) {
        this.container = container;
    }

    @Override
    public DBPDataSourceContainer getContainer() {
        return container;
    }

    @Override
    public Object getContextAttribute(String name) {
        return contextAttributes.get(name);
    }

    @Override
    public void setContextAttribute(String name, Object value) {
        contextAttributes.put(name, value);
    }

    public void trackTempFile(Path file) {
        tempFiles.add(file);
    }
}
