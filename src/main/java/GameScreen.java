import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Runs its own loop thread that repaints about every 25 ms, with all screen updates done inside
 * paint. Only one of world and menu is non-null after a switch.
 */
public final class GameScreen extends FullCanvas implements Runnable{
   
   private int screenState;
   private GameWorld world;
   private GameScreen2 menu;
   private volatile Thread gameThread = null;
   private static int sleepMillis = 25;   
   
   public GameScreen ( int startState )
   {
      this.menu = null;
      this.world = null;
      // startState must be non-zero: both screens start null, and only a non-zero state makes
      // paint build one.
      this.screenState = startState;     
      // The thread starts in the constructor, so paint can be called before the caller's next
      // statement runs.
      this.gameThread = new Thread( this );
      this.gameThread.start();
   }

   protected final void hideNotify ( ) { Main.paused = true; }

   protected final void keyPressed ( int key )
   {
      int gameAction = 0;
      // getGameAction throws IllegalArgumentException for key codes that are not valid keys, so
      // such keys arrive with action 0.
      try { gameAction = this.getGameAction( key ); }
      catch (Exception e) { }
      // Before the first screen switch both screens are null, and the key is dropped.
      if ( world != null ) world.keyPressed( key, gameAction );
      else if ( menu != null ) { menu.keyPressed( key, gameAction ); }   
   }

   protected final void keyReleased ( int key )
   {
      int gameAction = 0;
      try { gameAction = this.getGameAction( key ); }
      catch (Exception e) { }
      if ( world != null ) world.keyReleased( key, gameAction );
      else if ( menu != null ) { menu.keyReleased( key, gameAction ); }
   }

   protected final void paint ( Graphics graphics )
   {
      try
      {
         // At most one of the two updates runs, since a switch leaves only one screen set.
         if ( menu != null ) { screenState = menu.updateScreen( ); }
         
         if ( world != null ) { screenState = world.update( ); }
         
         // a non-zero state requests a switch to a new screen
         if ( screenState != 0 )
         {
            // Both screens are dropped before the next is built so their memory can be reclaimed
            // first. The new screen is painted on the next frame, not this one.
            Main.resetMemory( );
            
            world = null;
            menu = null;
            Main.gcAndSleep( );
            Main.logMemory( "FLUSHED SCREEN" );
         
            // State 3 selects GameWorld; any other non-zero state is passed on to GameScreen2.
            if ( screenState == 3 ) { world = new GameWorld( ); }
            else { menu = new GameScreen2( screenState ); }

            Main.logMemory( "NEW SCREEN" );
         }
         else if ( menu == null ) { world.paint( graphics ); world.frame++; }
         else
         {
            menu.paint( graphics );
            menu.frameCount++;
         }
      }
      catch (Exception e) { e.printStackTrace( ); }
   }
   
   public final void run ( )
   {
      final Thread currentThread = Thread.currentThread( );
      try
      {
         // Runs only while gameThread still refers to this thread; assigning it anything else ends
         // the loop after the current frame.
         while ( currentThread == gameThread )
         {
            
			this.repaint( );
			// Blocks until paint has run, so updates and painting stay on one thread.
			this.serviceRepaints( );

			synchronized( this )
			{
				// wait needs the monitor held; it returns after sleepMillis or on an earlier
				// notify.
				wait( sleepMillis );
			}
         }
      }
      catch (InterruptedException e ) { e.printStackTrace( ); }
   }
}
