package com.renritor.db.db2.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renritor.net.auth.krb5.AuthModelKerberosCredentials;

import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import kdc.KdcLauncher;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DB2AuthModelKerberosTest {
    private final DB2AuthModelKerberos model = new DB2AuthModelKerberos();
    private final JDBCDataSource dataSource = new JDBCDataSource(() -> "kerberos-test");

    @BeforeAll
    static void startKdc() throws Exception {
        int port;
        // Binding port 0 and then closing the socket finds a free port to hand to the KDC.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File workFolder = new File("target/test-kdc");
        KdcLauncher.start(workFolder, port, "alice", "alice-secret");
        // Makes the JDK Kerberos client use the krb5.conf that the KDC's init wrote, which points
        // at this KDC; it is set before any login in the class.
        System.setProperty("java.security.krb5.conf", new File(workFolder, "krb5.conf").getPath());
    }

    /**
     * Saves and reloads the settings through a fresh configuration, so each call starts from clean
     * stored values.
     */
    private Object connect(String password, Properties properties) throws DBException {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        AuthModelKerberosCredentials settings = model.createCredentials();
        settings.setPrincipal("alice");
        settings.setPassword(password);
        model.saveCredentials(dataSource.getContainer(), configuration, settings);
        return model.initAuthentication(() -> false, dataSource,
                model.loadCredentials(dataSource.getContainer(), configuration), configuration, properties);
    }

    @Test
    void signsInWithTicketAndKerberosMechanism() throws Exception {
        Properties properties = new Properties();
        // Preset to 9 so the assertion below proves the model overwrote it.
        properties.setProperty("securityMechanism", "9");
        Subject subject = (Subject) connect("alice-secret", properties);
        KerberosTicket ticket = subject.getPrivateCredentials(KerberosTicket.class).iterator().next();
        assertEquals("alice@EXAMPLE.COM", ticket.getClient().getName());
        assertEquals("11", properties.getProperty("securityMechanism"));
    }

    @Test
    void wrongPasswordFails() {
        assertThrows(DBException.class, () -> connect("wrong", new Properties()));
    }
}
