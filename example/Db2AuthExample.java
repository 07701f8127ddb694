/*
 * Command-line driver that acts as the host. The first argument picks the model: kerberos
 * (principal, password), web (tenant, client, scope, secret, optional certificate file) or
 * anything else for the device-code model (tenant, client, scope). Each run pushes the settings
 * through save and load before connecting. Sign-in pages are never opened here: the registered UI
 * service only prints their URIs and codes for the user to open by hand.
 */
import com.renritor.db.db2.entra.id.DB2EntraIdWebAuthModel;
import com.renritor.db.db2.entra.id.Db2EntraAuthCredentials;
import com.renritor.db.db2.entra.id.Db2EntraAuthModel;
import com.renritor.db.db2.krb5.DB2AuthModelKerberos;
import com.renritor.net.auth.krb5.AuthModelKerberosCredentials;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.ui.UIServiceAuth;

/**
 * Plays the host's part: saves the settings from the command line through a model, loads them,
 * connects as the host does and prints the driver properties. Usage: see example/run.
 */
public class Db2AuthExample {
    /**
     * Shared by every save, load and connect below, so the values saveCredentials writes into
     * configuration are the ones loadCredentials and initAuthentication later read.
     */
    private static final JDBCDataSource dataSource = new JDBCDataSource(() -> "example");
    private static final DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
    /**
     * Numbers the printed connects, so the output shows which call produced which properties.
     */
    private static int connects;

    public static void main(String[] args) throws Exception {
        // Registered before any model runs because sign-in looks this service up at connect time;
        // without it DBOAuthAuthModel stops with a headless error.
        DBWorkbench.registerService(UIServiceAuth.class, new UIServiceAuth() {
            @Override
            public void showCodePopup(URI verificationUri, String userCode, CompletableFuture<Void> future) {
                System.out.println("To sign in, open " + verificationUri + " and enter the code " + userCode);
            }

            @Override
            public void showSignInPage(URI signInUri) {
                System.out.println("To sign in, open " + signInUri);
            }
        });
        try {
            if (args[0].equals("kerberos")) {
                DB2AuthModelKerberos model = new DB2AuthModelKerberos();
                AuthModelKerberosCredentials settings = model.createCredentials();
                settings.setPrincipal(args[1]);
                settings.setPassword(args[2]);
                Properties properties = new Properties();
                // Preset to 9 so the printed properties show whether the model changes it;
                // DB2AuthModelKerberosTest expects 11 afterwards.
                properties.setProperty("securityMechanism", "9");
                // The Kerberos login returns the logged-in JAAS Subject, which makes the cast
                // valid; its principals and tickets are printed as proof of the login.
                Subject subject = (Subject) connect(model, saveAndLoad(model, settings), properties);
                subject.getPrincipals().forEach(principal -> System.out.println("Principal: " + principal));
                for (KerberosTicket ticket : subject.getPrivateCredentials(KerberosTicket.class)) {
                    System.out.println("Ticket: " + ticket.getServer() + ", valid until " + ticket.getEndTime());
                }
                return;
            }
            boolean web = args[0].equals("web");
            DBAAuthModel<Db2EntraAuthCredentials> model = web ? new DB2EntraIdWebAuthModel() : new Db2EntraAuthModel();
            Db2EntraAuthCredentials settings = model.createCredentials();
            settings.setTenantId(args[1]);
            settings.setClientId(args[2]);
            settings.setScope(args[3]);
            if (web) {
                settings.setClientSecret(args[4]);
                if (args.length > 5) {
                    // The file's bytes are stored as Base64 text, the form the credentials keep
                    // the certificate in.
                    settings.setSslCertificate(Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(args[5]))));
                }
            }
            Db2EntraAuthCredentials credentials = saveAndLoad(model, settings);
            // Two connects with the same credentials: the second should reuse the cached token, as
            // the tests check by counting sign-in pages.
            connect(model, credentials, new Properties());
            connect(model, credentials, new Properties());
            if (!web) {
                // Device-code only: calls refreshCredentials, then connects a third time with the
                // same credentials object.
                model.refreshCredentials(() -> false, dataSource.getContainer(), configuration, credentials);
                connect(model, credentials, new Properties());
            }
        } catch (DBException e) {
            // Walks the whole cause chain, since failures such as a declined device sign-in carry
            // their reason in the cause.
            for (Throwable error = e; error != null; error = error.getCause()) {
                System.out.println("Error: " + error.getMessage());
            }
            // A nonzero exit status lets scripts tell a failed sign-in from success.
            System.exit(1);
        }
    }

    /**
     * Connects with the loaded copy rather than the object built from the arguments, so a run goes
     * through the same load path as a real host.
     */
    private static <C> C saveAndLoad(DBAAuthModel<C> model, C settings) {
        model.saveCredentials(dataSource.getContainer(), configuration, settings);
        return model.loadCredentials(dataSource.getContainer(), configuration);
    }

    private static <C> Object connect(DBAAuthModel<C> model, C credentials, Properties properties) throws DBException {
        // The monitor never reports cancellation; the model fills properties in place, and it is
        // printed after the call returns.
        Object result = model.initAuthentication(() -> false, dataSource, credentials, configuration, properties);
        System.out.println("Connect " + ++connects + ": " + properties);
        return result;
    }
}
