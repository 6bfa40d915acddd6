package AlbeRix;

import java.util.Hashtable;

/**
 * The users a server accepts: passwords by user name.
 */
public class UserManager extends Hashtable<String, String> {
}
