/*
 * Callback interface with one notification carrying a model, a number, a status and an active
 * flag.
 */
package AlbeRix;

public interface StatusListener {
    public void onNotify(String model, int v, String status, boolean active);
}
