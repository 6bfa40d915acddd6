package AlbeRix;

public class ProtocolFactory {
  /**
   * Creates the default settings.
   *
   * @return the default settings.
   */
  public static Settings createDefault() {
    // Settings are backed by a new empty PropertyMap and enabled.
    PropertyMap store = new PropertyMap();
    PropertySettings settings = new PropertySettings(store);
    settings.setEnabled(true);    
    return settings;
  }
}
