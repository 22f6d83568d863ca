/*
 * Runs the front end of a level-based game on a MIDP canvas: an intro animation, a menu with
 * options, best-score, controls and credits pages, a loading page, result and game-over pages, and
 * the hand-off to a LevelScene that plays each level. Every page is drawn into a 176x208
 * off-screen buffer, which paint copies between two side panels, and text is drawn one glyph at a
 * time from a font-strip image. A worker thread repaints the intro frames. After the loading page
 * it calls startGame, which cuts a level's images and map out of packed resource files and starts
 * the scene. The screen field and a set of boolean flags decide what paint draws and how keys are
 * handled. The public methods saveGame, showResults and gameOver switch back to these pages.
 * Options, the best score and the saved game are kept in two record stores, and each save deletes
 * its store and writes it again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

// Busy mobile game screen: title screen, menu, option/save handling, and then the real level scene.

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

	
	/**
	 * Level map rows filled by loadLevel. Each row holds four consecutive bytes of the map
	 * resource, and the rows are handed to the scene through startLevel.
	 */
	private static byte[][] levelData;		
	/**
	 * screen is 0 while a level runs and 1 for every other page. paint only redraws the buffer
	 * while it is 1. level and levelSet are set by loadLevel: levelSet 1 covers levels 1 and 2,
	 * and levelSet 2 covers levels 3 and 4. lastScore is the score resetGame was last given.
	 */
	private int bestScore,levelSet,level,gameAction,screen = 1,lastScore;
    /**
     * The int store holds the five saved-game values, one per record. The bool store holds three
     * option records, and each of them is a boolean followed by the best score.
     */
    private String intStoreName = "rec_ints";
    private String boolStoreName = "rec_bool";
    private RecordStore savedGameStore=null,optionsStore=null;
	/**
	 * Ten intro frames cut from one resource. releaseIntro drops them together with the story
	 * image once the intro ends.
	 */
	private Image[] introImages;
	/**
	 * Shared tile slots. loadLevel clears all 20 and refills the first 17 or 18, which
	 * drawBackdrop and the scene then use.
	 */
	private static Image[] tileImages = new Image[20];
	/**
	 * levelDone and showGameOver select the result page or the game-over page, and loading selects
	 * the loading page. hasSave tells whether a saved game exists, and gameWon whether the
	 * finished level was the last one. running keeps the worker thread's loop alive.
	 * introMusicPending lets only the first menu paint start the menu tune.
	 */
	private boolean levelDone,loading,hasSave,gameWon,running,introMusicPending = true,showGameOver,soundOn = true,vibraOn = true,musicOn = true;
	private Image backBuffer,storyImage;
	/**
	 * Menu art cut from one pack. As this class uses it, slots 0 to 11 are 16px frame pieces, 12
	 * is the row bullet, 13 the cursor, 14 the mark over "continue", 15 the font strip, and 16 and
	 * 17 the on and off marks.
	 */
	private static Image[] menuImages = new Image[18];
	/**
	 * width and height give the back buffer's size. Each cursor keeps y = top + 12 * index: the
	 * menu cursor is 76 + 12 * menuIndex over 7 rows, so index 1 gives 88. The options cursor is
	 * 108 + 12 * optionsIndex over 3 rows. levelIndex chooses the backdrop map.
	 */
	private int width = 176,height = 208,introStep = 0,menuCursorY=76,menuIndex=0,levelIndex = 1,optionsCursorY = 108,optionsIndex=0;
	/**
	 * Five tallies drawn on the result page beside enemy icons. showResults replaces this array
	 * with the one it is given.
	 */
	private int[] results = new int[5];
	/**
	 * menuMusic is realized and prefetched in the constructor and loops through playerUpdate.
	 * gameMusic is only created there, and is prepared when a game is started from the menu.
	 */
	private Player gameMusic,menuMusic;
	private LevelScene game;
	private static ToxicTerror midlet;
	/**
	 * Sleep between passes of the worker thread: 200 ms per intro frame. The loading page raises
	 * it to 2000 ms.
	 */
	private long frameDelay = 200;
	/**
	 * firstVisit stays true until the options page has been painted once. Because of this, the key
	 * press that opens the page is not also taken as an option toggle. menuPending is true from
	 * the closing of a sub-page until the menu has been painted again.
	 */
	private boolean inIntro = true,firstVisit = true,showOptions,showBestScore,showControls,showAbout,menuPending = true;
	/**
	 * Top-left anchor used by every drawImage call.
	 */
	private static int anchor = Graphics.LEFT | Graphics.TOP;
	private Graphics backGraphics;
	private Thread thread;
	/**
	 * Saved-game slots, as written by saveGame: [0] level, [1] always 0, [2] lives, [3]
	 * health, [4] score. Record ids 1..5 in the store map to indexes 0..4.
	 */
	private int[] savedGame = new int[5];
	private static Image[] partSprites = new Image[7];
	private static Image[] levelImages = new Image[32];
    /**
     * menuActive selects the main menu page. ready gates all key handling on screen 1. It turns
     * true when the menu art has been loaded and on each menu paint, and resetGame clears it.
     */
    private boolean menuActive = false,ready;
    /**
     * Glyph order in the font strip: the glyph for charset[k] lies 7k pixels from the strip's left
     * edge. When text is drawn, a character that is not listed here is skipped and takes up no
     * space.
     */
    private char[] charset = {'a','b','c','d','e','f','g',
    		                  'h','i','j','k','l','m','n',
    		                  'o','p','q','r','s','t','u',
    		                  'v','w','x','y','z',':','.',
    		                  '-','*','#',' '};
    /**
     * Characters matched by index: digitImages[k] is drawn for digits[k].
     */
    private char[] digits = {'0','1','2','3','4','5','6','7','8','9'};
    /**
     * Scratch copy of the three option flags, in the order saveOptions writes them: music, sound,
     * vibra.
     */
    private boolean[] optionFlags = new boolean[3];
    private static Image[] digitImages = new Image[10];
	/**
	 * Only slots 0 to 10 are filled here, from the pack that levelSet chooses.
	 */
	private static Image[] enemySprites = new Image[21];
   	/**
   	 * Side panels, drawn by paint at x 0 and x 192 around the buffer.
   	 */
   	private static Image[] sideImages = new Image[2]; 
   	/**
   	 * Backdrop map chosen by drawBackdrop: 7 rows of 6 tile indexes.
   	 */
   	private int[][] tileMap = new int[7][6];
	
	/**
	 * Builds the buffer and the music players, cuts the intro frames and starts the intro thread.
	 * It then reads the options and preloads level 1, so that drawBackdrop has tiles before the
	 * menu is first painted.
	 */
	public GameCanvas(ToxicTerror midlet)
	{
		
		introImages = new Image[10];
	    
		// Every page is drawn into this buffer through backGraphics, and paint copies the buffer
		// to the screen.
		backBuffer = Image.createImage(width,height);			
		backGraphics = backBuffer.getGraphics();	
	   	
	   	this.midlet = midlet;	
	   	this.running = true;
	   					
//The setFullScreenMode refers to Full - Screen Mode in game. It sets the canvas either into the normal screen mode or utilises the additional space from softkeys and title bar and displays the game only.
		
		setFullScreenMode(true);

		//Creating midi music objects using player manager class	
		try 
		{			
          // If creation fails, gameMusic stays null. Pause and quit check for null before using
          // it.
          gameMusic = Manager.createPlayer(getClass().getResourceAsStream("/st.mid"),"audio/midi");			
		}catch(Exception e){}

		// The listener lets playerUpdate restart the menu tune when it ends. Prefetching here lets
		// the first menu paint start the tune without a delay.
		try 
		{			
          menuMusic = Manager.createPlayer(getClass().getResourceAsStream("/tc.mid"),"audio/midi");	
          menuMusic.addPlayerListener(this);
          menuMusic.realize();
          menuMusic.prefetch();
          
		}catch(Exception e){}

		
		//logo frames of the intro and the side panels are loaded from the resources; the frames are shown one by one.
		if(inIntro)
		{
			try 
			{
			    
				// Reads the whole logo resource into memory and then cuts ten images from it at
				// fixed byte offsets and lengths. If a slice does not decode, createImage throws
				// and the rest of this block is skipped, including the side panels.
				InputStream is;				
				is = this.getClass().getResourceAsStream("/logo.aga");  
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int ch; 
				while((ch = is.read()) != -1) 
				{ 
				    bos.write(ch); 
				} 
				is.close();
				byte[] data = bos.toByteArray();				
			    introImages[0] = Image.createImage(data,0,360);	
				introImages[1] = Image.createImage(data,360,119);
				introImages[2] = Image.createImage(data,479,120);
				introImages[3] = Image.createImage(data,599,119);
				introImages[4] = Image.createImage(data,718,112);
				introImages[5] = Image.createImage(data,830,116);
				introImages[6] = Image.createImage(data,946,119);
				introImages[7] = Image.createImage(data,1065,119);
				introImages[8] = Image.createImage(data,1184,117);
				introImages[9] = Image.createImage(data,1301,132);
			    // Dropping the byte array before the gc call lets the raw pack be freed while the
			    // decoded images stay.
			    data = null;
		        System.gc();
			    
				 sideImages[0] = Image.createImage("/rp.aga");
				 sideImages[1] = Image.createImage("/lp.aga");
				
				
			    }catch(Exception e)
			    {}
			try 
			{
			   // This thread repaints one intro frame every frameDelay ms for as long as inIntro
			   // holds.
			   thread = new Thread(this);
			   thread.start();
			  }catch(Exception e){}		
		 }   
			// Runs even if the intro setup failed, so the option flags and best score are known
			// before any page is drawn.
			loadOptions();
			// Preloads level 1. drawBackdrop draws from tileImages, so some level's tiles must be
			// in place before the menu is shown.
			loadLevel(1);
			
						
	}
	/**
	 * Called by paint at intro step 18. It frees the intro images and loads the menu art, and
	 * loading the menu art also ends the intro thread.
	 */
	private void releaseIntro()
	{
		//to release unused memory we nulled reference to these images
		storyImage = null;
		introImages[9] = null;		
		introImages[8] = null;
		introImages[7] = null;
		introImages[6] = null;
		introImages[5] = null;
		introImages[4] = null;
		introImages[3] = null;
		introImages[2] = null;
		introImages[1] = null;
		introImages[0] = null;  
	 	// introImages is null after this, so no intro paint may run again. The caller clears
	 	// inIntro right after this call.
	 	introImages = null;
	 	System.gc();
	 	loadMenuImages();
	}
	//loads the menu and digit images and the saved game, then creates the level scene.
	private void loadMenuImages()
	{
		// Stops the intro thread: on its next check of the loop condition it sees running as false
		// and exits.
		running = false;
		System.gc();
		
		try 
		{	
			
			InputStream is;				
			is = this.getClass().getResourceAsStream("/mm.aga");  
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int ch; 
			while((ch = is.read()) != -1) 
			{ 
			    bos.write(ch); 
			} 
			is.close();
			byte[] data = bos.toByteArray();				
		    // Eighteen menu images cut from the menu pack at fixed offsets. Their order must match
		    // the uses listed at the menuImages field.
		    menuImages[0] = Image.createImage(data,0,206);	
			menuImages[1] = Image.createImage(data,206,206);
			menuImages[2] = Image.createImage(data,412,215);
			menuImages[3] = Image.createImage(data,627,205);
			menuImages[4] = Image.createImage(data,832,172);
			menuImages[5] = Image.createImage(data,1004,188);
			menuImages[6] = Image.createImage(data,1192,192);
			menuImages[7] = Image.createImage(data,1384,203);
			menuImages[8] = Image.createImage(data,1587,195);
			menuImages[9] = Image.createImage(data,1782,195);
			menuImages[10] = Image.createImage(data,1977,183);
			menuImages[11] = Image.createImage(data,2160,199);
			menuImages[12] = Image.createImage(data,2359,143);
			menuImages[13] = Image.createImage(data,2502,147);
			menuImages[14] = Image.createImage(data,2649,195);
			menuImages[15] = Image.createImage(data,2844,412);
			menuImages[16] = Image.createImage(data,3256,153);
			menuImages[17] = Image.createImage(data,3409,163);			
			data = null;
		    System.gc();
		    
		    is = this.getClass().getResourceAsStream("/num.aga");  
			bos = new ByteArrayOutputStream();
			while((ch = is.read()) != -1) 
			{ 
			    bos.write(ch); 
			} 
			is.close();
			data = bos.toByteArray();				
		    digitImages[0] = Image.createImage(data,0,144);	
			digitImages[1] = Image.createImage(data,144,138);
			digitImages[2] = Image.createImage(data,282,141);
			digitImages[3] = Image.createImage(data,423,141);
			digitImages[4] = Image.createImage(data,564,143);
			digitImages[5] = Image.createImage(data,707,142);
			digitImages[6] = Image.createImage(data,849,143);
			digitImages[7] = Image.createImage(data,992,140);
			digitImages[8] = Image.createImage(data,1132,143);
			digitImages[9] = Image.createImage(data,1275,141);
			data = null;
		    System.gc();
		    
		 }catch(Exception e)
		 {}		 
		 // Must run before the first menu paint, so that hasSave and the starting cursor row are
		 // already set.
		 loadSavedGame();
		 // The scene gets the shared back-buffer graphics, this canvas and the digit images. It is
		 // created once and reused for every level.
		 game = new LevelScene(midlet,backGraphics,this,digitImages);
		 // With both flags set, key presses reach the menu even before paint has run.
		 menuActive = true;
		 ready = true;
		 repaint();
			 		 		 	  
	  }
	
	/**
	 * Fills the whole buffer with the current level's backdrop and then draws a framed panel of
	 * 16px pieces. When full is true, the panel is 6x7 pieces at x 40 to 135 and y 56 to 167,
	 * which the menu pages use. When full is false, it is the larger 8x9 panel at x 24 to 151 and
	 * y 32 to 175, used for the longer texts.
	 */
	private void drawBackdrop(boolean full)
	{		
		int y = 0;
		
		int[][] map0 = {
				{12,13,8 ,9 ,7 ,2 },
				{11,9 ,10,4 ,3 ,7 },
				{1 ,2 ,4 ,15,5 ,11},
				{8 ,9 ,12,14,1 ,5 },
				{1 ,3 ,6 ,13,1 ,12},
				{12,5 ,4 ,5 ,7 ,2 },
				{4 ,1 ,8 ,10,9 ,9 }
	 		   };
		int[][] map1 = {
				{12,0,4,3,0,4},
				{0,4,9,6,4,8},
	    		{7,2,1,13,2,11},
	    		{4,8,10,11,3,0},
	    		{11,3,12,0,4,2},
	    		{0,5,0,4,2,10},
	    		{15,9,4,2,3,12}
		   };
		
		int[][] map2 = {
				{16,1,2,0,0,11},
	    		{1,8,7,2,1,8},
	    		{8,0,17,10,11,4},
	    		{9,9,6,7,8,0},
	    		{2,13,3,6,17,1},
	    		{7,12,2,3,4,11},
	    		{9,9,4,13,1,8}
	 		   };
		
		int[][] map3 = {
				{13,13,11,14,10,13},
	    		{4,13,8,17,2,4},
	    		{2,7,3,15,16,2},
	    		{15,16,17,12,0,9},
	    		{12,17,15,16,2,4},
	    		{9,1,12,15,16,2},
	    		{4,5,1,12,17,15}
    		   };
		
		// A levelIndex outside 1 to 4 keeps the tileMap that was chosen before.
		switch(levelIndex)
		{
		case 1:
			tileMap = map0;
			break;
			
		case 2:
			tileMap = map1;
			break;
		
		case 3:
			tileMap = map2;
			break;
		
		case 4:
			tileMap = map3;
			break;
		}	
		
		// Seven rows of six 32px tiles cover 192x224 px, which is larger than the 176x208 buffer,
		// so the last column and row are cut off at the edge.
		for(int i = 0;i<7;i++)
		{				
		  backGraphics.drawImage(tileImages[tileMap[i][0]],0,y,anchor);
		  backGraphics.drawImage(tileImages[tileMap[i][1]],32,y,anchor);
		  backGraphics.drawImage(tileImages[tileMap[i][2]],64,y,anchor);
		  backGraphics.drawImage(tileImages[tileMap[i][3]],96,y,anchor);
		  backGraphics.drawImage(tileImages[tileMap[i][4]],128,y,anchor);
		  backGraphics.drawImage(tileImages[tileMap[i][5]],160,y,anchor);
		  y+=32;
		}
		if(full){
		// Values index menuImages 0 to 11. The outer rows and columns use pieces 0 to 3 and 6 to
		// 11, and the inside uses pieces 4 and 5.
		int[][] sideMap = {
				{0,1 ,1 ,1 ,1 ,2},
			    {3,4 ,4 ,5 ,4 ,6},
	    		{8,5 ,4 ,5 ,4 ,7},
	    		{8,4 ,4 ,4 ,5 ,6},
	    		{8,4 ,5 ,4 ,5 ,7},
	    		{8,4 ,5 ,4 ,5 ,7},
	    		{9,10,10,10,10,11}
		       };
		y = 56;
		for(int i = 0;i<7;i++)
		{
		    backGraphics.drawImage(menuImages[sideMap[i][0]],40,y,anchor);
		    backGraphics.drawImage(menuImages[sideMap[i][1]],56,y,anchor);
		    backGraphics.drawImage(menuImages[sideMap[i][2]],72,y,anchor);
		    backGraphics.drawImage(menuImages[sideMap[i][3]],88,y,anchor);
		    backGraphics.drawImage(menuImages[sideMap[i][4]],104,y,anchor);
		    backGraphics.drawImage(menuImages[sideMap[i][5]],120,y,anchor);		    		    
		    y+=16;
		}
		}
		else
		{
			int[][] sideMap = {
					{0,1 ,1 ,1 ,1 ,1 ,1,2},
				    {3,4 ,4 ,5 ,4 ,5 ,4,6},
		    		{8,5 ,4 ,5 ,4 ,5 ,4,7},
		    		{8,4 ,4 ,5 ,4 ,4 ,5,6},
		    		{8,5 ,4 ,5 ,4 ,5 ,4,7},
		    		{8,4 ,4 ,5 ,4 ,4 ,5,6},
		    		{8,4 ,4 ,5 ,4 ,4 ,5,6},
		    		{8,4 ,5 ,5 ,4 ,4 ,5,7},
		    		{9,10,10,10,10,10,10,11}
			       };
			y = 32;
			for(int i = 0;i<9;i++)
			{
			    backGraphics.drawImage(menuImages[sideMap[i][0]],24,y,anchor);
			    backGraphics.drawImage(menuImages[sideMap[i][1]],40,y,anchor);
			    backGraphics.drawImage(menuImages[sideMap[i][2]],56,y,anchor);
			    backGraphics.drawImage(menuImages[sideMap[i][3]],72,y,anchor);
			    backGraphics.drawImage(menuImages[sideMap[i][4]],88,y,anchor);
			    backGraphics.drawImage(menuImages[sideMap[i][5]],104,y,anchor);
			    backGraphics.drawImage(menuImages[sideMap[i][6]],120,y,anchor);
			    backGraphics.drawImage(menuImages[sideMap[i][7]],136,y,anchor);
			    y+=16;
			}
		}	
	}
	//shows the game over screen, keeping the best score.
	public final void gameOver(int score)
	{
		// The best score is stored before the page changes, so it is kept even if the game is
		// never resumed.
		if(score>bestScore)
		{
			bestScore = score;
			saveOptions();
		}
	    // Screen 1 with only showGameOver among the page flags makes paint draw the game-over
	    // page. Clearing menuActive keeps the menu off it.
	    screen = 1;
	    showGameOver = true;
	    loading = false;
	    menuActive = false;
	    repaint();
	}
	//pauses the running game and saves it when the canvas gets hidden.
	public final void hideNotify()
	{
		// Only a level that is running and not paused is saved. saveGame itself switches to the
		// menu with "continue" selected, so the menu is what shows when the canvas comes back.
		if(screen == 0&&!game.paused)
		{
		  saveGame(game.level,game.lives,game.health,game.score);  
	      game.paused = true;	
	      game.running = false;
		}
	}
	//handles key presses in the running game and on the menu screens.
	public final void keyPressed(int keyCode)
	{	
		// gameAction maps device keys to directions and fire. Number keys are also checked by
		// keyCode as a second route.
		gameAction = getGameAction(keyCode);
		switch(screen)
		{
		case 0:
			
			if(!game.paused)
			{
				
	      // Movement and fire are only taken while game.inControl is true. Each move is also
	      // bounded by the scene's limits.
	      if(game.inControl)
	      {
		    // Each direction only sets a speed while the player is inside the scene's limits.
		    // keyReleased sets both speeds back to 0.
		    if ((gameAction == Canvas.RIGHT) || (keyCode == KEY_NUM6))
		    {
		    if(game.playerX<game.rightLimit){
		    game.playerFrame = 3;
		    game.speedX = 4;
		    }
		    }
		    if ((gameAction == Canvas.UP) || (keyCode == KEY_NUM2))
		    {
		    	if(game.playerY>game.topLimit){
		    		game.playerFrame = 1;
		         	game.speedY = -3;
		    	}
		    }
		    if ((gameAction == Canvas.DOWN) || (keyCode == KEY_NUM8))
		    {
		    	if(game.playerY<game.bottomLimit){		    		
		    		game.playerFrame = 1;
		    		game.speedY = 3;
		    	}
		    }
		    if ((gameAction == Canvas.LEFT) || (keyCode == KEY_NUM4))
		    {
		    if(game.playerX>game.leftLimit){
		    	game.playerFrame = 2;
		    	game.speedX = -4;		    	
		    }
		    }
		    if((gameAction == Canvas.FIRE) || (keyCode == KEY_NUM5))
		    {
		      // A manual shot is only fired when game.autofire is off and no shot is already
		      // held. keyReleased clears game.fireHeld, so one press gives one shot.
		      if(!game.fireHeld&&!game.autofire)
		      {
		        game.fireHeld = true;				
				game.fireShot();								
			    // shotIndex counts 0 to 6 and wraps to 0 after 6.
			    game.shotIndex++;
				if(game.shotIndex == 7) 
				{
					game.shotIndex = 0;
				}
				
		      }
		    }
	      }
	      
	      // Key 0 toggles autofire even while the player has no control, as long as the scene is
	      // not paused.
	      if(keyCode == KEY_NUM0)
	      {
	    	  if(!game.autofire)
	    	  {
	    		  game.autofire = true;
	    	  }
	    	  else
	    	  {
	    		  game.autofire = false;
	    	  }
	      }	
			}	
			// Pound or soft key -7 pauses the level: the game tune stops, progress is saved and
			// the scene is stopped. saveGame also sets screen to 1 and shows the menu. While the
			// scene is paused, a further press changes nothing.
			if(keyCode == KEY_POUND || keyCode == -7)
			{
			    if(!game.paused)
			    {
			      if(gameMusic!=null)
			      {
			    	  try{ gameMusic.stop();}catch(Exception ex){}
			    	}
			    	saveGame(game.level,game.lives,game.health,game.score); 
		  		    game.paused = true;	
		  		    game.running = false;
		  		  
				    }
				return;   
			   
			}
		break;
				
		case 1:
		// Until ready is set, every key on this screen is ignored.
		if(ready)
		{
		  if(menuActive)
		  {
			// Moves the cursor one 12px row at a time, staying within indexes 0 to 6.
			if(gameAction == Canvas.UP || gameAction == KEY_NUM2 || keyCode == KEY_NUM2)
			{
				if(menuIndex>0)
				{
					menuCursorY-=12;
					menuIndex--;
					repaint();
					System.gc();
				}
			}
			else if(gameAction == Canvas.DOWN || gameAction == KEY_NUM8 || keyCode == KEY_NUM8)
			{
				if(menuIndex<6)
				{
					menuCursorY+=12;
					menuIndex++;
					repaint();
				    System.gc();
				}				
			}
			else if(gameAction == Canvas.FIRE || gameAction == KEY_NUM5 || keyCode == KEY_NUM5||
					keyCode == KEY_STAR||keyCode == -5 || keyCode == -6)
			{
				switch (menuIndex)
				{
				case 0:
					// New game resets the saved slots to level 1, 3 lives, 12 health and score 0,
					// and startGame hands these to the scene. Setting loading makes the repaint
					// below show the loading page, and painting that page starts the delayed start
					// thread.
					menuActive = false;
					loading = true;
					savedGame[0] = 1;
					savedGame[1] = 0;
					savedGame[2] = 3;
					savedGame[3] = 12;
					savedGame[4] = 0;
					try 
					{
						// The menu tune is closed for good here. gameMusic is only prepared while
						// menuMusic still exists.
						if(menuMusic!=null)
						{
							menuMusic.stop();
							menuMusic.deallocate();
							menuMusic.close();
							menuMusic = null;
							gameMusic.realize();
							gameMusic.prefetch();
						}	
					}
			        catch (Exception ex){}					
					break;
				case 1:
					// Continue does nothing without a saved game. A level paused earlier in this
					// session resumes at once with its scene state. Otherwise savedGame, as loaded
					// from the store, drives a fresh level load through the loading page.
					if(hasSave)
					{
					if(game.paused)
					{
						screen = 0;						
						game.paused = false;											
						game.startThread();
					}
					else
					{
					    try 
						{
						    if(menuMusic!=null)
						    {
							    menuMusic.stop();
							    menuMusic.realize();
							    menuMusic.deallocate();
							    menuMusic.close();
							    menuMusic = null;
							    gameMusic.prefetch();
						    }	
					    }
				        catch (Exception ex){}
					
				   menuActive = false;
				   loading = true;
				   repaint();
				  }
					}
					break;
				case 2:
					// Each sub-page entry only sets its flag, and the repaint at the end of this
					// branch draws the page.
					menuActive = false;
					showOptions = true;
					break;	
				case 3:
					menuActive = false;
					showBestScore = true;
					break;
				case 4:
					showControls = true;
					menuActive = false;
					break;
				case 5:
					menuActive = false;
					showAbout = true;
					break;
				case 6:
					// menuPending is set to true when a sub-page is closed and to false once paint
					// has drawn the menu. Quit therefore only works after the menu has been
					// redrawn, and the back key press cannot fall through into quit.
					if(!menuPending)
					{
						try 
						{
							if(menuMusic!=null)
							{
								menuMusic.stop();
								menuMusic.deallocate();
								menuMusic.close();
								menuMusic = null;
								gameMusic.stop();
								gameMusic.deallocate();
								gameMusic.close();
								gameMusic = null;
							}	
						}
				        catch (Exception ex){}
					
					midlet.quit();
					}
					break;		
				}
			// repaint only queues a paint, so the checks below still see firstVisit as it was
			// before that paint runs.
			repaint();
			System.gc();
         	}
	     }
		  // On the press that opens the options page, firstVisit is still true, so that press
		  // cannot also toggle an option.
		  if(showOptions&&!firstVisit)
		  {
			  if(gameAction == Canvas.UP || gameAction == KEY_NUM2 || keyCode == KEY_NUM2)
			  {
					if(optionsIndex>0)
					{
						optionsCursorY-=12;
						optionsIndex--;
						repaint();
					}
			  }
			  else if(gameAction == Canvas.DOWN || gameAction == KEY_NUM8 || keyCode == KEY_NUM8)
			  {
					if(optionsIndex<2)
					{
						optionsCursorY+=12;
						optionsIndex++;
						repaint();		
					}			
			  }
			  if(gameAction == Canvas.FIRE || gameAction == KEY_NUM5 || keyCode == KEY_NUM5||
						keyCode == KEY_STAR||keyCode == -5 || keyCode == -6)
			  {
				// Each row flips one flag. saveOptions then writes all three flags together with
				// the best score.
				switch (optionsIndex)
				{
				
				case 0:				 
					// Turning music off stops the menu tune at once. Turning it on starts it
					// again, where it is still there.
					if(musicOn)
					{
						musicOn = false;
						if(menuMusic!=null)
						{
							try 
							{	
								menuMusic.stop();
							}
					        catch (Exception ex){}
						}
					}
					else
					{
						musicOn = true;
						if(menuMusic!=null)
						{
							try 
							{	
								menuMusic.start();
							}
					        catch (Exception ex){}
						}
					}
					
					break;
				case 1:
					if(soundOn)
					{
						soundOn = false;
					}
					else
					{
						soundOn = true;
					}
					break;	
				case 2:
					if(vibraOn)
					{
						vibraOn = false;
					}
					else
					{
						vibraOn = true;
					}
					
					break;
				}
				saveOptions();
				repaint();
			  }
			}		
		    // Back closes any sub-page, reopens the menu and puts the options cursor on its first
		    // row. Setting menuPending holds quit off until the menu has been painted.
		    if(keyCode == -7 || keyCode == KEY_POUND)
		    {
		    	
		      if(showingSubPage())
		      {
		    	showAbout = false;			
		  	    showControls = false;
		  	    showBestScore = false;
		  	    showOptions = false;
		    	  
		    	menuActive = true;
			    firstVisit = true;
			    menuPending = true;
		    	optionsCursorY = 108;
		    	optionsIndex = 0;
		    	repaint();
		         
		      }
		      // On the result page, a level that is not the last one is loaded again through the
		      // loading page, and a won game returns to the menu with lastScore. On the game-over
		      // page, the menu returns with a score of 0, and in both menu cases the saved-game
		      // store is deleted.
		      if(levelDone||showGameOver)
		      {
		    	 if(levelDone)
		    	 {
		    		// After a level that is not the last one, the next load uses savedGame[0], the
		    		// level saved by saveGame.
		    		if(!gameWon)
		    		{
		        	  restartLevel();
		    		}
		    		else
		    		{
		    			resetGame(lastScore);
		    		}
		    	  }	
		      if(showGameOver)
		      {
		        resetGame(0);		    	  
		      }
		    }		    
		 }
		}
		break; 
		}
	}
	private boolean showingSubPage()
	{
		return  (showAbout||showBestScore||showControls||showOptions);
	}
	//stops the player's movement and releases the fire key when a key is released.	
	public final void keyReleased(int keyCode)
	{
		int gameAction = getGameAction(keyCode);
		switch(screen)
		{
		case 0:
			
      // Movement only stops while the player has control and the scene is not paused. The fire
      // flag clears either way, so the next press can shoot again.
      if(game.inControl)
      {
    	if(!game.paused){  
		game.playerFrame = 1;
		game.speedY = 0;
		game.speedX = 0;
    	}
      }
      if((gameAction == Canvas.FIRE) || (keyCode == KEY_NUM5))
      {
    	 game.fireHeld = false;
      } 
			break;
		}
	
	}
	
	/**
	 * Records a finished level for the result page. The best score is stored if it was beaten,
	 * results takes the caller's five tallies, and won chooses the wording used for the last
	 * level.
	 */
	public final void showResults(boolean won,int data[],int score)
	{
		
		if(score>bestScore)
		{
			bestScore = score;
			saveOptions();
		}	
		screen = 1;
		levelDone = true;
		loading = false;
		menuActive = false;
		gameWon = won;
		results = data;
		repaint();		
	}

	/**
	 * Redraws the back buffer only while screen is 1, choosing the page from the flags. On screen
	 * 0 it copies the buffer unchanged. In every case the buffer and side panels are put on screen
	 * at the end.
	 */
	public final void paint(Graphics g)
	{
		
		
		switch (screen)
		{
		case 1:
			if(inIntro)
			{
				// Only step 0 clears the buffer, so each later step draws one more frame on top of
				// the earlier ones. Steps 13 and 15 to 17 have no case, so they draw nothing and
				// hold the previous picture for one frame each.
				switch (introStep)
				{
				case 0:
					backGraphics.setColor(108,166,209);
	                backGraphics.fillRect(0,0,width,height);
					backGraphics.drawImage(introImages[0],35,81,anchor);
					break;
				case 1:
					backGraphics.drawImage(introImages[4],35,129,anchor);
					break;
				case 2:
					backGraphics.drawImage(introImages[5],43,130,anchor);
					break;
				case 3:
					backGraphics.drawImage(introImages[7],54,129,anchor);
					break;
				case 4:
					backGraphics.drawImage(introImages[3],64,130,anchor);
					break;
				case 5:
					backGraphics.drawImage(introImages[6],75,130,anchor);
					break;
				case 6:
					backGraphics.drawImage(introImages[1],86,130,anchor);
					break;
				case 7:
					backGraphics.drawImage(introImages[2],97,130,anchor);
					break;
				case 8:
					backGraphics.drawImage(introImages[7],108,129,anchor);
					break;
				case 9:
					backGraphics.drawImage(introImages[4],119,129,anchor);
					break;
				case 10:
					backGraphics.drawImage(introImages[8],127,130,anchor);
					break;
				case 11:
					backGraphics.drawImage(introImages[3],138,130,anchor);
					break;
				case 12:
					backGraphics.drawImage(introImages[9],65,111,anchor);
					break;
				case 14:
			            
						
						// Step 14 reads the story pack and draws the image cut from it over the
						// whole buffer. It stays on screen through steps 15 to 17, which is about
						// 800 ms at 200 ms per frame.
						try 
						{
							InputStream is;				
							is = this.getClass().getResourceAsStream("/s.aga");  
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							int ch; 
							while((ch = is.read()) != -1) 
							{ 
							    bos.write(ch); 
							} 
							is.close();
							byte[] data = bos.toByteArray();				
						    storyImage = Image.createImage(data,90,15164);
						    data = null;
						    System.gc();
						    backGraphics.drawImage(storyImage,0,0,anchor);
						    }catch(Exception e)
						    {}							
							
						break;
				case 18:										
					// Releasing the intro loads the menu art and stops the intro thread. The menu
					// appears on the repaint that loadMenuImages asks for.
					releaseIntro();
					inIntro = false;
					running = false;	
					break;
				}
				// Counts every intro paint, including the steps that have no case.
				introStep++;
		    }//end of introduction Image frames
			else
			{		    
			 if(menuActive)
		     {
				drawBackdrop(true);
			
				// Each label is drawn one glyph at a time. For charset index k, the clip is set to
				// the 7x9 cell at x and the font strip is drawn at x - 7k, so only glyph k shows;
				// then x moves 6 px. For "new game", 'n' is index 13, so the strip is drawn at 68
				// - 91 = -23.
				int x = 68;
				int y = 76;
				String[] menu = {"new game","continue","options","top score","controls","about","quit"};
				
				for(int i = 0;i<7;i++)
				{
					for(int j = 0;j<menu[i].length();j++)
					{
						char ch = menu[i].charAt(j);
						
						for(int k = 0;k<charset.length;k++)
						{
							if(ch == charset[k])
							{								
								backGraphics.setClip(x,y,7,9);
								backGraphics.drawImage(menuImages[15],x-k*7,y,anchor);
								x+=6;
								
							}
						}
						// Restores the full clip so later drawImage calls are not cut.
						backGraphics.setClip(0,0,width,height);	
						
					}						
					y+=12;
					x = 68;								
				}			
				
	            x = 51;
	            y = 76;
				
				backGraphics.drawImage(menuImages[12],x,76,anchor);
				backGraphics.drawImage(menuImages[12],x,88,anchor);
				backGraphics.drawImage(menuImages[12],x,100,anchor);
				backGraphics.drawImage(menuImages[12],x,112,anchor);
				backGraphics.drawImage(menuImages[12],x,124,anchor);
				backGraphics.drawImage(menuImages[12],x,136,anchor);
				backGraphics.drawImage(menuImages[12],x,148,anchor);
				
				// Without a saved game, an extra image is drawn over the "continue" row.
				if(!hasSave)
				{
					backGraphics.drawImage(menuImages[14],68,88,anchor);					
				}
				backGraphics.drawImage(menuImages[13],x,menuCursorY,anchor);
				
				String bottom = "select*";
				x = 2;
				for(int i = 0;i<bottom.length();i++)
				{
					char ch = bottom.charAt(i);
					for(int j = 0;j<charset.length;j++)
					{
						if(ch == charset[j])
						{
							backGraphics.setClip(x,198,7,9);
							backGraphics.drawImage(menuImages[15],x-j*7,198,anchor);
							x+=6;
						}
					   backGraphics.setClip(0,0,width,height);
					}						
				}	
				
				// The first completed menu paint turns key handling on and lets quit work. The
				// menu tune starts here only once, on the first menu paint with music on.
				ready = true;
		        menuPending = false;
		        if(musicOn)
		        {
		         if(introMusicPending){
		         introMusicPending = false;
		         try {
					  menuMusic.start();
			    	 }catch(Exception ex){}
		        }
		        }				
		     }//end if(menuActive
		    
		    // On the options page, the cursor row matches the flag it flips. Mark 16 shows a flag
		    // that is on, and mark 17 one that is off.
		    if(showOptions)
		    {
		    	drawBackdrop(true);
		    	int x = 68;
				int y = 96;
				String[] option = {"options:","music","sound","vibra"};
				
				for(int i = 0;i<4;i++)
				{
					for(int j = 0;j<option[i].length();j++)
					{
						char ch = option[i].charAt(j);
						for(int k = 0;k<charset.length;k++)
						{
							if(ch == charset[k])
							{								
								backGraphics.setClip(x,y,7,9);
								backGraphics.drawImage(menuImages[15],x-k*7,y,anchor);
								x+=6;							
							}
						}
						backGraphics.setClip(0,0,width,height);					
					}						
					y+=12;
					x = 68;								
				}			
				
	            x = 104;
				y = 108;
				
				if(musicOn)
				{
					backGraphics.drawImage(menuImages[16],x,y,anchor);
				}
				else
				{
					backGraphics.drawImage(menuImages[17],x,y,anchor);
				}
				if(soundOn)
				{
					backGraphics.drawImage(menuImages[16],x,y+12,anchor);
				}
				else
				{
					backGraphics.drawImage(menuImages[17],x,y+12,anchor);
				}
				if(vibraOn)
				{
					backGraphics.drawImage(menuImages[16],x,y+24,anchor);
				}
				else
				{
					backGraphics.drawImage(menuImages[17],x,y+24,anchor);
				}
				x = 51;
				backGraphics.drawImage(menuImages[12],x,108,anchor);
				backGraphics.drawImage(menuImages[12],x,120,anchor);
				backGraphics.drawImage(menuImages[12],x,132,anchor);
				
				backGraphics.drawImage(menuImages[13],x,optionsCursorY,anchor);
				
				String bottom = "select*";
				x = 2;
				for(int i = 0;i<bottom.length();i++)
				{
					char ch = bottom.charAt(i);
					for(int j = 0;j<charset.length;j++)
					{
						if(ch == charset[j])
						{
							backGraphics.setClip(x,198,7,9);
							backGraphics.drawImage(menuImages[15],x-j*7,198,anchor);
							x+=6;
						}
					   backGraphics.setClip(0,0,width,height);
					}						
				}	
				
				bottom = "back#";
				x = 143;
				for(int i = 0;i<bottom.length();i++)
				{
					char ch = bottom.charAt(i);
					for(int j = 0;j<charset.length;j++)
					{
						if(ch == charset[j])
						{
							backGraphics.setClip(x,198,7,9);
							backGraphics.drawImage(menuImages[15],x-j*7,198,anchor);
							x+=6;
						}
					   backGraphics.setClip(0,0,width,height);
					}						
				}	
				// Cleared after the first paint, so presses on this page from now on toggle
				// options.
				firstVisit = false;
				
			}
		    if(showControls)
		    {
		    	drawBackdrop(true);
		    	int x = 52;
				int y = 76;
				String[] message = {"joystick or:","- up","- down","- right","- left","- fire","- autofire"};
				char num;
				
				for(int i = 0;i<7;i++)
				{
					for(int j = 0;j<message[i].length();j++)
					{
						char ch = message[i].charAt(j);
						for(int k = 0;k<charset.length;k++)
						{
							if(ch == charset[k])
							{								
								backGraphics.setClip(x,y,7,9);
								backGraphics.drawImage(menuImages[15],x-k*7,y,anchor);
								x+=6;							
							}
						}
						backGraphics.setClip(0,0,width,height);					
					}						
					y+=12;
					x = 69;								
				}
				
			    x = 56;
				y = 76;
				// Key numbers are drawn beside the lines from the digit images. Only characters
				// found in digits are drawn, and each takes 6 px. For every row after the first, x
				// restarts at 53.
				String[] vals = {" "," 2 "," 8 "," 6 "," 4 "," 5 "," 0 "};
				for(int i = 0;i<vals.length;i++)
				{
					for(int j = 0;j<vals[i].length();j++)
					{
						num = vals[i].charAt(j);
						
						for(int k = 0;k<digits.length;k++)
						{
							if(num == digits[k])
							{
								
								if(num != ' ')
				                {
				                  backGraphics.drawImage(digitImages[k],x,y,anchor);
				                }
				                x+=6; 
							}
						}						
					}
					y+=12;
					x=53;
				}
				
				String bottom = "back#";
				x = 143;
				for(int i = 0;i<bottom.length();i++)
				{
					char ch = bottom.charAt(i);
					for(int j = 0;j<charset.length;j++)
					{
						if(ch == charset[j])
						{
							backGraphics.setClip(x,198,7,9);
							backGraphics.drawImage(menuImages[15],x-j*7,198,anchor);
							x+=6;
						}
					   backGraphics.setClip(0,0,width,height);
					}						
				}
		    }
			if(showAbout)
			{
				// Uses the larger panel, and its rows are 11 px apart so all ten lines fit.
				drawBackdrop(false);
				int x = 40;
				int y = 51;
				
				String[] about = {"toxic terror","version 1.0",
						          "graphics by:","a.smith",
						          "b.jones","music by:",
						          "c.brown","d.white",
						          "coded by:","e.green"};
				
				for(int i = 0;i<10;i++)
				{
					for(int j = 0;j<about[i].length();j++)
					{
						char ch = about[i].charAt(j);
						for(int k = 0;k<charset.length;k++)
						{
							if(ch == charset[k])
							{								
								backGraphics.setClip(x,y,7,9);
								backGraphics.drawImage(menuImages[15],x-k*7,y,anchor);
								x+=6;							
							}
						}
						backGraphics.setClip(0,0,width,height);					
					}						
					y+=11;
					x = 40;								
				}
			
				
				String bottom = "acme corp.";
				x = 40;
				for(int i = 0;i<bottom.length();i++)
				{
					char ch = bottom.charAt(i);
					for(int j = 0;j<charset.length;j++)
					{
						if(ch == charset[j])
						{
							backGraphics.setClip(x,161,7,9);
							backGraphics.drawImage(menuImages[15],x-j*7,161,anchor);
							x+=6;
						}
					   backGraphics.setClip(0,0,width,height);
					}						
				}
				
				backGraphics.drawImage(digitImages[2],106,161,anchor);				
			    backGraphics.drawImage(digitImages[0],112,161,anchor);
			    backGraphics.drawImage(digitImages[0],118,161,anchor);
			    backGraphics.drawImage(digitImages[5],124,161,anchor);
			    
			    backGraphics.drawImage(digitImages[1],86,63,anchor);				
			    backGraphics.drawImage(digitImages[0],96,63,anchor);
			    
				bottom = "www.acme.example";
				x = 31;
				for(int i = 0;i<bottom.length();i++)
				{
					char ch = bottom.charAt(i);
					for(int j = 0;j<charset.length;j++)
					{
						if(ch == charset[j])
						{
							backGraphics.setClip(x,4,7,9);
							backGraphics.drawImage(menuImages[15],x-j*7,4,anchor);
							x+=6;
						}
					   backGraphics.setClip(0,0,width,height);
					}						
				}
				bottom = "back#";
				x = 143;
				for(int i = 0;i<bottom.length();i++)
				{
					char ch = bottom.charAt(i);
					for(int j = 0;j<charset.length;j++)
					{
						if(ch == charset[j])
						{
							backGraphics.setClip(x,198,7,9);
							backGraphics.drawImage(menuImages[15],x-j*7,198,anchor);
							x+=6;
						}
					   backGraphics.setClip(0,0,width,height);
					}						
				}
				
			}
			// Painting the loading screen starts a new run thread with a 2000 ms delay. That
			// thread sleeps, then loads and starts the level. A paint while it runs starts no
			// other.
			if(loading)
			{
			  frameDelay = 2000;
			  try 
			  {
			    if(!running)
			    {
			      thread = new Thread(this);
			      running = true;
			      thread.start();
			    }
			  }catch(Exception e){}
			  
			  // The loading page is drawn again on every paint until startGame switches screen to
			  // 0.
			  drawBackdrop(false);
			  String loadText = "loading...";
			  int x = 64;
			  int y = 0; 
			  for(int i = 0;i<loadText.length();i++)
			  {
			    char ch = loadText.charAt(i);
																	
				for(int j = 0;j<charset.length;j++)
				{
					if(ch == charset[j])
					{								
						backGraphics.setClip(x,100,7,9);
						backGraphics.drawImage(menuImages[15],x-j*7,100,anchor);
						x+=6;							
					}
				}
				backGraphics.setClip(0,0,width,height);					
			  }	
			}
			if(showBestScore)
			{
				drawBackdrop(true);
				int x = 56;
				int y = 89;
		        char ch;
		        
		        String top = "best score:";
		        String topScore = new String();
		        
		        // Pads the score to five characters with leading zeros, so 42 becomes "00042".
		        if(bestScore<10) {
	                   topScore = "0000" + bestScore;
	             }
	             else if (bestScore < 100 && bestScore > 9) {
	                   topScore = "000" + bestScore;					                     
	             }
	             else if (bestScore >= 100 && bestScore < 1000) {
	                   topScore = "00" + bestScore;					                       
	             }
	             else if (bestScore >= 1000 && bestScore < 10000) {
	                   topScore = "0" + bestScore;					                        
	             }
	             else if (bestScore >= 10000) {
	            	 topScore = "" + bestScore;  
	             }
		        
		        for(int i = 0;i<top.length();i++)
				{
					ch = top.charAt(i);
					for(int j = 0;j<charset.length;j++)
					{
						if(ch == charset[j])
						{
							 								
							backGraphics.setClip(x,y,7,9);
							backGraphics.drawImage(menuImages[15],x-j*7,y,anchor);
							x+=6;
						}
					}
					backGraphics.setClip(0,0,width,height);
				}
		    	x = 100;
		    	y = 104;
		    
		    		// Draws the five characters from last to first, moving left 7 px at a time
		    		// from x 100, so the number ends at the same place whatever its value. For
		    		// "00042", the 2 lands at x 100 and the 4 at x 93.
		    		for(int j = 4;j>=0;j--)	
			        {
			        	ch = topScore.charAt(j);
			        	
			        	for(int k = 9;k>=0;k--)
			        	{
			        		if(ch == digits[k])
			        		{
			        		backGraphics.drawImage(digitImages[k],x,y,anchor);
			        		x-=7;
			        		}
			        	}
			        }	
		        
		        x = 143;
		    
				String bottom = "back#";
				
				for(int i = 0;i<bottom.length();i++)
				{
					ch = bottom.charAt(i);
					for(int j = 0;j<charset.length;j++)
					{
						if(ch == charset[j])
						{
							backGraphics.setClip(x,198,7,9);
							backGraphics.drawImage(menuImages[15],x-j*7,198,anchor);
							x+=6;
						}
					   backGraphics.setClip(0,0,width,height);
					}						
				}	
			}
		 }
		
		if(levelDone)
		{
			drawBackdrop(false);
			int x = 46;
			int y = 55;
			String[] message = new String[2];
			String endText = "play#";
			
			// The soft-key label tells which way back leads: "play" reloads through the loading
			// page, and "menu" after a won game returns to the menu.
			if(!gameWon)
			{
			message[0] = "congratulation";
			message[1] = "level completed";
			}
			else
			{
			message[0] = "congratulation";	
			message[1] = "you win";
			endText = "menu#";
			}
			
	        for(int i = 0;i<message.length;i++)
	        {
		      for(int j = 0;j<message[i].length();j++)
		      {
			    char ch = message[i].charAt(j);
			    for(int k = 0;k<charset.length;k++)
			    {
			  	  if(ch == charset[k])
				     {	  			    		  					
					    backGraphics.setClip(x,y,7,9);
					    backGraphics.drawImage(menuImages[15],x-k*7,y,anchor);
					    x+=6;
				     }
			    }
			    backGraphics.setClip(0,0,width,height);
		     }
		 
	          y+=12;
	          if(!gameWon)
	          {
	         	x = 43;
	          }
	          else
	          {
	        	  x = 68;
	          }
	        }
	        
	        // Each tally is drawn next to an enemy icon as decimal digits 7 px apart. A tally of
	        // 15 puts '1' at x 60 and '5' at x 67. Characters that are not digits are skipped.
	        backGraphics.drawImage(enemySprites[0],40,90,anchor);
	    	x = 60;
	    	y = 94;
	    	String value = ""+results[0];
	        
	    	for(int j = 0;j<value.length();j++)
	        {
	        	char digit = value.charAt(j);
	        	
	        	for(int k = 0;k<10;k++)
	        	{
	        		if(digit==digits[k])
	        		{
	                  backGraphics.drawImage(digitImages[k],x,y,anchor);
	                  x+=7; 
	        		}
	        	}
	        }
	    	
	    	
	    	// The icon moves down 5px for levels 3 and 4, whose enemy images come from a different
	    	// pack; see loadLevel.
	    	backGraphics.drawImage(enemySprites[2],40,(levelIndex<3)?109:114,anchor);
	    	x = 60;
	    	y = 121;
	    	value = ""+results[1];
	    	for(int j = 0;j<value.length();j++)
	        {
	        	char digit = value.charAt(j);
	        	
	        	for(int k = 0;k<10;k++)
	        	{
	        		if(digit==digits[k])
	        		{
	                  backGraphics.drawImage(digitImages[k],x,y,anchor);
	                  x+=7; 
	        		}
	        	}
	        }
	    	
	    	backGraphics.drawImage(enemySprites[4],40,138,anchor);
	    	x = 60;
	    	y = 148;
	    	value = ""+results[2];
	    	for(int j = 0;j<value.length();j++)
	        {
	        	char digit = value.charAt(j);
	        	
	        	for(int k = 0;k<10;k++)
	        	{
	        		if(digit==digits[k])
	        		{
	                  backGraphics.drawImage(digitImages[k],x,y,anchor);
	                  x+=7; 
	        		}
	        	}
	        }
	    	
	    	backGraphics.drawImage(enemySprites[6],98,83,anchor);
	    	x = 119;
	    	y = 94;
	    	value = ""+results[3];
	    	for(int j = 0;j<value.length();j++)
	        {
	        	char digit = value.charAt(j);
	        	
	        	for(int k = 0;k<10;k++)
	        	{
	        		if(digit==digits[k])
	        		{
	                  backGraphics.drawImage(digitImages[k],x,y,anchor);
	                  x+=7; 
	        		}
	        	}
	        }
	    	
	    	backGraphics.drawImage(enemySprites[8],98,111,anchor);
	    	x = 119;
	    	y = 121;
	    	value = ""+results[4];
	    	for(int j = 0;j<value.length();j++)
	        {
	        	char digit = value.charAt(j);
	        	
	        	for(int k = 0;k<10;k++)
	        	{
	        		if(digit==digits[k])
	        		{
	                  backGraphics.drawImage(digitImages[k],x,y,anchor);
	                  x+=7; 
	        		}
	        	}
	        }
	    	
		  x = 143;
			
		  for(int i = 0;i<endText.length();i++)
		  {
			char ch = endText.charAt(i);
			for(int j = 0;j<charset.length;j++)
			{
				if(ch == charset[j])
				{
					backGraphics.setClip(x,198,7,9);
					backGraphics.drawImage(menuImages[15],x-j*7,198,anchor);
					x+=6;
				}
			   backGraphics.setClip(0,0,width,height);
			}						
		  }
		  // The game tune is started on every paint of this page while soundOn is set; musicOn
		  // plays no part here.
		  if(soundOn)
		  {
		  try 
		   {
			  gameMusic.start();
	       }catch(Exception e){}
		  }
		}
		
		if(showGameOver)
		{
	        drawBackdrop(false);
	        
	        int x = 61;
	        int y = 100; 
	        String message = "game over";
	        
	        for(int j = 0;j<message.length();j++)
		    {
			    char ch = message.charAt(j);
			    for(int k = 0;k<charset.length;k++)
			    {
			  	  if(ch == charset[k])
				     {	  			    		  					
					    backGraphics.setClip(x,y,7,9);
					    backGraphics.drawImage(menuImages[15],x-k*7,y,anchor);
					    x+=6;
				     }
			    }
			    backGraphics.setClip(0,0,width,height);
		    }
	        
	        message = "menu*"; 
	        x = 143;
	        
	        for(int i = 0;i<message.length();i++)
	        {
	          char ch = message.charAt(i);
	          for(int j = 0;j<charset.length;j++)
	          {
        	    if(ch == charset[j])
			    {
			      backGraphics.setClip(x,198,7,9);
			      backGraphics.drawImage(menuImages[15],x-j*7,198,anchor);
			      x+=6;
			    }
		        backGraphics.setClip(0,0,width,height);
		    }						
	          }
	        
	        // As on the result page, the game tune follows soundOn and is started on each paint.
	        if(soundOn)
		  {
		  try 
		   {
			  gameMusic.start();
	       }catch(Exception e){}
		  }
		}	
			break;
		}
		// The 176-px buffer is drawn at x 16, between the side panels at x 0 and x 192.
		g.drawImage(backBuffer,16,0,anchor);
		g.drawImage(sideImages[0],0,0,anchor);
		g.drawImage(sideImages[1],192,0,anchor);
	}
	
	/**
	 * Starts a player again when it reaches its end, so the menu tune loops while musicOn is set.
	 * Every other event is ignored.
	 */
	public final void playerUpdate(Player player, String event, Object data) 
    {
		if(musicOn&&event == PlayerListener.END_OF_MEDIA)
		{    	
			try 
			{  
		      player.start();
			}catch(Exception e){}
		}  
    }
	
	
	//loads the images and the map data of the given level.
	private void loadLevel(int l)
	{
			
			int j = 0;
			// Clears all 20 slots before the gc, so the previous level's tiles can be freed before
			// the new pack is read.
			if (tileImages!=null)
			{
				for(j = 0;j<tileImages.length;j++)
				{
					tileImages[j] = null;
				}
			}
			System.gc(); 
		
		// Names without a leading slash are resolved relative to this class's package. That is the
		// default package here, so they find the same entries as the "/..." names.
		String tileFile = "gt_1.aga";
	    String mapFile = "l_1.aga";
	    // For an l outside 1 to 4 these defaults stay in place, and level, levelSet and levelIndex
	    // keep their old values.
	    int[][] tileOffsets = new int[20][2];
		// tileCount is how many tile images are cut from the level pack, and must not exceed the
		// rows of the matching tileOffsets table. Level 2 has 17, the others 18.
		int tileCount = 18;
		int[][] tileOffsets1 = {{0,443},{443,303},{746,276},{1022,298},{1320,288},{1608,275},{1883,260},{2143,286},{2429,277},{2706,273},{2979,299},{3278,292},{3570,286},{3856,452},{4308,346},{4654,400},{5054,411},{5465,369}};
		int[][] tileOffsets2 = {{0,422},{422,427},{849,401},{1250,424},{1674,416},{2090,432},{2522,431},{2953,428},{3381,420},{3801,423},{4224,423},{4647,419},{5066,325},{5391,387},{5778,396},{6174,467},{6641,478}};
		int[][] tileOffsets3 = {{0,307},{307,375},{682,371},{1053,399},{1452,335},{1787,343},{2130,376},{2506,376},{2882,389},{3271,360},{3631,378},{4009,418},{4427,393},{4820,473},{5293,288},{5581,349},{5930,408},{6338,497}};
		int[][] tileOffsets4 = {{0,398},{398,380},{778,426},{1204,376},{1580,471},{2051,463},{2514,451},{2965,377},{3342,428},{3770,366},{4136,517},{4653,518},{5171,466},{5637,432},{6069,371},{6440,453},{6893,434},{7327,408}};
		
		// Each case also sets levelIndex, which the backdrop and the result page's icon position
		// read.
		switch(l)
		{
		case 1:
			tileFile = "gt_1.aga";
		    mapFile = "l_1.aga";	
			tileCount = 18;
		    tileOffsets = tileOffsets1;
		    level = 1;
		    levelSet = 1;
		    levelIndex = 1;
		    
			break;
			
		case 2:
		    tileFile = "gt_2.aga";
			mapFile = "l_2.aga";
			tileCount = 17;
			tileOffsets = tileOffsets2;
			level = 2;
			levelSet = 1;
			levelIndex = 2;
		    
			break;
			
			
		case 3:
		    tileFile = "gt_3.aga";
			mapFile = "l_3.aga";
			tileCount = 18;
			tileOffsets = tileOffsets3;
			level = 3;
			levelSet = 2;
			levelIndex = 3;
		    
			break;
			
		case 4:
			tileFile = "gt_4.aga";
		    mapFile = "l_4.aga";
		    tileCount = 18;
			tileOffsets = tileOffsets4;
			level = 4;
			levelSet = 2;
			levelIndex = 4;
		    	
			
			break;	
		}
		// Tiles, map and shared images are all loaded in one try. A failure skips every later step
		// in it, leaving the earlier levelData and shared images in place.
		try 
		{						
			InputStream is;	
			is = this.getClass().getResourceAsStream(tileFile);  
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int ch; 
			
			while((ch = is.read()) != -1) 
			{ 
			  bos.write(ch); 
			} 
			is.close();
			
			byte[] data = bos.toByteArray();			
		
			  // Slice i starts at tileOffsets[i][0] and runs for tileOffsets[i][1] bytes. In each
			  // table a slice starts where the one before it ended, for example 0 + 443 = 443.
			  for(int i = 0;i<tileCount;i++)
			  {
			    tileImages[i] = Image.createImage(data,tileOffsets[i][0],tileOffsets[i][1]);			    
			  }
					
		      data = null;
	    	  System.gc();
	          
	          is = this.getClass().getResourceAsStream(mapFile);  
	          bos = new ByteArrayOutputStream();		          
			
	          while((ch = is.read()) != -1) 
	          { 
	        	bos.write(ch); 
	          } 
	          is.close();
			
	          data = bos.toByteArray();			
			  int m = 0;
	          // Groups the map into rows of 4 bytes. Bytes past the last full multiple of 4 are
	          // dropped, so a 10-byte map yields 2 rows.
	          levelData = new byte[data.length/4][4];
	          
	          for(int i = 0;i<levelData.length;i++)
	          {
			  	for(int k = 0;k<4;k++)
			  	{
				  levelData[i][k] = data[m];
				  m++;
			  	}
			  }
			
	          data = null;
			  System.gc();			
		
		//loading levelImages
				is = this.getClass().getResourceAsStream("/gl_1_2.aga");  
				bos = new ByteArrayOutputStream();
				
				
				while((ch = is.read()) != -1) 
				{ 
				  bos.write(ch); 
				} 
				is.close();
				
				data = bos.toByteArray();			
				
                // These images come from the same pack for every level, so they are cut again on
                // each load.
                levelImages[0] = Image.createImage(data,0,137);
				levelImages[1] = Image.createImage(data,137,384);
				levelImages[2] = Image.createImage(data,521,371);
				levelImages[3] = Image.createImage(data,892,366);
				levelImages[4] = Image.createImage(data,1258,145);
				levelImages[5] = Image.createImage(data,1403,137);
				levelImages[6] = Image.createImage(data,1540,131);
				levelImages[7] = Image.createImage(data,1671,145);
				levelImages[8] = Image.createImage(data,1816,252);
				levelImages[9] = Image.createImage(data,2068,249);
				levelImages[10] = Image.createImage(data,2317,253);
				levelImages[11] = Image.createImage(data,2570,250);
				levelImages[12] = Image.createImage(data,2820,239);
				levelImages[13] = Image.createImage(data,3059,190);
				levelImages[14] = Image.createImage(data,3249,289);
				levelImages[15] = Image.createImage(data,3538,301);
				levelImages[16] = Image.createImage(data,3839,367);
				levelImages[17] = Image.createImage(data,4206,355);
				levelImages[18] = Image.createImage(data,4561,352);
				levelImages[19] = Image.createImage(data,4913,144);
				levelImages[20] = Image.createImage(data,5057,158);
				levelImages[21] = Image.createImage(data,5215,148);
				levelImages[22] = Image.createImage(data,5363,143);
				levelImages[23] = Image.createImage(data,5506,187);
				levelImages[24] = Image.createImage(data,5693,193);
				levelImages[25] = Image.createImage(data,5886,194);
				levelImages[26] = Image.createImage(data,6080,188);
				levelImages[27] = Image.createImage(data,6268,192);
				levelImages[28] = Image.createImage(data,6460,193);
				levelImages[29] = Image.createImage(data,6653,221);
				levelImages[30] = Image.createImage(data,6874,225);
				levelImages[31] = Image.createImage(data,7099,227);
				
				data = null;
				
			  System.gc();			
			} 
		   catch (Exception e){}
		   	     
		       // Enemy images come from one pack for levelSet 1, which is levels 1 and 2, and from
		       // another for levelSet 2, which is levels 3 and 4.
		       switch (levelSet)
		       {
		       case 1:
		       try 
		         {						
					 
					InputStream is;				
				    is = this.getClass().getResourceAsStream("/gl_1_1.aga");  
				    ByteArrayOutputStream bos = new ByteArrayOutputStream();
				    int ch; 
				    while((ch = is.read()) != -1) 
				    { 
				      bos.write(ch); 
				    } 
				    is.close();
				    byte[] data = bos.toByteArray();	
				       	
			        // Eleven sprites fill slots 0 to 10, and slots 11 to 20 are not filled here.
			        enemySprites[0] = Image.createImage(data,0,216);	
				  	enemySprites[1] = Image.createImage(data,216,215);
				  	enemySprites[2] = Image.createImage(data,431,243);
				  	enemySprites[3] = Image.createImage(data,674,251);
				  	enemySprites[4] = Image.createImage(data,925,244);
				  	enemySprites[5] = Image.createImage(data,1169,230);
				  	enemySprites[6] = Image.createImage(data,1399,287);
				    enemySprites[7] = Image.createImage(data,1686,272);
				    enemySprites[8] = Image.createImage(data,1958,288);
				    enemySprites[9] = Image.createImage(data,2246,293);
				    enemySprites[10] = Image.createImage(data,2539,290);
				    
				    data = null;
				    System.gc();
				    
					
				  }catch(Exception e){}
				  break;
		
	           case 2:
	           try{

					    InputStream is;				
					    is = this.getClass().getResourceAsStream("/gl_1_3.aga");  
					    ByteArrayOutputStream bos = new ByteArrayOutputStream();
					    int ch; 
					    while((ch = is.read()) != -1) 
					    { 
					    bos.write(ch); 
					    } 
					    is.close();
					    byte[] data = bos.toByteArray();
					            					    
			           // Same slots as the first pack, so the result page finds an icon at indexes
			           // 0, 2, 4, 6 and 8 for every level.
			           enemySprites[0] = Image.createImage(data,0,206);	
					   enemySprites[1] = Image.createImage(data,206,214);
					   enemySprites[2] = Image.createImage(data,420,253);
					   enemySprites[3] = Image.createImage(data,673,247);
					   enemySprites[4] = Image.createImage(data,920,281);
					   enemySprites[5] = Image.createImage(data,1201,286);
					   enemySprites[6] = Image.createImage(data,1487,282);
					   enemySprites[7] = Image.createImage(data,1769,277);
					   enemySprites[8] = Image.createImage(data,2046,270);
					   enemySprites[9] = Image.createImage(data,2316,257);
					   enemySprites[10] = Image.createImage(data,2573,260);
					   
					   data = null;
					   System.gc();						
					  
					}catch(Exception e){}
					  break;
	       } 
	       
		
	//loading the boss parts
		 
		 try 
		   {
			  InputStream is = this.getClass().getResourceAsStream("/bf.aga");  
			  ByteArrayOutputStream bos = new ByteArrayOutputStream();
			  int ch; 
			  while((ch = is.read()) != -1) 
			  { 
			    bos.write(ch); 
			  } 
			  is.close();
			  byte[] data = bos.toByteArray();
			   
			// All levels cut their boss parts from the same file at different offsets. Levels 2
			// and 4 only fill slots 0 and 1, so slots 2 to 6 keep images from a level loaded
			// earlier.
			switch(level)
			{
			case 1:
                      
				
				partSprites[0] = Image.createImage(data,2056,415);
				partSprites[1] = Image.createImage(data,2471,191);
				partSprites[2] = Image.createImage(data,2662,185);
				partSprites[3] = Image.createImage(data,2847,187);
				partSprites[4] = Image.createImage(data,3034,180);
				partSprites[5] = Image.createImage(data,3214,180);
				partSprites[6] = Image.createImage(data,3394,177);
			              
	
			  break;
			  
			case 2:
				
				partSprites[0] = Image.createImage(data,0,1117);
				partSprites[1] = Image.createImage(data,1117,142);
		   
			  break; 
			  
			  
			case 3:
                	
				partSprites[0] = Image.createImage(data,3571,457);
				partSprites[1] = Image.createImage(data,4028,200);
				partSprites[2] = Image.createImage(data,4228,196);
				partSprites[3] = Image.createImage(data,4424,196);
				partSprites[4] = Image.createImage(data,4620,194);
				partSprites[5] = Image.createImage(data,4814,190);
				partSprites[6] = Image.createImage(data,5004,192);
			  
			  break;
			  
			case 4:
                
				
				partSprites[0] = Image.createImage(data,1259,655);
				partSprites[1] = Image.createImage(data,1914,142);
			   
			  break;
			 
			
			}//end of inner switch			
		   
			data = null;
			System.gc();
		   }catch(Exception e){}	
		 				
	}
	
	/**
	 * Reads the three option records. Each record holds a boolean and the best score, so bestScore
	 * ends with the value from the last record read. A new or empty store leaves the defaults as
	 * they are. If opening fails, the null store throws inside the try and the defaults also stay.
	 */
	private void loadOptions()
	{
		try 
	      {
	        optionsStore = RecordStore.openRecordStore(boolStoreName,true);
	      }catch(Exception e){} 
	      
	      try 
	      {
		        // One 50-byte buffer serves every record. getRecord copies each record to the
		        // start of the buffer, and bais.reset moves the stream back to offset 0 before the
		        // next read.
		        byte[] bytes = new byte[50];
		        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		        DataInputStream is = new DataInputStream(bais);
		        boolean val;
		        int recId = 1;
  
		        while(recId<=optionsStore.getNumRecords())
	            {			             
		          optionsStore.getRecord(recId,bytes,0);
		          val = is.readBoolean();
		          bestScore = is.readInt();
		         
		          // Record ids follow the write order in saveOptions: 1 is music, 2 sound, 3
		          // vibra. Any other record only updates bestScore.
		          switch (recId)
		          {
		          case 1:
		        	  if(val)
		        	  {
		        		musicOn = true;  
		        	  }
		        	  else
		        	  {
		        		  musicOn = false;  
		        	  }
		        	  break;
		        	  
		          case 2:
		        	  if(val)
		        	  {
		        		soundOn = true;  
		        	  }
		        	  else
		        	  {
		        		  soundOn = false;  
		        	  }
		        	  break;
		        	  
		          case 3:
		        	  if(val)
		        	  {
		        		vibraOn = true;  
		        	  }
		        	  else
		        	  {
		        		  vibraOn = false;  
		        	  }
		        	  break;
		          }
		         			       
			     bais.reset();
			     recId++;
			     }	    	
			     bais.close();
			     is.close();				   						
		       }catch(Exception e){}				    	 
		       
		       try 
		       {
			     optionsStore.closeRecordStore();
		       }catch(Exception e){}
	}
	//loads the saved game, if there is one, and puts the menu cursor on "continue".
	public final void loadSavedGame()
		    {
		      int val;
		      
		      try 
		      {
		        savedGameStore = RecordStore.openRecordStore(intStoreName,true);
		      }catch(Exception e){} 
		      try {
		        val = savedGameStore.getNumRecords();
		      }catch(Exception e){val = 0;}  
		      
		      // An empty store is deleted again rather than kept. The cursor then starts on "new
		      // game" at y 76, or on "continue" at y 88 when records exist.
		      if(val==0)
		      {
		    	   try 
		    	   {
			          savedGameStore.closeRecordStore();
			          RecordStore.deleteRecordStore(intStoreName);
		    	   }catch(Exception e){}  
		    	  
		    	  hasSave = false;
		    	  menuCursorY = 76;
		    	  menuIndex = 0; 
		      }
		      else
		      {
		    	  hasSave = true;
		    	  menuCursorY = 88;
			      menuIndex = 1;
		      }  
		     
		      try 
		      {
			        byte[] bytes = new byte[50];
			        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			        DataInputStream is = new DataInputStream(bais);
			        int recId = 1;
			        
			       
			        // Record id n fills savedGame[n-1]. Each record is the single 4-byte int that
			        // writeSavedGame wrote.
			        while(recId<=savedGameStore.getNumRecords())
	                {			   			       
			           savedGameStore.getRecord(recId,bytes,0);
				       // At most five records are expected. A sixth would index past savedGame and
				       // end the loop through the catch block.
				       savedGame[recId-1] = is.readInt();				       
				       bais.reset();
				       recId++;
				     }	    	
				     bais.close();
				     is.close();			   						
			       }catch(Exception e){}				    	 
			       
			       try 
			       {
				     savedGameStore.closeRecordStore();
			       }catch(Exception e){} 
		    }
	/**
	 * Serves two jobs, chosen by the flags: repainting the intro, and the delayed level start
	 * after the loading screen. The loop ends when running is false; startGame sets it that way.
	 * It also ends once a newer thread has taken its place, as the loading screen's may take the
	 * intro's. The intro's thread, waking after the intro, checks both before it could load.
	 */
	public final void run()
	{
		try 
		{
			while(running&&thread == Thread.currentThread())
			{
				if(inIntro)
				{
				  repaint();
				  Thread.sleep(frameDelay);
				}
				else if(loading)
				{
				  // Sleeping first keeps the loading page up for frameDelay ms. startGame clears
				  // running, so this pass is the loop's last.
				  Thread.sleep(frameDelay);
				  startGame();
				  loading = false;
				}
			}
		}catch(Exception e)
		{}		
	}		
		
	/**
	 * Saves progress and returns to the menu with "continue" selected. The arguments become
	 * savedGame[0], [2], [3] and [4]; slot 1 is always 0.
	 */
	public final void saveGame(int level,int lives,int health,int score)
	{
		hasSave = true;
		screen = 1;
		menuActive = true;
		menuCursorY = 88;
		menuIndex = 1;
		savedGame[0] = level;
		savedGame[1] = 0;
		savedGame[2] = lives;
		savedGame[3] = health;
		savedGame[4] = score;
		// The best score lives in the options store and is written there separately.
		if(score>bestScore)
		{
			bestScore = score;
			saveOptions();
		}
		// The five slots become records 1 to 5 of a newly built store.
		writeSavedGame(savedGame);		
		repaint();		
	}
	
	/**
	 * Shows the loading page. Painting it starts the thread that loads level savedGame[0] and
	 * starts the scene.
	 */
	public final void restartLevel()
	{
		screen = 1;
		menuActive = false;
		levelDone = false;
		showGameOver = false;
		loading = true;
		repaint();
	}
	/**
	 * Returns to the menu with no saved game: the saved-game store is deleted and the cursor goes
	 * to "new game". ready stays false until the menu has been painted, so keys pressed before
	 * then are ignored. lastScore keeps the given score.
	 */
	public final void resetGame(int score)
	{
		hasSave = false;
		screen = 1;	
		lastScore = score;
		try {
		RecordStore.deleteRecordStore(intStoreName);		
		}catch(Exception e){}
		menuActive = true;
		ready = false;
		levelDone = false;
		showGameOver = false;
		menuCursorY = 76;
		menuIndex = 0;
		repaint();
        if(score>bestScore)
		{
			bestScore = score;
			saveOptions();
		}		
	}
	//loads the saved level and starts the level scene.
	private void startGame()
	{
		screen = 0;
		// Clearing running makes the loading thread's loop end after this call.
		running = false;
		// Loads images and map for the level held in savedGame[0], then hands them to the scene
		// together with the vibra flag and all five saved slots.
		loadLevel(savedGame[0]);
		game.startLevel(vibraOn,levelData,savedGame,tileImages,partSprites,levelImages,enemySprites);
		// menuActive stays set, so a later paint on screen 1 with no other page flag shows the
		// menu.
		menuActive = true;
	}
	
	/**
	 * Deletes the options store and builds it again with three records. Each record is a boolean
	 * followed by bestScore, five bytes in all. A new store numbers its first record 1, so the
	 * records get ids 1 to 3 in the order loadOptions expects.
	 */
	private void saveOptions()
	{
		optionFlags[0] = musicOn;
		optionFlags[1] = soundOn;
		optionFlags[2] = vibraOn;
				
		try 
	    {
		  RecordStore.deleteRecordStore(boolStoreName); 
		}catch(Exception e){}
	    
		try 
		{					
			optionsStore = RecordStore.openRecordStore(boolStoreName,true);
	    }catch(Exception e){}
	    
	    try 
	    {
	      ByteArrayOutputStream baos = new ByteArrayOutputStream();			
          DataOutputStream os = new DataOutputStream(baos);
		  byte[] bytes;
		
	      for(int i = 0;i<optionFlags.length;i++)
	      {
	    	 os.writeBoolean(optionFlags[i]);
	         os.writeInt(bestScore);
		     os.flush();			
		     bytes = baos.toByteArray();
		     optionsStore.addRecord(bytes,0,bytes.length);
		     // Emptying baos makes each record hold only its own option and not the earlier ones
		     // too.
		     baos.reset();
		    
		  }			    
	      baos.close();
		  os.close();
		  bytes = null;		
      }catch(Exception e){}
		 
      try{
		 optionsStore.closeRecordStore();
	   }catch(Exception e){}			
	}	
	/**
	 * Uses the same delete-and-rebuild pattern with one 4-byte int per record, so a five-slot
	 * array becomes records 1 to 5.
	 */
	public final void writeSavedGame(int value[])
		{
			try 
		    {
			  RecordStore.deleteRecordStore(intStoreName); 
			}catch(Exception e){}
		    
			try 
			{					
				savedGameStore = RecordStore.openRecordStore(intStoreName,true);
		    }catch(Exception e){}
		    
		    try 
		    {
		      ByteArrayOutputStream baos = new ByteArrayOutputStream();			
	          DataOutputStream os = new DataOutputStream(baos);
			  byte[] bytes;
			
		      for(int i = 0;i<value.length;i++)
		      {
		    	 os.writeInt(value[i]);
			     bytes = baos.toByteArray();
			     savedGameStore.addRecord(bytes,0,bytes.length);
			     // Emptying baos keeps each record at one int rather than growing with every
			     // earlier value.
			     baos.reset();
			    
			  }			    
		      baos.close();
			  os.close();
			  bytes = null;		
	      }catch(Exception e){}
			 
	      try{
			 savedGameStore.closeRecordStore();
		   }catch(Exception e){}			
		}
		
}
