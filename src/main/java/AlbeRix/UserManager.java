package AlbeRix;

/**
 * The users a server accepts.
 */
public class UserManager {
}
