/*
 * Runs the game's front-end screens: the animated title, main menu, level select, a two-choice
 * menu, name entry for a high score, scrolling text pages (scores, about, instructions), a diver
 * intro scene and a level-loading screen. The constructor or initScreen picks the screen and loads
 * its sprites, text and records. The host then calls paint once per frame, feeding keyPressed and
 * keyReleased, and polls updateAndGetNextState. Most motion is kept in fixed point at 1/32 pixel
 * and shifted right by 5 when drawn. Each screen advances through numbered phases that paint steps
 * forward, and exit phases let the bubbles drain before a non-zero nextState asks the host to
 * switch screens.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DiveMenuScreen {

	/**
	 * Per-scanline horizontal shifts for the water band in the intro scene, indexed by (frame +
	 * row) so the wobble travels down the band.
	 */
	public final byte[] waveOffsets=Main.loadBytes("/bytes.bin",6);
	/**
	 * Vertical bob for the diver's head, indexed by frame modulo its length.
	 */
	public final byte[] headBobOffsets=Main.loadBytes("/bytes.bin",7);

	/**
	 * Read once at class load from Main.canvas, so the canvas must exist before this class is
	 * first touched.
	 */
	public static final int SCREEN_WIDTH=Main.canvas.getWidth();
	public static final int SCREEN_HEIGHT=Main.canvas.getHeight();

	/**
	 * Per-frame horizontal steps for the title's wave strip; one full cycle of 22 entries adds 42
	 * pixels, and paint wraps the total by the wave sprite's width.
	 */
	public static final int[] scrollSteps={1,1,1,1,2,1,2,2,3,4,5,4,3,2,2,1,2,1,1,1,1,1};
	/**
	 * Eleven +1 steps then eleven -1 steps, so waveScrollY rises by 11 and falls back to its start
	 * every 22 frames.
	 */
	public static final int[] bobSteps={1,1,1,1,1,1,1,1,1,1,1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};

	//positions derived from screen height
	public static final int waterTopY=SCREEN_HEIGHT-50;
	/**
	 * bandExtra is always 30: the depth of the strip between the water line and the footer where
	 * falling banknotes come to rest.
	 */
	public static final int footerY=SCREEN_HEIGHT-20;
	public static final int bandExtra=footerY-waterTopY;
	/**
	 * Top of the thin water bar painted along the bottom edge of the intro scene.
	 */
	public static final int bottomBarY=SCREEN_HEIGHT-4;

	/**
	 * Ping-pong animation order over five banknote frames; values 3 and 4 are drawn from the
	 * second sheet as its frames 0 and 1.
	 */
	public final byte[] frameSequence= {0, 1, 2, 3, 4, 3, 2, 1 };
	/**
	 * With waterTopY = H-50, the head rests at H-58 and swimBandY is H-24, the depth that splits
	 * banknotes drawn behind the diver from those drawn in front.
	 */
	public static final int headBaseY=waterTopY-8;
	public static final int swimBandY=headBaseY+34;
	/**
	 * Height of the text window on the scrolling pages, between a 12-pixel top offset and the
	 * bottom border.
	 */
	public static final int menuClipHeight=SCREEN_HEIGHT-24;

	/**
	 * Animation clock read by every screen for blinking, bobbing and wobble; the title splash
	 * shows while it is below 30.
	 */
	public int frame = 0;

	public int screen;
	/**
	 * Zero means stay; any other value is returned by updateAndGetNextState as the screen to
	 * switch to.
	 */
	public int nextState = 0;

	public SpriteSheet diverArmsSprite;
	public int stripeOffset;
	public int waveScrollX,waveScrollY;
	public SpriteSheet logoSprite;
	public SpriteSheet titleSprite;

	public SpriteSheet overloadedSprite;
	public SpriteSheet copyrightSprite;
	public static Image skyImage=null;
	public SpriteSheet [] banknoteSprites;
	public SpriteSheet [] waveSprites;
	public SpriteSheet diverHeadSprite;
	public static Image waterImage=null;


	public SpriteSheet octoSprite;
	/**
	 * octoY and octoVelocity are in 1/32 pixel; octoY starts at 84<<6, which draws at 168 pixels.
	 */
	public int octoX,octoY,octoVelocity;


	public int octoStartX=-64;
	public Object musicPlayer;


	public int logoWidth;
	public int menuScrollY;

	public int scrollOffset;

	public int phase=0;

	public int unusedCounter=0;

	public static boolean soundOn=false;

	public static String titleText;
	public static int titleX;

	public int[] bannerX, bannerTopY, bannerYPos, bannerSpeed;

	public String[] menuItems;
	public int[] menuItemX;

	/**
	 * Target scroll for the text pages in 1/32 pixel, kept between -waterMaxOffset and 0;
	 * scrollOffset eases toward it.
	 */
	public int waterOffset=0;

	/**
	 * Per-frame speed added to scrollOffset when a text page swims out; it grows by 64 every frame
	 * so the text accelerates.
	 */
	public int swimStep=32;
	public int menuMaxScroll;
	public int waterMaxOffset;

	/**
	 * Only entries 0 and 1 are filled, with the two arrow frames that show more text lies above or
	 * below.
	 */
	public SpriteSheet[] bubbleSprites=new SpriteSheet[4];

	public boolean leftHeld=false;
	public boolean rightHeld=false;

	public int borderSize=0;

	public boolean menuScrollEnabled=true;


	public String titleMessage, pendingMessage;
	public boolean showBorder=true;
	public SpriteSheet bubbleSprite;
	public int selectedIndex=0;

	/**
	 * menuScrollPos is the slide offset of the menu in 1/32 pixel; menuRowY is that offset in
	 * pixels; bubbleBaseY is the height new bubbles spawn at.
	 */
	public int menuScrollPos, menuTop, menuRowY, bubbleBaseY;
	public int menuOffset=0;


	/**
	 * Extra vertical shift of the menu rows in 1/32 pixel, adjusted in phase 6 to keep the
	 * selected row on screen.
	 */
	public int menuDragOffset=0;

	/**
	 * Pixel rows of the selected label recorded while drawing, read back next frame by the
	 * auto-scroll in phase 6.
	 */
	public int selectedRowTop, selectedRowBottom;

	public int[] bubbleX, bubbleY, bubbleSpeed;
	public boolean[] bubbleActive;


	public int bubbleDrift=0;

	private String[] menuLabels;

	/**
	 * Places bubble index at pixel x = 16 + width - widthOffset: widthOffset 0 puts it 16 pixels
	 * past the right edge, while a random offset scatters it over the screen. Speed is 128 +
	 * Main.random(192) in 1/32 pixel, so every bubble moves at least 4 pixels a frame. The four
	 * arrays are created on first call, sized 20 to match the spawn loops.
	 */
	public final void spawnBubble(int index, int widthOffset, boolean active) {
		if (bubbleX == null) {
			bubbleX=new int[20];
			bubbleY=new int[20];
			bubbleSpeed=new int[20];
			bubbleActive=new boolean[20];
		}
		bubbleSpeed[index]=128 + Main.random(192);
		bubbleX[index]=512 + (SCREEN_WIDTH << 5) - (widthOffset << 5);
		bubbleY[index]=bubbleBaseY + Main.random(16) - 4;
		bubbleActive[index]=active;

	}

	/**
	 * Static, so cheats already entered stay matched across later screens; the per-key progress is
	 * kept per instance.
	 */
	public static boolean[] cheatMatched= {false, false, false, false };

	public int[] cheatProgress= {0, 0, 0, 0 };

	/**
	 * Absolute time in milliseconds when a held up or down key on the name screen repeats next.
	 */
	public long nextKeyRepeat=0;

	/**
	 * Current repeat interval: 200 ms on the first press, then 10 ms shorter per repeat down to 0,
	 * so holding the key speeds up.
	 */
	public long keyRepeatDelay=0;

	public boolean upHeld=false;
	public boolean downHeld=false;

	/**
	 * Index into the 29-entry character strip on the name screen; 27 and 28 act as delete and
	 * confirm instead of letters.
	 */
	public int cursorChar=0;

	public String nameText;

	/**
	 * Set on the loading screen when the level just reached is completed; it sends the player to
	 * the intro scene instead of the game.
	 */
	public boolean levelUnlocked=false;
	public boolean repaintNeeded=false;
	public int pendingLevel=0;

	public DiveMenuScreen(int screen) {

		// titleX centres the blinking title prompt, using the value Main.drawText returns for a
		// null Graphics as the text width.
		titleText=Main.getText(null, 7);
		titleX=(Main.canvas.getWidth() - Main.drawText(null, titleText, 0, 0)) / 2;

		initScreen(screen);


	}

	/**
	 * Resets state for the given screen. Cases 1, 4 to 6, 8, 9 and the default return directly;
	 * cases 2, 7, 10 and 11 break into the shared menu setup after the switch.
	 */
	public final void initScreen(int screen) {
		this.screen=screen;
		// Any saved content other than exactly "OFF" turns sound on.
		soundOn= new String(Main.loadRecord("SOUND")).compareTo("OFF") != 0;

		byte[] scoreBytes=Main.loadRecord("CNT");



		// The first byte of the CNT record minus 65 becomes the highest level reached; an empty
		// record leaves the previous value.
		if (scoreBytes.length > 0) {
			GameScreen.highestLevel=((scoreBytes[0]) - 65);
		}

		String endScreenFile=null;

		switch (screen) {

		case 1:

			overloadedSprite=SpriteSheet.getInstance("/overloaded.bin", 0);



			logoSprite=SpriteSheet.getInstance("/logo.bin", 0);


			titleSprite=SpriteSheet.getInstance("/fearfactor.bin", 0);
			octoSprite=SpriteSheet.getInstance("/octo.bin", 0);

			waveScrollX=0;
			waveScrollY=0;

			waveSprites=new SpriteSheet[2];

			waveSprites[0]=SpriteSheet.getInstance("/wave1.bin", 0);






			logoWidth=logoSprite.height;

			menuScrollY=0;

			musicPlayer=Main.loadSound(7);
			// Starts the title music; keyReleased stops it when the player leaves the title.
			Main.playSound(musicPlayer, 99);

			return;

		case 2:
			menuLabels=new String[6];
			for (int i=0; i <= 5; i++ ) {
				menuLabels[i]=Main.getText(null, i);
			}
			// Two toggles cancel out, leaving soundOn as loaded while writing it back to the
			// record and setting label 4 to the matching on or off text.
			this.toggleSound();
			this.toggleSound();
			break;

		case 4:
		case 5:
		case 6:

			phase=0;
			bubbleSprite=SpriteSheet.getInstance("/menububbles.bin", 14336);




			for (int i=0; i < 20; i++ ) {
				// The 20 opening bubbles are inactive and scattered across the screen; they become
				// visible only after drifting off the left edge and respawning.
				spawnBubble(i, Main.random(SCREEN_WIDTH) + 16, false);
			}

			bubbleSprites[0]=SpriteSheet.getInstance("/arrow.bin", 2048);
			bubbleSprites[1]=SpriteSheet.getInstance("/arrow.bin", 2050);

			if (this.screen == 5) {
				endScreenFile="/about.txt";
			}
			if (this.screen == 6) {
				endScreenFile="/instructions.txt";
			}
			if (endScreenFile == null) {
				Main.loadHighScores();
				menuItems=Main.highScoreLines(this.menuScrollEnabled);
			} else {
				String fileContent=Main.getText(endScreenFile, -1);

				menuItems=Main.wrapText(fileContent, SCREEN_WIDTH);
			}

			menuItemX=centerMenuItems(menuItems);
			// Pixels of text that do not fit: rows are 20 pixels high and the window is H-24 tall.
			// With 30 lines and H=208 that is 600-4-208+24 = 412, negative when everything fits.
			menuMaxScroll=menuItems.length * 20 - 4 - SCREEN_HEIGHT + 24;

			// Same limit in 1/32-pixel units, the scale of waterOffset and scrollOffset; 0 when it all fits.
			waterMaxOffset=Math.max(menuMaxScroll, 0) << 5;
			// Text starts one full window below its rest position and slides up in phase 2.
			scrollOffset=( SCREEN_HEIGHT + 24 ) << 5;

			return;

		case 7:

			Main.loadHighScores();
			// Scores too low for the table skip name entry and go straight to the score page.
			if (Main.lowestHighScore() > GameScreen.score) {
				this.nextState=4;
				return;
			}
			menuLabels=null;
			// Prefills the name with the one saved on the last confirm.
			nameText=new String(Main.loadRecord("TPH"));

			this.menuTop=0;

			titleMessage=Main.getText(null, 31);
			break;

		case 9:

			logoSprite=SpriteSheet.getInstance("/tiles.bin", 0);
			menuItems=Main.wrapText(Main.getText(null, 24), SCREEN_WIDTH);
			menuItemX=centerMenuItems(menuItems);
			menuLabels=new String[4];
			menuLabels[0]=Main.getText(null, 25);
			menuLabels[1]=Main.getText(null, 26);
			menuLabels[2]=Main.getText(null, 9);
			menuLabels[3]=new StringBuffer().append(Main.getText(null, 27)).append(" ").toString();
			levelUnlocked=false;
			phase=9;
			return;

		// Falls through into case 11, whose screen check keeps the level list from overwriting
		// these two labels.
		case 10:
			menuLabels=new String[2];
			menuLabels[0]=Main.getText(null, 8);
			menuLabels[1]=Main.getText(null, 5);

		case 11:
			if (screen == 11) {
				// Every third level is left out of the list: highest level 7 gives 7 - 2 = 5
				// entries, and paint maps them back to levels 1, 2, 4, 5, 7.
				int availableLevels=GameScreen.highestLevel - GameScreen.highestLevel / 3;
				menuLabels=new String[availableLevels + 1];

				for (int i=0; i < availableLevels; i++ ) {
					menuLabels[i]=new StringBuffer().append(Main.getText(null, 14)).append(" ").append(( i + 1 )).toString();
				}
				// The final entry is the back choice; paint detects it as the last index.
				menuLabels[availableLevels]=Main.getText(null, 30);
			}
			break;

		case 8:
			bannerX=new int[20];
			bannerTopY=new int[20];
			bannerYPos=new int[20];
			bannerSpeed=new int[20];
			// Unlike the text pages, the intro text offset is in whole pixels; it starts at the
			// bottom edge.
			scrollOffset=SCREEN_HEIGHT;

			SpriteSheet skySprite=SpriteSheet.getInstance("/sky.bin", 4);
			logoSprite=SpriteSheet.getInstance("/logo.bin", 0);

			// The sky strip is rendered once into an off-screen image by tiling the sprite every 2
			// pixels, so each frame draws it with a single call.
			if (skyImage == null) {
				skyImage=Image.createImage(SCREEN_WIDTH, skySprite.height);
			}

			Graphics skyGraphics=skyImage.getGraphics();
			for (int x=0; x < SCREEN_WIDTH; x += 2) {
				skySprite.drawFrame(skyGraphics, 0, x, 0);
			}
			menuItems=Main.wrapText(Main.getText(null, 19), SCREEN_WIDTH);
			menuItemX=centerMenuItems(menuItems);

			diverArmsSprite=SpriteSheet.getInstance("/diverarms.bin", 18944);
			diverHeadSprite=SpriteSheet.getInstance("/diverswimhead.bin", 512);
			banknoteSprites=new SpriteSheet [2];
			banknoteSprites[0]=SpriteSheet.getInstance("/banknote.bin", 4096);
			banknoteSprites[1]=SpriteSheet.getInstance("/banknote.bin", 4097);
			// The water band image is as tall as the landing strip plus one banknote, so a note
			// stamped at the deepest landing row still fits.
			if (waterImage == null) {
				waterImage=Image.createImage(SCREEN_WIDTH, bandExtra + banknoteSprites[0].height);
			}
			Graphics waterGraphics=waterImage.getGraphics();
			waterGraphics.setColor(0x16, 0x85, 0xb5);
			waterGraphics.fillRect(0, 0, SCREEN_WIDTH, waterImage.getHeight());


			for (int i=0; i < bannerYPos.length; i++ ) {
				// Staggered starting heights up to a screen above the top, so the notes do not all
				// arrive at once.
				placeBanknote(i, Main.random(SCREEN_HEIGHT));
			}

			return;

		default:
			return;
		}
		{

			phase=5;
			menuScrollY=SCREEN_HEIGHT;

			if (menuLabels != null) {
				// Rows are 24 pixels apart plus 25 pixels of margins; 6 labels give 161, and on a
				// 208-pixel screen menuTop = (208 - 161 + 25) / 2 = 36.
				int menuHeight=menuLabels.length * 24 - 8 + 10 + 15;
				if (menuHeight < SCREEN_HEIGHT) {
					menuTop=(SCREEN_HEIGHT - menuHeight + 10 + 15) / 2;
				} else {
					menuTop=10;
				}
			}


			// The menu begins just below the screen, with its offset held in 1/32 pixel in
			// menuScrollPos.
			menuRowY=SCREEN_HEIGHT - menuTop + 10;
			menuScrollPos=menuRowY << 5;
			bubbleSprite=SpriteSheet.getInstance("/menububbles.bin", 14336);

			copyrightSprite=SpriteSheet.getInstance("/copyright.bin", 0);


			for (int i=0; i < 20; i++ ) {
				spawnBubble(i, Main.random(SCREEN_WIDTH) + 16, false);
			}
		}
	}

	/**
	 * Places note i at a random x, centred on that point by half the sprite width, gives it a
	 * random landing row in the 30-pixel strip, and puts its top bounceOffset plus one sprite
	 * height above the screen. The shift applies to the whole difference, so bannerYPos is in 1/32
	 * pixel. Fall speed is 96 + Main.random(96), at least 3 pixels a frame.
	 */
	public final void placeBanknote(int i, int bounceOffset) {
		bannerX[i]=0 + Main.random(SCREEN_WIDTH - 0) - banknoteSprites[0].width / 2;
		bannerTopY[i]=waterTopY + Main.random(bandExtra);
		bannerYPos[i]=0 - bounceOffset - banknoteSprites[0].height << 5;
		this.bannerSpeed[i]=96 + Main.random(96);
	}

	public final void drawBanknote(Graphics graphics, int bannerIndex) {
		// Adding the note's index staggers the animation phase between notes.
		int frameValue=frameSequence[( frame + bannerIndex ) % frameSequence.length];

		int memberIndex=0;
		if (frameValue > 2) {
			memberIndex=1;
			frameValue=frameValue - 3;
		}

		// A note that has passed its landing row is stamped once into waterImage, so landed notes
		// pile up in the water band, and it then respawns at the top.
		if (bannerYPos[bannerIndex] > bannerTopY[bannerIndex] << 5) {
			Graphics waterGraphics=waterImage.getGraphics();

			// The y is made relative to waterTopY because waterImage is drawn with its top at that
			// row; frame 3 is the resting pose.
			banknoteSprites[bannerIndex & 1].drawFrame(waterGraphics, 3, bannerX[bannerIndex], ( bannerYPos[bannerIndex] >> 5 ) - waterTopY);
			banknoteSprites[memberIndex].drawFrame(graphics, frameValue, bannerX[bannerIndex], bannerYPos[bannerIndex] >> 5);
			placeBanknote(bannerIndex, 0);
		} else {

			bannerYPos[bannerIndex]=bannerYPos[bannerIndex] + this.bannerSpeed[bannerIndex];
			banknoteSprites[memberIndex].drawFrame(graphics, frameValue, bannerX[bannerIndex], bannerYPos[bannerIndex] >> 5);
		}
	}

	/**
	 * Flips and saves the sound setting and relabels menu entry 4, so it needs menuLabels to hold
	 * at least five entries, as only the main menu's does.
	 */
	public final void toggleSound() {
		soundOn= !soundOn;
		Main.saveRecord("SOUND", ( ( soundOn ?"ON":"OFF" ) ).getBytes());
		menuLabels[4]=Main.getText(null, soundOn ? 4 : 6);
	}

	/**
	 * Returns the left x that centres each string, measured through Main.drawText with a null
	 * Graphics; a line wider than the screen gets a negative x.
	 */
	public final static int[] centerMenuItems(String[] items) {
		int[] xs=new int[items.length];
		for (int i=0; i < items.length; i++ ) {
			xs[i]=(SCREEN_WIDTH - Main.drawText(null, items[i], 0, 0)) / 2;
		}
		return xs;
	}

	/**
	 * Called each frame by the host. On the name screen it also repeats a held up or down key, and
	 * once nextState is set it drops both static images so initScreen case 8 builds new ones next
	 * time.
	 */
	public final int updateAndGetNextState() {
		if (screen == 7 && nextKeyRepeat < System.currentTimeMillis()) {
			if (upHeld) {
				// Stepping back from 0 gives (0 - 1 + 58) % 29 = 28; adding 58 keeps the operand
				// positive.
				cursorChar=(cursorChar - 1 + 58) % 29;
			}
			if (downHeld) {
				cursorChar=(cursorChar + 1) % 29;
			}
			keyRepeatDelay=Math.max(keyRepeatDelay - 10, 0);
			nextKeyRepeat=System.currentTimeMillis() + keyRepeatDelay;

		}

		if (nextState != 0) {


			skyImage=null;
			waterImage=null;

		}
		return nextState;
	}

	/**
	 * Moves every bubble left by its speed plus the shared bubbleDrift and draws the active ones.
	 * A bubble past -16 pixels respawns off the right edge, but inactive during exit phases 3, 7
	 * and 8, so the return value turns false once the last visible bubble has left. Screens wait
	 * for that before switching.
	 */
	public final boolean updateBubbles(Graphics graphics) {
		boolean hasBubbles=false;
		for (int i=0; i < bubbleX. length; i++ ) {

			if (bubbleX[i] <= -512) {
				spawnBubble(i, 0, phase != 7 && phase != 3 && phase != 8);
			} else {
				bubbleX[i]=bubbleX[i] - bubbleSpeed[i];
				bubbleX[i]=bubbleX[i] - bubbleDrift;
			}
			if (bubbleActive[i]) {
				hasBubbles=true;

				// Bubble y is relative to menuTop; even and odd indices use different frames.
				bubbleSprite.drawFrame(graphics, i & 1, bubbleX[i] >> 5, menuTop + bubbleY[i]);
			}
		}
		return hasBubbles;
	}

	public final void paint(Graphics graphics) {

		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);


		switch (screen) {

		case 1:
		{
			// A 30-frame white splash; it also resets the octopus to its launch point before the
			// title starts.
			if (this.frame < 30) {
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				octoX=60;
				octoY=84 << 6;
				// Launch speed is -(5376 / 28) = -192 in 1/32 pixel, with gravity 6 per frame, so
				// after 32 frames the octopus falls again and lands back at 168 pixels 64 frames
				// after launch.
				octoVelocity=-( ( 84 << 6 ) / 28 );
				overloadedSprite.drawFrame(graphics, 0, ( SCREEN_WIDTH - overloadedSprite.width )/ 2, ( SCREEN_HEIGHT - overloadedSprite.height )/ 2);
				break;
			}
			graphics.setColor(0xcceeee);
			graphics.fillRect(0, 15, SCREEN_WIDTH, SCREEN_HEIGHT - 40);

			logoSprite.drawFrame(graphics, 0, ( SCREEN_WIDTH - logoSprite.width )/ 2, 30);

			octoY=octoY + octoVelocity;
			octoVelocity=octoVelocity + 6;
			// Frame 3 while falling, 4 while rising, with frame 5 drawn on top.
			octoSprite.drawFrame(graphics, octoVelocity > 0 ? 3 : 4, this.octoX, this.octoY >> 5);
			octoSprite.drawFrame(graphics, 5, this.octoX, this.octoY >> 5);

			// On landing it jumps again from a random x, starting up to 11 pixels higher.
			if (octoVelocity > 0 && octoY > ( ( 84 << 6 ) ) ) {
				octoX=Main.random(SCREEN_WIDTH - octoSprite.width);
				octoVelocity=-( ( 84 << 6 ) / 28 );
				octoY=( 84 << 6 ) - ( Main.random(12) << 5 );
			}

			// Half-length offsets put the wave's speed and bob at mid-cycle when frame is 0.
			waveScrollX=waveScrollX + DiveMenuScreen.scrollSteps[( this.frame + (DiveMenuScreen.scrollSteps.length / 2) ) % DiveMenuScreen.scrollSteps.length];
			this.waveScrollY=this.waveScrollY + DiveMenuScreen.bobSteps[( this.frame + ( (DiveMenuScreen.bobSteps.length/2)  ) ) % DiveMenuScreen.bobSteps.length];
			waveScrollX=waveScrollX % waveSprites[0].width;

			// Starts one and a half tiles left of the screen so the strip still covers the left
			// edge after waveScrollX shifts it by up to one tile.
			for (int x=-(waveSprites[0].width) - waveSprites[0].width / 2; x < SCREEN_WIDTH + 30; x += waveSprites[0].width) {
				waveSprites[0].drawFrame(graphics, 0, x + this.waveScrollX, 80 + this.waveScrollY);
			}

			int yPos=80 + waveSprites[0].height;
			graphics.setColor(0x22, 0xbb, 0xbb);
			graphics.fillRect(0, yPos + this.waveScrollY, SCREEN_WIDTH, SCREEN_HEIGHT - 25 - yPos - this.waveScrollY);

			boolean flag=false;
			// Alternating 15-pixel stripes: two stripes span 30 pixels, so resetting stripeOffset
			// from 30 to 0 leaves the pattern unchanged. The top row moves right and the bottom
			// row left.
			for (int x=0; x < SCREEN_WIDTH + 30; x += 15) {
				graphics.setColor(flag ? 0xFCFE04 : 0x1E465C);
				graphics.fillRect(x + this.stripeOffset - 30, 10, 15, 5);

				graphics.fillRect(x - this.stripeOffset, SCREEN_HEIGHT - 25, 15, 5);

				flag= !flag;
			}
			graphics.setColor(0x60465C);
			graphics.fillRect(0, 0, SCREEN_WIDTH, 10);
			graphics.fillRect(0, SCREEN_HEIGHT - 20, SCREEN_WIDTH, 20);

			if (this.stripeOffset < 30) {
				stripeOffset=this.stripeOffset + 1;
			} else {
				stripeOffset=0;
			}
			titleSprite.drawFrame(graphics, 0, ( SCREEN_WIDTH - titleSprite.width )/ 2, 5);

			// Blinks the prompt: visible 4 frames out of every 8.
			if ((frame & 7) > 3)
				Main.drawText(graphics, titleText, titleX, SCREEN_HEIGHT - 14);
		}
		break;

		case 2:
			case 7:
			case 10:
			case 11:
		{

			graphics.setColor(0x3399);
			graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			// Shared by the main menu (2), name entry (7), the two-choice menu (10) and level
			// select (11).
			menuRowY=menuScrollPos >> 5;

			switch (phase) {
			case 0:
				if (menuRowY > 0) {
					// Each frame removes a quarter of the remaining offset, so the menu eases in.
					// Once below 32 the pixel value is 0 and the menu settles in phase 6.
					menuScrollPos=menuScrollPos - ( menuScrollPos / 4 );
				} else {
					phase=6;
				}

				break;
			case 1:

				// Each frame adds a quarter, so the offset must start non-zero; keyReleased sets
				// it to 32 when it is 0.
				if (menuRowY < SCREEN_HEIGHT - menuTop - menuOffset + 10) {

					menuScrollPos=menuScrollPos + ( menuScrollPos / 4 );
				} else {
					phase=7;
				}
				break;
			case 5:
				if (menuScrollY > SCREEN_HEIGHT - 11) {
					menuScrollY=menuScrollY - 1;
				} else {
					phase=0;
				}
				break;
			case 6:
				if (menuLabels == null)
					break;
				if (selectedRowTop < 10) {
					// Moves the rows down by a fifth of the gap each frame: a selected top at row
					// 0 adds (10 << 5) / 5 = 64, that is 2 pixels.
					menuDragOffset=menuDragOffset + ( ( ( 10 - selectedRowTop ) << 5 ) / 5 );
				}

				if (selectedRowBottom > SCREEN_HEIGHT - 15) {
					menuDragOffset=menuDragOffset - ( ( ( selectedRowBottom - ( SCREEN_HEIGHT - 15 ) ) << 5 ) / 5 );
				}
				menuOffset=menuDragOffset >> 5;
				break;
			case 7:

				bubbleDrift=bubbleDrift + 22;

				if (menuScrollY <= SCREEN_HEIGHT) {
					menuScrollY=menuScrollY + 1;
				}
				break;
			}
			menuRowY=menuScrollPos >> 5;

			if (menuLabels == null) {
				// With no labels (the name screen) bubbles rise from 40% of the screen height,
				// shifted by twice the slide offset.
				bubbleBaseY=( ( menuScrollPos * 2 ) >> 5 ) + (SCREEN_HEIGHT * 40 / 100);
			} else {
				bubbleBaseY=menuRowY + menuOffset + selectedIndex * 24;
			}

			if (!updateBubbles(graphics) && phase == 7 &&
				menuScrollY > SCREEN_HEIGHT) {

				if (screen == 7) {
					Main.addHighScore(nameText, GameScreen.score);

					Main.saveHighScores();
					nextState=4;
				}
				if (screen == 2) {

					switch (selectedIndex) {
					case 0:
						// With more than one level reached, Start opens level select; otherwise it
						// starts at once with a reset score.
						if (GameScreen.highestLevel > 1) {
							nextState=11;

						} else {
							GameScreen.score=0;
							nextState=3;
						}

						break;
					case 1:
						nextState=4;
						break;
					case 2:
						nextState=6;
						break;
					case 3:
						nextState=5;
						break;
					// Sound is toggled on the fire key itself, so this entry never starts the
					// exit.
					case 4:
						break;
					case 5:

						Main.quit();
					}
				}
				if (screen == 10) {
					if (selectedIndex == 0) {
						nextState=12;

					} else {
						nextState=13;

					}

				}
				if (screen == 11) {
					if (selectedIndex == menuLabels.length - 1) {
						nextState=2;

					} else {
						// Undoes the every-third skip of initScreen: index 0 gives level 1, 1
						// gives 2, 2 gives 4 and 3 gives 5.
						GameScreen.levelNumber=( selectedIndex + ( selectedIndex / 2 ) + 1 );
						GameScreen.score=0;

						nextState=3;
					}
				}
			}
			if (screen == 7) {

				int charIndex=cursorChar;

				Image[] charImages=Main.font.frames;
				String name=nameText;
				// Saved so the name can be drawn in style 3 and the previous style restored.
				int tempScore=Main.textStyle;
				int x=( SCREEN_WIDTH - charImages[charIndex].getWidth() )/ 2;
				// Pads the name to 8 shown characters, with a blinking space where the next letter
				// would go.
				if (name.length() < 8 && (frame & 7) > 3) {
					name=new StringBuffer().append(name).append(" ").toString();
				}
				while (name.length() < 8) {
					name=new StringBuffer().append(name).append(".").toString();
				}
				Main.drawText(graphics, titleMessage, -1024, ( menuScrollPos >> 5 ) + ( SCREEN_HEIGHT * 20 / 100 ));

				Main.textStyle=0x3;
				Main.drawText(graphics, name, -1024, bubbleBaseY);
				Main.textStyle=tempScore;

				// Walks left from the centred cursor glyph, stepping back one character per glyph
				// width plus 8, until x reaches the left edge; the loop below then draws
				// rightwards so the strip wraps through all 29 entries with the cursor in the
				// middle.
				for (; x > 0; x=x - ( charImages[charIndex].getWidth() + 8 ) ) {
					charIndex=(charIndex - 1 + 58) % 29;
				}

				while (x < SCREEN_WIDTH) {
					// The character under the cursor blinks; glyph 28 is drawn 3 pixels higher.
					if (charIndex != cursorChar || (frame & 7) > 3) {
						int y=0;

						if (charIndex == 28) {
							y=3;
						}
						graphics.drawImage(charImages[charIndex], x, ( ( menuScrollPos * 3 ) >> 5 )+ ( SCREEN_HEIGHT * 80 / 100 )- y, 20);
					}

					// A red cross marks delete while the name is empty and confirm while it has
					// fewer than 3 characters, matching when keyReleased accepts them.
					if ( (charIndex == 27 && nameText.length() == 0)|| (charIndex == 28 && nameText.length() < 3)) {
						int x1=x;
						int x2=( x + charImages[28].getWidth() );
						int y1=( ( menuScrollPos * 3 ) >> 5 )+ ( SCREEN_HEIGHT * 80 / 100 )- 3;
						int y2=( y1 + charImages[28].getHeight() );
						graphics.setColor(0xff0000);
						graphics.drawLine(x1, y1, x2, y2);
						graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
						graphics.drawLine(x2, y1, x1, y2);
						graphics.drawLine(x2 + 1, y1, x1 + 1, y2);

					}

					x=x + ( charImages[charIndex].getWidth() + 8 );
					charIndex=(charIndex + 1) % 29;
				}
			} else {

				// Row positions are in 1/32 pixel. Each row steps by menuScrollPos plus 768 (24
				// pixels), so rows fan apart while the menu slides and close to 24 pixels apart as
				// it settles.
				int y=menuScrollPos + ( menuTop << 5 ) + menuDragOffset;
				for (int i=0; i < menuLabels.length; i++ ) {

					int currentRow=y >> 5;
					if (currentRow < SCREEN_HEIGHT) {

						String label=menuLabels[i];
						int labelWidth=Main.drawText(null, label, 0, 0);

						if (selectedIndex == i) {

							int charX=( SCREEN_WIDTH - labelWidth )/ 2;
							// Recording the selected row's bounds, even off screen, lets phase 6
							// scroll it back into view.
							selectedRowTop=currentRow;
							selectedRowBottom=currentRow + 16;
							for (int c=0; c < label.length(); c++ ) {
								String charStr=new StringBuffer().append("").append(label.charAt(c)).toString();
								// Each letter of the selected label bobs with its own phase from
								// GameScreen.bobOffsets.
								int charY=currentRow + GameScreen.bobOffsets[( this.frame + c )% GameScreen.bobOffsets.length];

								charX=charX + Main.drawText(graphics, charStr, charX, charY);
							}
						} else if (currentRow + menuScrollPos > 0) {
							Main.drawText(graphics, label, ( SCREEN_WIDTH - labelWidth )/ 2, currentRow);
						}
					} else {
						if (selectedIndex == i) {
							selectedRowTop=currentRow;
							selectedRowBottom=currentRow + 16;
						}
					}
					y=y + menuScrollPos + 768;
				}
			}
			copyrightSprite.drawFrame(graphics, 0, ( SCREEN_WIDTH - copyrightSprite.width )/ 2, menuScrollY);
			break;
		}
		case 4:
		case 5:
		case 6:
		{
			if (!showBorder)
				break;
			graphics.setColor(0x55bb);
			// Two bands of height borderSize frame the page; phase 0 grows them to 12 and phase 8
			// shrinks them to 0 before returning to the main menu.
			graphics.fillRect(0, 0, SCREEN_WIDTH, borderSize);
			graphics.fillRect(0, SCREEN_HEIGHT - borderSize, SCREEN_WIDTH, borderSize);
			graphics.setColor(0x3399);
			graphics.fillRect(0, borderSize, SCREEN_WIDTH, SCREEN_HEIGHT - borderSize * 2);
			switch (phase) {
			case 0:
				borderSize=borderSize + 1;
				if (borderSize == 12) {
					phase=2;
				}
				break;
			case 2:
				if (scrollOffset >> 5 > 0) {
					// Eases in by a fifth of the remaining offset until under one pixel, then
					// hands control to the player in phase 4.
					scrollOffset=scrollOffset - ( scrollOffset / 5 );
				} else {
					phase=4;
				}
				break;
			case 3:
				bubbleDrift=bubbleDrift + 22;
				// Fire in phase 4 starts this accelerating slide down until the text has left the
				// window.
				if (scrollOffset < menuClipHeight << 5) {
					scrollOffset=scrollOffset + swimStep;
					swimStep=swimStep + 64;

				} else {
					phase=8;
				}
				break;
			case 4:
				if (scrollOffset < waterOffset) {
					// Moves a quarter of the gap each frame, rounded up so the last few units
					// still close: from 0 toward -640 the first step is (640 + 3) / 4 = 160.
					scrollOffset=scrollOffset + ( ( waterOffset - scrollOffset + 3 ) / 4 );
				}
				if (scrollOffset > waterOffset) {
					scrollOffset=scrollOffset - ( ( scrollOffset - waterOffset + 3 ) / 4 );
				}

				break;
			case 8:
				borderSize=borderSize - 1;

				if (borderSize == 0) {
					nextState=2;
				}
				break;
			}

			// Bubbles on these pages rise from a random height inside the text window.
			bubbleBaseY=16 + Main.random(menuClipHeight - 16);
			updateBubbles(graphics);
			graphics.setClip(0, 12, SCREEN_WIDTH, menuClipHeight);
			int i=0;
			int y=scrollOffset >> 5;
			// Clipping and translating by 12 put row 0 of the text just below the top border.
			graphics.translate(0, 12);
			for (; ( y < SCREEN_HEIGHT - 12 - 12 ) && i < menuItems.length; y=y + 20, ++i) {

				// Lines are 20 pixels apart; those fully above the window are skipped, and a lone
				// "-" draws a divider instead of text.
				if (y + 16 > 0) {

					if (menuItems[i].compareTo("-") == 0) {
						graphics.setColor(0x5a5a5a);
						graphics.fillRect(10, y + 0, SCREEN_WIDTH - 20, 3);
						graphics.setColor(0xffffff);
						graphics.fillRect(11, y + 1, SCREEN_WIDTH - 20 - 2, 1);
					} else {
						Main.drawText(graphics, menuItems[i], menuItemX[i], y);
					}
				}
			}

			graphics.translate(0, -12);
			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			if (phase == 4) {
				if (leftHeld) {
					// While held, the scroll target moves 20 pixels per frame, clamped between
					// -waterMaxOffset and 0.
					waterOffset=Math.min(waterOffset + ( 10 << 6 ), 0);
				}

				if (rightHeld) {

					waterOffset=Math.max(waterOffset - ( 0xa << 6 ), -this.waterMaxOffset);

				}
				boolean hideBubbles=false;
				if ((frame & 7) > 3)
				hideBubbles=true;

				// Arrows blink with the prompt and show only where more text lies above or below
				// the window.
				if (!hideBubbles && waterOffset >> 5 < 0) {
					this.bubbleSprites[0].drawFrame(graphics, 0, ( SCREEN_WIDTH - this.bubbleSprites[0].width )/ 2, 3);
				}

				if (!hideBubbles && waterOffset >> 5 > -this.menuMaxScroll) {
					this.bubbleSprites[1].drawFrame(graphics, 0, ( SCREEN_WIDTH - this.bubbleSprites[0].width )/ 2, SCREEN_HEIGHT - 3 - this.bubbleSprites[0].height);
				}
			}

		}
		break;

		case 8:
		{
			// Frame 0 clears the whole screen once; later frames repaint only the bands drawn
			// below.
			if (frame == 0) {
				graphics.setColor(0x4da5f8);
				graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			}

			graphics.setColor(0x71abc5);
			graphics.fillRect(0, 0, SCREEN_WIDTH, 30);
			graphics.drawImage(skyImage, 0, 30, 20);

			int y=30 + skyImage.getHeight();
			graphics.setColor(0xddeeee);

			graphics.fillRect(0, y, SCREEN_WIDTH, waterTopY - y);

			logoSprite.drawFrame(graphics, 0, ( SCREEN_WIDTH - logoSprite.width )/ 2, 2);

			graphics.setColor(0x1685b5);
			graphics.fillRect(0, bottomBarY, SCREEN_WIDTH, SCREEN_HEIGHT - bottomBarY);
			graphics.fillRect(0, waterTopY, 6, waterImage.getHeight());
			graphics.fillRect(SCREEN_WIDTH - 6, waterTopY, 6, waterImage.getHeight());

			if (phase == 1) {
				int imgX=( SCREEN_WIDTH - waterImage.getWidth() )/ 2;
				// wobble the water one scanline at a time
				for (int i=0; i < waterImage.getHeight(); i++ ) {
					graphics.setClip(0, waterTopY + i, SCREEN_WIDTH, 1);

					graphics.drawImage(waterImage, imgX + waveOffsets[( frame + i )% waveOffsets.length], waterTopY, 20);
				}
				graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				for (int i=0; i < bannerYPos.length; i++ ) {
					// Notes landing higher than 5 pixels above swimBandY are drawn before the
					// diver and so appear behind him.
					if (swimBandY > bannerTopY[i] + 5) {
						drawBanknote(graphics, i);
					}
				}
			} else {
				graphics.fillRect(6, waterTopY, SCREEN_WIDTH - 12, waterImage.getHeight());
			}
			// The head's x follows the same wave table as the water row at swimBandY, so the diver
			// sways with the water.
			int headX=waveOffsets[( frame + swimBandY - waterTopY )% waveOffsets.length]+( SCREEN_WIDTH / 2 )- 43;
			int headY=headBobOffsets[frame % headBobOffsets.length]+ headBaseY - 3;
			// The head is drawn twice under two clips: the full width of its top 31 rows, then its
			// full 39-row height only right of headX + 31.
			graphics.setClip(0, headY, SCREEN_WIDTH, 17 + 14);

			diverHeadSprite.drawFrame(graphics, 0, headX, headY);

			graphics.setClip(headX + 17 + 14, headY, SCREEN_WIDTH, 39);

			diverHeadSprite.drawFrame(graphics, 0, headX, headY);
			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			diverArmsSprite.drawFrame(graphics, 0, headX, headY);

			if (phase == 1) {
				for (int i=0; i < bannerYPos.length; i++ ) {
					if (swimBandY <= bannerTopY[i] + 5)
						drawBanknote(graphics, i);
				}
			}

			if (phase == 0) {
				int textY=scrollOffset;
				for (int i=0; i < menuItems.length; i++ ) {
					Main.drawText(graphics, menuItems[i], menuItemX[i], textY);
					textY=textY + 20;
				}
				// The intro text rises one pixel a frame; once it is entirely above the top the
				// scene switches to the water and banknotes, where fire moves on to state 7.
				if (scrollOffset-- < -( menuItems.length * 20 ) ) {
					phase=1;
				}
			}
		}
		break;

		case 9:
		{
			graphics.setColor(0x3399);
			graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			if (phase == 9) {
				// Centres the wrapped message block vertically, allowing one font height for the
				// soft-key labels below it.
				int y=( SCREEN_HEIGHT - menuItems.length * 20 -
						Main.font.height )/ 2;

				for (int i=0; i < menuItems.length; i++ ) {
					Main.drawText(graphics, menuItems[i], menuItemX[i], y);
					y=y + 20;
				}

				if ((frame & 7) > 3) {
					Main.drawText(graphics, menuLabels[0], 2, SCREEN_HEIGHT - 14);
					int w2=Main.drawText(null, menuLabels[1], 0, 0);

					Main.drawText(graphics, menuLabels[1],
					SCREEN_WIDTH - w2 - 2, SCREEN_HEIGHT - 14);
				}
				break;
			}

			// From phase 10 each phase handles one level, 10 to 15. The first runs at once; later
			// ones wait until Main.levelProgress reads 100.
			if ((phase == 10) || (Main.levelProgress == 100)) {

				if ((phase - 1 == ( GameScreen.levelNumber ) ) &&
					Main.gameCompleted) {
					levelUnlocked=true;
				}

				if (phase == 16) {
					// After phase 15 the loader sends a completed level to the intro scene and
					// anything else to the game.
					nextState=( levelUnlocked ? 8 : 3 );
				} else {

					if (GameScreen.isBonusLevel(phase) ||
						Main.loadRecord(new StringBuffer().append("LEVEL").append(phase).toString()).length > 0) {
						Main.levelProgress=100;
					} else {
						cursorChar=cursorChar + 1;
						Main.prepareLevel(phase);
					}

					phase=phase + 1;

				}
			}



			int y=(SCREEN_HEIGHT - 20)/2 - 20;

			Main.drawText(graphics, new StringBuffer().append(( menuLabels[3] ) )
			.append(cursorChar).toString(), -1024, y);


			Main.drawText(graphics, menuLabels[2], -1024, y + 20);

			for (int i=0; i < 6; i++ ) {
				// Six tiles form a busy indicator: the highlighted frame 13 moves one tile every 4
				// frames and frames 14 fill the rest.
				logoSprite.drawFrame(graphics, 13 + ( ( ( (frame / 4 )% 6 )== i ) ? 0 : 1 ), ( SCREEN_WIDTH - 96 )/ 2 + i * 16, y + 20 + 20);
			}

		}
		break;
		}

		// A completed cheat paints one white frame over the screen as confirmation.
		if (repaintNeeded) {
			repaintNeeded=false;
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		}
	}

	public final void keyPressed(int keyCode, int gameAction) {

		// Game actions 1 and 6 set flags that the text pages read each frame for continuous
		// scrolling.
		switch (gameAction) {
		case 1:
			leftHeld=true;
			break;
		case 6:

			rightHeld=true;
			break;
		}

		if (screen == 7) {
			switch (gameAction) {
			case 2:
				// The first press moves the cursor and arms a 200 ms repeat; updateAndGetNextState
				// handles further steps while the key stays down.
				if (!upHeld) {
					upHeld=true;

					keyRepeatDelay=200;
					nextKeyRepeat=System.currentTimeMillis() + keyRepeatDelay;
					cursorChar=(cursorChar - 1 + 58) % 29;
				}
				break;

			case 5:
				if (!downHeld) {
					downHeld=true;

					keyRepeatDelay=200;
					nextKeyRepeat=System.currentTimeMillis() + keyRepeatDelay;
					cursorChar=(cursorChar + 1) % 29;

				}
				break;

			}
		}
	}

	/**
	 * Menu choices, cheats, text scrolling, name editing and screen exits all act on key release.
	 */
	public final void keyReleased(int keyCode, int gameAction) {
		switch (this.screen) {
		case 1:
			if (gameAction == 8) {
				Main.stopSound(musicPlayer);
				musicPlayer=null;
				nextState=2;
			}
			break;
		case 2:

			case 10:

			case 11:

			// key code sequences of the cheats
			int[][] cheatCodes=

			{
				{55, 51, 54, 54, 55, 54, 55, 51 },
				{50, 55, 50, 52, 52, 54, 51, 51, 51, 55},
				{51, 50, 55, 50, 51, 50, 57 },
				{51, 51, 55, 50, 50, 55, 56, 51, 55 }
			};

			// A key matching the next code in a sequence advances it; any other key resets that
			// sequence to 0 without counting as its first key. Completing one marks it for good
			// and flashes the screen, and the fourth also calls Main.applyCheat(15).
			for (int i=0; i < cheatMatched.length; i++ ) {
				if (!cheatMatched[i]) {
					if (cheatCodes[i][cheatProgress[i]] == keyCode) {

						cheatProgress[i]=cheatProgress[i] + 1;
						if (cheatProgress[i] == cheatCodes[i].length) {
							cheatMatched[i]=true;
							repaintNeeded=true;
							if (i == 3) {
								Main.applyCheat(15);
							}
						}
					} else {
						cheatProgress[i]=0;
					}
				}
			}

			switch (gameAction) {
			case 1:
				// Moves only while the menu is in or sliding in, skipping "-" divider entries and
				// clamping at both ends.
				if (phase == 6 || phase == 0) {
					do {
						selectedIndex=Math.max(selectedIndex - 1, 0);
					} while (menuLabels[selectedIndex].compareTo("-") == 0);
				}

				break;

			case 6:
				if (phase == 6 || phase == 0) {
					do {
						selectedIndex=Math.min(selectedIndex + 1, menuLabels.length - 1);

					} while (menuLabels[selectedIndex].compareTo("-") == 0);
				}
				break;

			case 8:
				// Fire on the main menu's entry 4 toggles sound in place; any other fire starts
				// the exit in phase 1.
				if (screen == 2 && selectedIndex == 4) {

					toggleSound();
				} else {
					phase=1;
					if (menuScrollPos == 0) {
						menuScrollPos=32;
					}
				}
				break;
			}
			break;
		case 4:
			case 5:
			case 6:

			switch (gameAction) {
			case 1:
				leftHeld=false;

				// Release also moves the target one 20-pixel step, so a short tap still scrolls.
				waterOffset=Math.min(waterOffset + ( 10 << 6 ), 0);
				break;
			case 6:
				rightHeld=false;

				waterOffset=Math.max(waterOffset - ( 10 << 6 ), -waterMaxOffset);
				break;
			case 8:
				if (pendingMessage != null) {
					pendingMessage=null;
				} else if (phase == 4 && titleMessage == null) {

					phase=3;
				}
				break;
			}
			break;

		case 7:
			switch (gameAction) {
			case 2:

				upHeld=false;

				break;

			case 5:
				downHeld=false;
				break;

			case 8:
				switch (cursorChar) {

				case 27:

				// Removes the last character; an empty name stays empty.
				nameText=nameText.substring(0, Math.max(nameText.length() - 1, 0));
				break;

				case 28:

				// A name needs at least 3 characters; it is saved as the next default and phase 1
				// starts the exit, after which the score is added.
				if (nameText.length() > 2) {
					Main.saveRecord("TPH", nameText.getBytes());

					phase=1;
				}
				break;

				default:
				// Appends the character at cursorChar, capped at 8 characters.
				if (nameText.length() < 8) {
					nameText=new StringBuffer().append(nameText)
					.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ.<>%-, () 0123456789:!".charAt(cursorChar)).toString();
				}
				break;
				}

				break;
			}
			break;
		case 8:
			if (gameAction == 8 && phase == 1) {
				nextState=7;
			}

			break;
		case 9:

			// Only the prompt phase 9 reacts: key code -6 starts loading, -7 jumps to the intro
			// scene.
			if (phase == 9) {
				if (keyCode == -6) {
					phase=10;
				}

				if (keyCode == -7) {
					nextState=8;
				}
			}
			break;
		}
	}

}
