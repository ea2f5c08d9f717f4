// Stand-in for the Netscape browser's netscape.security.PrivilegeManager, a host that is not
// here. No browser grants privileges here, so every request is refused.
package netscape.security;

public class PrivilegeManager {
    public static void enablePrivilege(String target) {
        throw new SecurityException("No browser to grant " + target);
    }
}
