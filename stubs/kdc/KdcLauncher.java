// Starts Apache Kerby's SimpleKdcServer as the Kerberos KDC for tests and tries on this machine:
// realm EXAMPLE.COM on localhost, TCP only. Arguments: WORK_FOLDER PORT [PRINCIPAL PASSWORD]...
package kdc;

import java.io.File;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

public final class KdcLauncher {
    public static void main(String[] args) throws KrbException {
        start(new File(args[0]), Integer.parseInt(args[1]), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("KDC for EXAMPLE.COM listening on localhost:" + args[1]);
    }

    /** Starts the KDC; init() writes WORK_FOLDER/krb5.conf for the clients. */
    public static void start(File workFolder, int port, String... principalsAndPasswords) throws KrbException {
        workFolder.mkdirs();
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(workFolder);
        kdc.setKdcRealm("EXAMPLE.COM");
        kdc.setKdcHost("localhost");
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(port);
        kdc.init();
        for (int i = 0; i + 1 < principalsAndPasswords.length; i += 2) {
            kdc.createPrincipal(principalsAndPasswords[i], principalsAndPasswords[i + 1]);
        }
        kdc.start();
    }
}
