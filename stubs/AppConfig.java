// Stand-in for the "more games" portal module's settings (an ad service, not part of this project).
// The portal would set the address that the MIDlet opens on exit; the stand-in offers none.
public final class AppConfig {
   public static String url = null;
}
