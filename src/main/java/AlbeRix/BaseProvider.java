package AlbeRix;

/**
 * Provides the INFORMATION_SCHEMA tables over the server's databases and users.
 */
public class BaseProvider {
    private DatabaseList databases;
    private UserManager userManager;

    public BaseProvider(DatabaseList databases, UserManager userManager) {
        this.databases = databases;
        this.userManager = userManager;
    }
}
