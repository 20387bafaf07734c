/*
 * Shows one GameScreen, created on first start, and ends the app through a static handle; on
 * destruction a running game is paused, saved and its music stopped.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet {
   public static AppMidlet instance = null;

   public static GameScreen screen = null;

   public AppMidlet() {
      instance = this;
   }

   public void startApp() {
      // A resumed startApp reuses the existing static screen, so game state survives pauses.
      if(screen == null) {
         screen = new GameScreen();
         screen.repaintScreen();
      }
      Display.getDisplay(this).setCurrent(screen);
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      // a running game (not the records view) is paused and saved before exit
      if(screen != null && GameScreen.gameThread != null && !screen.inRecords) {
         if(!screen.paused) screen.pauseGame();
         screen.saveGame();
      }
      if(screen != null) screen.stopMusic();
   }

   static void shutdown() {
      // Saving and stopping music run before notifyDestroyed ends the MIDlet.
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }
}
