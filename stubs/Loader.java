import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Stand-in for the "more games" portal module (an ad service, not part of this project).
// It shows a plain page with the title it was opened with and leaves on back or select;
// it offers no link, so it never asks the MIDlet to quit.
public final class Loader {
   public static boolean featureEnabled = true;
   public static boolean calledFromGame = false;
   public static Object quitRequest = null;
   static String title;

   public static void open(String pageTitle, int page) {
      title = pageTitle;
   }

   public static void paint(Graphics g) {
      g.setClip(0, 0, 208, 204);
      g.setColor(0);
      g.fillRect(0, 0, 208, 204);
      g.setColor(0xFFFFFF);
      g.setFont(Font.getDefaultFont());
      if (title != null) {
         g.drawString(title, 104, 90, Graphics.HCENTER | Graphics.TOP);
      }
   }

   // 26 is back, 25 select.
   public static boolean handleKey(int code) {
      return code == 26 || code == 25;
   }

   public static void release() {
      title = null;
   }
}
