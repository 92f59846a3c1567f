/*
 * Runs a game's non-play screens on a MIDP canvas: an animated title intro, vertical menus with a
 * letter-wheel name-entry variant, scrolling text pages, and a scene of banknotes falling into
 * rippling water. setScreen loads the sprites and state for a mode number. keyPressed and
 * keyReleased set held flags, the selection and the phase. Each paint call advances the current
 * screen's phase machine one step and draws it, so animation speed follows the paint rate. A
 * screen finishes by writing a mode number into nextScreen, which updateScreen hands back to its
 * caller. Much of the motion is kept in fixed point scaled by 32 (<< 5).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Handles the title, menu, text, name entry and intro screens of the game,
 *  along with the navigation between them.
 */
public final class GameScreen2 {
	/**
	 * On a 208-pixel screen these give seaTopY 128, horizonY 168, bandHeight 40, stripY 120,
	 * swimBandY 154, footerY 204 and lowerY 178.
	 */
	public static final int
		screenWidth = Main.screen.getWidth(), screenHeight = Main.screen.getHeight(),
		seaTopY = screenHeight - 80, horizonY = screenHeight - 40, bandHeight = horizonY - seaTopY,
		stripY = seaTopY - 8, swimBandY = stripY + 34, footerY = screenHeight - 4,
		lowerY = screenHeight - 30;
	/**
	 * Both tables have 22 entries. bobSteps sums to zero over a cycle (eleven +1, eleven -1), so
	 * the vertical bob it feeds swings without drifting. scrollSteps is all positive and drives the
	 * steady horizontal scroll, which a modulo keeps within one wave width.
	 */
	public static final int scrollSteps[] = {
		1, 1, 1, 1, 2, 1, 2, 2, 3, 4, 5, 4, 3, 2, 2, 1, 2, 1, 1, 1, 1, 1
	};
	public static final int bobSteps[] = {
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
	};
	/**
	 * Per-row horizontal offsets for the water ripple in mode 8. Indexes are always wrapped with %
	 * swayX.length, so the table length sets the ripple period.
	 */
	public final byte swayX[] = Main.readResource("/bytes.bin", 6);
	/**
	 * Vertical offsets for the swimmer's bob in mode 8, indexed by frameCount modulo the table
	 * length.
	 */
	public final byte swayY[] = Main.readResource("/bytes.bin", 7);
	/**
	 * The frames run forward and back over 0..4. drawItem sends values above 2 to the second
	 * banknote sheet, so 3 and 4 become frames 0 and 1 there.
	 */
	public final byte banknoteFrames[] = {
		0, 1, 2, 3, 4, 3, 2, 1
	}; // animation frames of the falling banknotes
	/**
	 * listY, listTargetY, maxScroll, menuY, menuScrollPos, slideOffset, octopusY, itemY and the
	 * bubble x positions are in 1/32 pixel units. listY is the exception in mode 8, where it
	 * counts plain pixels.
	 */
	public int
		mode, phase, scrollSpeed, listSpeed, listY, listTargetY, borderHeight,
		menuY, menuPixelY, listHeight, nextScreen, maxScroll, hillHeight,
		jumpVelocity, waveScrollA, waveBobA, slideOffset, colorTop, colorMid,
		colorBottom, frameCount, selectedIndex, listOffset, menuScrollPos, logoY,
		fearY, waveScrollB, waveBobB, lineX[], stripeOffset, selectedTop, selectedBottom,
		octopusX, octopusY, letterIndex, diverX, diverFrame, fishX[], fishY[],
		bubbleXs[], bubbleYOffsets[], bubbleSpeeds[], phaseIndex, menuOffsetY,
		menuPadding, comboProgress[], copyrightY, itemX[], itemLimit[], itemY[], itemSpeeds[],
		spareCounter;
	/**
	 * upHeld and downHeld are set on press and cleared on release only in the text modes 4 to 6.
	 * While set, paint keeps moving the scroll target each frame.
	 */
	public boolean
		upHeld, downHeld, visible, idleFlag, showScene, flashPending,
		prevLetterHeld, nextLetterHeld, bubbleActive[];
	public String textLines[], playerName, popupText, nameLabel;
	private String menuItems[];
	public long nextLetterTime, letterDelay;
	/**
	 * Static, and re-read from the "SOUND" record on every setScreen call. Any stored value other
	 * than "OFF" counts as on.
	 */
	public static boolean soundEnabled = false;
	public Object soundData;
	/**
	 * Shared by all instances and created at the first screen width seen. Every setScreen for mode
	 * 1 or 8 redraws the sky strip into skyImage.
	 */
	public static Image skyImage = null;
	public static Image waterImage = null;
	public Sprite arrowSprites[] = new Sprite[2];
	public Sprite octopusSprite, fishSprite, copyrightSprite, fearSprite;
	public Sprite titleSprite, logoSprite, centerSprite, diverArmsSprite;
	public Sprite diverLegSprites[], diverHeadSprites[], bubbleSprite;
	public Sprite waveSprites[], banknoteSprites[];
	/**
	 * Computed once in the constructor: the prompt text and the x that centres it.
	 */
	public static String promptText;
	public static int promptX;
	/**
	 * Static, so a completed sequence stays matched for later instances. The per-sequence progress
	 * in comboProgress starts at zero with each new instance.
	 */
	public static boolean cheatMatched[] = {
		false, false, false, false
	};

	/**
	 * Method used to center text lines, returns the x position of each line
	 */
	public static final int[] centerTextX(String[] lines) {
		// The value returned by Main.drawString is taken as the line's pixel width. Example: a
		// 60-pixel line on a 176-pixel screen gets x = 58. A line wider than the screen gets a
		// negative x.
		int[] x = new int[lines.length];
		for (int line = 0; line < lines.length; line++) {
			x[line] = (screenWidth - Main.drawString(null, lines[line], 0, 0)) / 2;
		}
		return x;
	}

	/**
	 * Constructor for the GameScreen2 class, that accepts an integer parameter that specifies
	 * which screen to go to.
	 * @param   newPhase    the screen to start on
	 */
	public GameScreen2(int newPhase) {
		// Defaults are set before setScreen runs, because several modes read or animate from these
		// values without resetting them.
		upHeld = downHeld = false;
		visible = true;
		showScene = true;
		menuScrollPos = scrollSpeed = 0;
		// -64 puts the title diver just off the left edge. paint reverses its direction whenever
		// it reaches -64 or screenWidth.
		diverX = -64;
		phase = slideOffset = listTargetY = 0;
		// The text page's closing fall starts at one pixel per frame (32) and accelerates from
		// there in paint.
		listSpeed = 32;
		nextLetterTime = 0;
		letterDelay = 0;
		prevLetterHeld = nextLetterHeld = false;
		letterIndex = 0;
		idleFlag = false;
		flashPending = false;
		// One progress counter per key sequence in keyReleased's combos table.
		comboProgress = new int[]{
			0, 0, 0, 0
		};
		spareCounter = 0;
		promptText = Main.readText(null, 7);
		promptX = (Main.screen.getWidth() - Main.drawString(null, promptText, 0, 0)) / 2;
		// setScreen goes last so the prompt text and the defaults above are already in place.
		setScreen(newPhase);
	}

	/**
	 * Method used to initialize variables and data for the screen
	 * that the user selects.
	 * @param newPhase   the screen to set up
	 */
	public final void setScreen(int newPhase) {
		String textFile = null;
		mode = newPhase;
		soundEnabled = new String(Main.readRecord("SOUND")).compareTo("OFF") != 0;
		byte counterRecord[];
		// The first byte of the "CNT" record, minus 65, becomes GameWorld.maxLevel; for example, a
		// stored byte of 68 gives 3. An empty record leaves maxLevel unchanged.
		if ((counterRecord = Main.readRecord("CNT")).length > 0) {
			GameWorld.maxLevel = counterRecord[0] - 65;
		}

		switch (mode) {
			case 1: {
				titleSprite = Sprite.getSheet("/overloaded.bin", 0);
				logoSprite = Sprite.getSheet("/logo.bin", 0);
				fearSprite = Sprite.getSheet("/fearfactor.bin", 0);
				octopusSprite = Sprite.getSheet("/octo.bin", 0);
				waveScrollB = waveBobB = 0;
				waveSprites = new Sprite[2];
				waveSprites[0] = Sprite.getSheet("/wave1.bin", 0);
				stripeOffset = hillHeight = 0;

				// The logo starts just below the screen. Intro phase 4 eases it up to y 34.
				logoY = screenHeight;
				waveScrollA = waveBobA = 0;
				waveSprites[1] = Sprite.getSheet("/wave2.bin", 0);
				centerSprite = Sprite.getSheet("/island.bin", 0);
				fishSprite = Sprite.getSheet("/fish.bin", 0);
				Sprite sprite = Sprite.getSheet("/sky.bin", 4);

				if (skyImage == null) {
					skyImage = Image.createImage(screenWidth, sprite.height);
				}

				Graphics graphics = skyImage.getGraphics();
				// The sky sheet's frame is stamped every 2 pixels to fill the full width of the
				// cached image.
				for (int x = 0; x < screenWidth; x += 2) {
					sprite.drawFrame(graphics, 0, x, 0);
				}
				diverFrame = 1;
				phaseIndex = 0;
				diverHeadSprites = new Sprite[2];
				diverLegSprites = new Sprite[2];
				diverHeadSprites[0] = Sprite.getSheet("/diverswimhead.bin", 512);
				diverHeadSprites[1] = Sprite.getSheet("/diverswimhead.bin", 513);
				diverLegSprites[0] = Sprite.getSheet("/diverswimlegs.bin", 512);
				diverLegSprites[1] = Sprite.getSheet("/diverswimlegs.bin", 513);
				copyrightSprite = Sprite.getSheet("/copyright.bin", 0);
				// The title graphic starts exactly one height above the top edge. Intro phase 3
				// slides it down to y 11.
				fearY = -fearSprite.height;
				soundData = Main.loadSound(7);
				// The sound is released in paint's intro phase 7, when the title hands over to the
				// menu.
				Main.playSound(soundData, 99);
				return;
			}
			// Mode 2 breaks out to the shared menu setup after the switch.
			case 2:
				break;
			// Cases 5 and 6 fall through to 4 with their text file set. Case 4 reaches it with
			// textFile null and shows the high scores instead.
			case 5:
				textFile = "/about.txt";
			case 6:
				if (textFile == null) {
					textFile = "/instructions.txt";
				}
			case 4:
				phase = 0;
				bubbleSprite = Sprite.getSheet("/menububbles.bin", 0);
				// The 24 bubbles start inactive at random offsets. updateBubbles switches each one
				// on only when it wraps past the left edge, so they drift in one at a time.
				for (int i = 0; i < 24; i++) {
					resetBubble(i, Main.randomInt(screenWidth) + 16, false);
				}

				arrowSprites[0] = Sprite.getSheet("/arrow.bin", 0);
				arrowSprites[1] = Sprite.getSheet("/arrow.bin", 2);
				if (textFile == null) { // loadHiscores
					Main.loadHiscores();
					textLines = Main.buildHiscoreLines();
				} else {
					textLines = Main.wrapText(Main.readText(textFile, -1), screenWidth);
				}
				lineX = centerTextX(textLines);

				// Lines are 20 pixels apart. Example on a 208-pixel screen with 30 lines: 600 - 4
				// - 208 + 30 = 418 pixels of scroll, so maxScroll is 418 << 5. Text shorter than
				// the screen gives a negative listHeight, which becomes a maxScroll of 0.
				listHeight = ((textLines.length * 20) - 4 - screenHeight) + 30;
				maxScroll = Math.max(listHeight, 0) << 5;
				// The list starts 30 pixels below the screen, and phase 2 eases it up to 0.
				listY = ((screenHeight + 30) << 5);
				return;
			case 7:
				Main.loadHiscores();
				// When Main.lastScore() is above the current score, name entry is skipped:
				// nextScreen is set to 4 at once and the menu fields are left unset.
				if (Main.lastScore() > GameWorld.score) {
					nextScreen = 4;
					return;
				}
				menuItems = null;
				// The previously saved name from the "TPH" record is the starting text for
				// editing.
				playerName = new String(Main.readRecord("TPH"));
				menuPadding = 0;
				nameLabel = Main.readText(null, 31);
			// Mode 7 falls through this case and the next. The mode checks keep a later case from
			// overwriting what an earlier one set.
			case 10:
				if (mode == 10) {
					menuItems = new String[2];
					menuItems[0] = Main.readText(null, 8);
					menuItems[1] = Main.readText(null, 5);
				}
			case 11:
				if (mode == 11) {
					// The list holds maxLevel - maxLevel / 3 level entries plus a final item.
					// Example: maxLevel 7 gives 7 - 2 = 5 levels plus the last entry, 6 rows in
					// all. paint maps row i to level i + i/2 + 1, giving 1, 2, 4, 5 and 7.
					int num = GameWorld.maxLevel;
					int amount = (GameWorld.maxLevel / 3);

					menuItems = new String[(num - amount) + 1];
					for (int i = 0; i < (num - amount); i++) {
						menuItems[i] = Main.readText(null, 14) + " " + (i + 1);
					}
					menuItems[num - amount] = Main.readText(null, 30);
				}
				break;
			case 8: {
				itemX = new int[32];
				itemLimit = new int[32];
				itemY = new int[32];
				itemSpeeds = new int[32];
				// Here listY is in plain pixels. The closing text starts at the bottom edge and
				// paint moves it up one pixel per frame.
				listY = screenHeight;
				Sprite sprite = Sprite.getSheet("/sky.bin", 4);
				logoSprite = Sprite.getSheet("/logo.bin", 0);

				if (skyImage == null) {
					skyImage = Image.createImage(screenWidth, sprite.height);
				}

				Graphics graphics = skyImage.getGraphics();
				for (int x = 0; x < screenWidth; x += 2) {
					sprite.drawFrame(graphics, 0, x, 0);
				}
				textLines = Main.wrapText(Main.readText(null, 19), screenWidth);
				lineX = centerTextX(textLines);
				diverArmsSprite = Sprite.getSheet("/diverarms.bin", 512);
				centerSprite = Sprite.getSheet("/diverswimhead.bin", 512);
				banknoteSprites = new Sprite[2];
				banknoteSprites[0] = Sprite.getSheet("/banknote.bin", 0);
				banknoteSprites[1] = Sprite.getSheet("/banknote.bin", 1);
				waveSprites = new Sprite[2];
				waveSprites[0] = Sprite.getSheet("/wave1.bin", 0);
				waveSprites[1] = Sprite.getSheet("/wave2.bin", 0);
				fishSprite = Sprite.getSheet("/island.bin", 0);

				if (waterImage == null) {
					// The image spans the sea band plus one banknote height, so a note stamped
					// near the bottom of the band still fits.
					waterImage = Image.createImage(screenWidth, bandHeight + banknoteSprites[0].height);
				}

				graphics = waterImage.getGraphics();
				// Refilling with water colour clears the notes stamped into this shared image by
				// any earlier run of the scene.
				graphics.setColor(22, 133, 181);
				graphics.fillRect(0, 0, screenWidth, waterImage.getHeight());

				for (int i = 0; i < itemY.length; i++) {
					// A random lift above the top edge staggers the first wave of notes so they do
					// not fall together.
					resetItem(i, Main.randomInt(screenHeight));
				}
				return;
			}
			default:
				return;
		}

		// menu screens (2, 7, 10 and 11)
		if (mode == 2) {
			// Text ids 0 to 5 fill the six main menu rows. Row 4 is the sound toggle, whose label
			// toggleSound rewrites.
			menuItems = new String[6];
			for (int i = 0; i <= 5; i++) {
				menuItems[i] = Main.readText(null, i);
			}
			// Two toggles leave soundEnabled as it was, but they set row 4's label to match and
			// rewrite the record as "ON" or "OFF".
			toggleSound();
			toggleSound();
		}
		phase = 5;
		copyrightY = screenHeight;
		if (menuItems != null) {
			// Rows are 24 pixels apart. Example: 6 items on a 208-pixel screen give 144 - 8 + 25 =
			// 161, so menuPadding = (208 - 161 + 25) / 2 = 36. Then menuPixelY = 208 - 36 + 10 =
			// 182.
			int height = (menuItems.length * 24) - 8 + 10 + 15;
			if (height < screenHeight) {
				menuPadding = (((screenHeight - height + 10 + 15)) / 2);
			} else {
				// A menu taller than the screen uses a fixed padding of 10 and relies on phase 6's
				// auto-scroll to keep the selection visible.
				menuPadding = 10;
			}
		}
		// The first row starts 10 pixels below the screen. Phase 0 shrinks menuY to 0, which lets
		// the rows settle at menuPadding.
		menuPixelY = screenHeight - menuPadding + 10;
		menuY = menuPixelY << 5;
		bubbleSprite = Sprite.getSheet("/menububbles.bin", 0);
		copyrightSprite = Sprite.getSheet("/copyright.bin", 0);
		// addBubbles
		for (int i = 0; i < 24; i++) {
			resetBubble(i, Main.randomInt(screenWidth) + 16, false);
		}
	}

	/**
	 * Used to reset the position of a falling banknote
	 * @param index the index of the item to reset
	 * @param startAbove how far above the top of the screen the banknote starts
	 */
	public final void resetItem(int index, int startAbove) {
		// x is kept 30 pixels in from each edge and offset by half a note width, so the random
		// value marks the note's centre.
		itemX[index] = (30 + Main.randomInt(screenWidth - 60)) - banknoteSprites[0].width / 2;
		// Each note gets its own landing depth inside the sea band. drawItem stamps it into
		// waterImage there.
		itemLimit[index] = seaTopY + Main.randomInt(bandHeight);
		// Positions are in 1/32 pixel units. startAbove lifts the start above the screen, so random
		// values spread out the first notes.
		itemY[index] = (0 - startAbove - banknoteSprites[0].height) << 5;
		// The 32 base value guarantees at least one pixel per frame, and the random part adds
		// variety.
		itemSpeeds[index] = 32 + Main.randomInt(96);
	}

	/**
	 * Used to reset the position of each bubble that appears
	 * on the menu and text screens
	 * @param index the index of the bubble to reset
	 * @param offset how far left of the right edge the bubble starts
	 * @param active whether or not the bubble is drawn
	 */
	public final void resetBubble(int index, int offset, boolean active) {
		// The arrays are created on first use and hold 24 bubbles, so index must be below 24.
		if (bubbleXs == null) {
			bubbleXs = new int[24];
			bubbleYOffsets = new int[24];
			bubbleSpeeds = new int[24];
			bubbleActive = new boolean[24];
		}
		// The 128 base is 4 pixels per frame. updateBubbles also subtracts scrollSpeed, which
		// grows while a screen closes.
		bubbleSpeeds[index] = 128 + Main.randomInt(192);
		// With offset 0 the bubble starts 16 pixels past the right edge. It is reset once it is 16
		// pixels beyond the left edge (-512).
		bubbleXs[index] = (512 + (screenWidth << 5)) - (offset << 5);
		// The bubble's row is taken from menuOffsetY at reset time. paint points menuOffsetY at
		// the selected menu row, or at a random text line.
		bubbleYOffsets[index] = (menuOffsetY + Main.randomInt(16)) - 4;
		bubbleActive[index] = active;
	}

	/**
	 * Used to determine what key is pressed and what to do
	 * when its pressed depending on what menu is currently open
	 * @param key the key code
	 * @param gameAction the game action of the key
	 */
	public final void keyPressed(int key, int gameAction) {
		// Presses only record held state and name-entry stepping. Menu moves and selections act on
		// release in keyReleased.
		switch (gameAction) {
			case Canvas.UP:
				upHeld = true;
				break;
			case Canvas.DOWN:
				downHeld = true;
				break;
		}
		if (mode == 7) {
			switch (gameAction) {
				case Canvas.LEFT:
					if (!prevLetterHeld) {
						prevLetterHeld = true;
						// The first auto-repeat comes 200 ms after the press. updateScreen then
						// shortens the delay by 10 ms per repeat.
						letterDelay = 200;
						nextLetterTime = System.currentTimeMillis() + letterDelay;
						// Adding 58 keeps the left operand non-negative before % 29, so index 0
						// wraps to (0 - 1 + 58) % 29 = 28.
						letterIndex = ((letterIndex - 1) + 58) % 29;
					}
					break;
				case Canvas.RIGHT:
					if (!nextLetterHeld) {
						nextLetterHeld = true;
						letterDelay = 200;
						nextLetterTime = System.currentTimeMillis() + letterDelay;
						letterIndex = (letterIndex + 1) % 29;
					}
					break;
			}
		}
	}

	/**
	 * Handles a released key depending on the current screen.
	 * On the menus it also checks whether the user entered one of the key sequences.
	 * @param key the key code
	 * @param gameAction the game action of the key
	 */
	public final void keyReleased(int key, int gameAction) {
		switch (mode) {
			case 6:
			case 4:
			case 5:
				switch (gameAction) {
					default:
						break;
					case Canvas.UP:
						upHeld = false;
						// 640 is 20 pixels, one text line. The target is clamped between
						// -maxScroll and 0.
						listTargetY = Math.min(listTargetY + 640, 0);
						break;
					case Canvas.DOWN:
						downHeld = false;
						listTargetY = Math.max(listTargetY - 640, -maxScroll);
						break;
					case Canvas.FIRE:
						// With a popup showing, FIRE only dismisses it and does not also close the
						// page.
						if (popupText != null) {
							popupText = null;
							break;
						}
						// FIRE closes the page only once it has settled in phase 4. Phase 3 then
						// drops the text and phase 8 returns to the menu.
						if (phase == 4 && nameLabel == null) {
							phase = 3;
						}
						break;
				}
				break;
			case 7:
				switch (gameAction) {
					case Canvas.LEFT:
						prevLetterHeld = false;
						break;
					case Canvas.RIGHT:
						nextLetterHeld = false;
						break;
					case Canvas.FIRE:
						// Entries 27 and 28 of the wheel act as delete and confirm. The name is
						// saved only when it has at least 3 characters.
						if (letterIndex == 27) {
							playerName = playerName.substring(0, Math.max(playerName.length() - 1, 0));
						} else if (letterIndex == 28) {
							if (playerName.length() > 2) {
								Main.writeRecord("TPH", playerName.getBytes());
								phase = 1;
							}
						} else if (playerName.length() < 8) {
							// Only indexes 0 to 26 reach this line, so just the first 27
							// characters of the string can be added. Names stop at 8 characters.
							playerName += "ABCDEFGHIJKLMNOPQRSTUVWXYZ.<>%-, () 0123456789:!".charAt(letterIndex);
						}
						break;
				}
				break;
			case 8:
				// FIRE moves on to name entry (7) only after the closing text has finished
				// scrolling (phase 1).
				if (gameAction == Canvas.FIRE && phase == 1) {
					nextScreen = 7;
				}
				break;
			case 9:
				if (phase == 9) {
					if (key == -6) {
						phase = 10;
					}
					if (key == -7) {
						nextScreen = 8;
					}
				}
				break;
			case 1:
				// FIRE is accepted once the intro has settled in phase 5. A small negative
				// slideOffset is needed because phase 6 grows it multiplicatively.
				if (gameAction == Canvas.FIRE && phase == 5) {
					phase = 6;
					slideOffset = -32;
				}
				break;
			case 2:
			case 10:
			case 11:
				// Each sequence is matched against raw key codes, not game actions. Any
				// mismatching key resets that sequence to 0, and that key is not tested again as
				// its first entry.
				int combos[][] = {
					{
						55, 51, 54, 54, 55, 54, 55, 51
					}, {
						50, 55, 50, 52, 52, 54, 51, 51, 51, 55
					}, {
						51, 50, 55, 50, 51, 50, 57
					}, {
						51, 51, 55, 50, 50, 55, 56, 51, 55
					}
				};
				for (int k = 0; k < cheatMatched.length; k++) {
					if (!cheatMatched[k]) {
						if (combos[k][comboProgress[k]] == key) {
							comboProgress[k]++;
							if (comboProgress[k] == combos[k].length) {
								cheatMatched[k] = true;
								flashPending = true;
								// Completing sequence 3 also calls Main.saveCounter(17). Any
								// completed sequence sets flashPending, which makes paint fill the
								// next frame with white.
								if (k == 3) {
									Main.saveCounter(17);
								}
							}
						} else {
							comboProgress[k] = 0;
						}
					}
				}

				switch (gameAction) {
					case Canvas.UP:
						if (phase == 6 || phase == 0) {
							// The do-while skips "-" rows so separators cannot be selected, and
							// Math.max and Math.min stop it at the ends of the list.
							do {
								selectedIndex = Math.max(selectedIndex - 1, 0);
							} while (menuItems[selectedIndex].compareTo("-") == 0);
							break;
						}
						break;
					case Canvas.DOWN:
						if (phase == 6 || phase == 0) {
							do {
								selectedIndex = Math.min(selectedIndex + 1, menuItems.length - 1);
							} while (menuItems[selectedIndex].compareTo("-") == 0);
						}
						break;
					case Canvas.FIRE:
						if (mode == 2) {
							if (selectedIndex == 4) {
								toggleSound();
								break;
							}
						}
						// Any other FIRE starts the slide-out. Phase 1 grows menuY by a quarter of
						// itself, so a menuY of 0 would never move, which is why it is bumped to
						// 32.
						phase = 1;
						if (menuY == 0) {
							menuY = 32;
						}
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Paint method that handles how the game and animations
	 * on each screen look
	 * Handles all the graphics for the screen depending on what screen
	 * the user is currently on and how the user is navigating
	 */
	public final void paint(Graphics g) {
		// The clip is reset to the full screen because earlier frames leave narrower clips on the
		// shared Graphics.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(0, 0, screenWidth, screenHeight);
		boolean bubblesShown = false;
		switch (mode) {
			default:
				break;

			case 1: {
				int stripeColor = 1;
				switch (phase) {
					case 0:
						// Intro phases in order: 0 shows the title for 30 frames; 1 fades the
						// frame colours; 2 to 4 ease the hill, title and logo into place; 5 waits
						// for FIRE; 6 slides away; 7 fades out.
						if (frameCount < 30) {
							g.setColor(0xffffff);
							g.fillRect(0, 0, screenWidth, screenHeight);
							titleSprite.drawFrame(g, 0, (screenWidth - titleSprite.width) / 2, (screenHeight - titleSprite.height) / 2);
						} else {
							frameCount = 0;
							phase = 1;
							colorTop = colorMid = colorBottom = 0xffffff;
						}
						break;

					case 1:
						if (frameCount < 16) {
							// Each channel falls linearly from 255 over 16 frames. For colorTop at
							// frameCount 8, red is 255 - 79 = 176. frameCount 15 is the last value
							// drawn before phase 2.
							colorTop = ((255 - ((159 * frameCount) / 16)) << 16) + ((255 - ((185 * frameCount) / 16)) << 8) + (255 - ((163 * frameCount) / 16));
							colorMid = ((255 - ((241 * frameCount) / 16)) << 16) + ((255 - ((220 * frameCount) / 16)) << 8) + (255 - ((191 * frameCount) / 16));
							colorBottom = ((255 - ((3 * frameCount) / 16)) << 16) + ((255 - ((1 * frameCount) / 16)) << 8) + (255 - ((251 * frameCount) / 16));
						} else {
							frameCount = 0;
							phase = 2;
							octopusX = 60;
							octopusY = 168 << 5;
							jumpVelocity = -192;
							fishX = new int[5];
							fishY = new int[5];
							for (int index = 0; index < fishX.length; index++) {
								fishX[index] = (screenWidth * index) / fishX.length;
								fishY[index] = Main.randomInt(48);
							}
						}
						break;

					case 2:
						if (hillHeight < 79) {
							// Adding 7 before dividing by 8 makes every step at least 1, so the
							// value lands exactly on 79. From 0 the steps are 10, 9 and so on.
							hillHeight += (79 - hillHeight + 7) / 8;
						} else {
							phase = 3;
						}
						break;

					case 3:
						if (fearY < 11) {
							fearY += (11 - fearY + 7) / 8;
						} else {
							phase = 4;
						}
						break;

					case 4:
						if (logoY > 34) {
							logoY -= (logoY - 34 + 7) / 8;
						} else {
							phase = 5;
						}
						break;

					case 6:
						// The offset grows by a quarter of itself each frame with truncating
						// division: -32, -40, -50, -62 and so on, until it passes -8192 (256
						// pixels).
						slideOffset += slideOffset / 4;
						if (slideOffset < -8192) {
							frameCount = 0;
							phase = 7;
						}
						break;

					case 7:
						if (frameCount < 16) {
							// The fade runs from (48, 192, 196) toward (0, 51, 153), which is the
							// 13209 background the menus clear with.
							g.setColor(48 - ((48 * frameCount) / 16), 192 - ((141 * frameCount) / 16), 196 - ((43 * frameCount) / 16));
							g.fillRect(0, 0, screenWidth, screenHeight);
						} else {
							nextScreen = 2;
							Main.releaseSound(soundData);
							soundData = null;
						}
						break;
				}
				// This translation lifts the whole intro scene during the phase 6 slide. It is
				// undone at the end of the case.
				g.translate(0, slideOffset >> 5);
				if (phase >= 1 && phase < 7) {
					int skyTop = screenHeight / 2 - hillHeight;
					g.setColor(113, 171, 197);
					g.fillRect(0, 0, screenWidth, skyTop);
					g.drawImage(skyImage, 0, skyTop, Graphics.TOP | Graphics.LEFT);
					// The step tables make the back wave scroll and bob. The modulo on the next
					// lines keeps the scroll within one tile width.
					waveScrollA += scrollSteps[frameCount % scrollSteps.length];
					waveBobA += bobSteps[frameCount % bobSteps.length];
					g.setColor(204, 234, 236);
					g.fillRect(0, skyTop + skyImage.getHeight(), screenWidth, 106 - skyTop - skyImage.getHeight() + 40);
					waveScrollA %= waveSprites[0].width;
					for (int waveX = 0 - waveSprites[0].width / 2; waveX < screenWidth + waveSprites[0].width; waveX += waveSprites[0].width) {
						waveSprites[1].drawFrame(g, 0, waveX - waveScrollA, 106 + waveBobA);
					}

					g.setColor(22, 133, 181);
					g.fillRect(0, 106 + waveBobA + waveSprites[0].height, screenWidth, 7);
					centerSprite.drawFrame(g, 0, 7, 84);
					centerSprite.drawFrame(g, 0, 116, 80);
					waveScrollB += scrollSteps[(frameCount + (scrollSteps.length / 2)) % scrollSteps.length];
					waveBobB += bobSteps[(frameCount + (bobSteps.length / 2)) % bobSteps.length];
					waveScrollB %= waveSprites[0].width;
					// The front wave starts 1.5 tiles left of the edge, so adding waveScrollB
					// (below one tile) still covers the left side.
					int frontWaveX = (0 - waveSprites[0].width) - (waveSprites[0].width / 2);
					logoSprite.drawFrame(g, 0, (screenWidth - logoSprite.width) / 2, logoY);
					if (phase >= 5) {
						octopusY += jumpVelocity;
						// Gravity adds 6 to the velocity each frame, so an upward start of -192
						// rises for 32 frames. That is 6 * (32 * 33 / 2) = 3168 units, about 99
						// pixels.
						jumpVelocity += 6;
						octopusSprite.drawFrame(g, jumpVelocity > 0 ? 3 : 4, octopusX, octopusY >> 5);
						octopusSprite.drawFrame(g, 5, octopusX, octopusY >> 5);
						// 5376 is 168 << 5, the starting height. Once falling past it, the octopus
						// respawns at a random x, slightly higher up.
						if (jumpVelocity > 0 && octopusY > 5376) {
							octopusX = Main.randomInt(screenWidth - octopusSprite.width);
							jumpVelocity = -192;
							octopusY = 5376 - (Main.randomInt(16) << 5);
						}
						int bob = GameWorld.WOBBLE[frameCount % GameWorld.WOBBLE.length];
						diverHeadSprites[diverFrame].drawFrame(g, frameCount % 5, diverX, 102 + waveBobB + bob);
						diverLegSprites[diverFrame].drawFrame(g, frameCount % 5, diverX, 102 + waveBobB + bob);
						// The diver reverses at either edge. diverFrame picks both the sprite
						// sheets facing that way and the direction of movement.
						if (diverX <= -64 || diverX >= screenWidth) {
							diverFrame ^= 1;
						}
						if (diverFrame == 0) {
							diverX += 2;
						} else {
							diverX -= 2;
						}
					}
					while (frontWaveX < screenWidth + 30) {
						waveSprites[0].drawFrame(g, 0, frontWaveX + waveScrollB, 128 + waveBobB);
						frontWaveX += waveSprites[0].width;
					}
					int stripeTop = (screenHeight / 2 - hillHeight) - 5;
					// Subtracting slideOffset >> 4 counters the translate twice over, so while
					// sliding the bottom stripe sinks as fast as the top one rises.
					int stripeBottom = (screenHeight / 2 + hillHeight) - (slideOffset >> 4);
					int waterTop = 128 + waveSprites[0].height;
					g.setColor(48, 192, 196);
					g.fillRect(0, waterTop + waveBobB, screenWidth, stripeBottom - waterTop - waveBobB);
					if (phase >= 2) {
						for (int index = 0; index < fishX.length; index++) {
							// Each fish moves one pixel left per frame. Past -10 it wraps to the
							// right edge at a new random depth.
							if (--fishX[index] < -10) {
								fishX[index] = screenWidth;
								fishY[index] = Main.randomInt(48);
							}
							fishSprite.drawFrame(g, index & 1, fishX[index], fishY[index] + waterTop);
						}
					}
					stripeColor = 0;
					// The 15-pixel blocks alternate colour, and stripeOffset cycles over 0..30
					// (two blocks), so the scroll loops without a visible jump.
					for (int stripeX = 0; stripeX < screenWidth + 30; stripeX += 15) {
						g.setColor(stripeColor != 0 ? colorMid : colorBottom);
						g.fillRect((stripeX + stripeOffset) - 30, stripeTop, 15, 5);
						g.fillRect(stripeX - stripeOffset, stripeBottom, 15, 5);
						stripeColor ^= 1;
					}
					stripeBottom += 5;
					g.setColor(colorTop);
					// colorTop fills above the top stripe and below the bottom one, framing the
					// scene. It fades from white during phase 1.
					g.fillRect(0, 0, screenWidth, stripeTop);
					g.fillRect(0, stripeBottom, screenWidth, screenHeight - stripeBottom);
					if (stripeOffset < 30) {
						stripeOffset++;
					} else {
						stripeOffset = 0;
					}
					fearSprite.drawFrame(g, 0, (screenWidth - fearSprite.width) / 2, fearY);
					// (frameCount & 7) > 3 is true for 4 of every 8 frames, which makes the prompt
					// blink.
					if (phase == 5 && (frameCount & 7) > 3) {
						Main.drawString(g, promptText, promptX, (stripeBottom - 14) - 5);
					}
					if (phase > 2 && phase < 6) {
						copyrightSprite.drawFrame(g, 0, (screenWidth - copyrightSprite.width) / 2, screenHeight - 11);
					}
				}
				// Undoing the translate keeps the closing white flash aligned with the screen.
				g.translate(0, -(slideOffset >> 5));
				break;
			}

			case 2:
			case 7:
			case 11:
			case 10: {
				g.setColor(13209);
				g.fillRect(0, 0, screenWidth, screenHeight);
				menuPixelY = menuY >> 5;
				switch (phase) {
					case 0:
						// menuY shrinks by a quarter each frame, so the rows ease upward and input
						// starts (phase 6) once they reach pixel 0.
						if (menuPixelY > 0) {
							menuY -= menuY / 4;
						} else {
							phase = 6;
						}
						break;

					case 1:
						if (menuPixelY < ((screenHeight - menuPadding) - listOffset + 10)) {
							menuY += menuY / 4;
						} else {
							phase = 7;
						}
						break;

					case 5:
						if (copyrightY > screenHeight - 11) {
							copyrightY--;
						} else {
							phase = 0;
						}
						break;

					case 6:
						if (menuItems != null) {
							// Using the bounds recorded on the previous paint, the list shifts by
							// a fifth of the overshoot each frame. This keeps the selected row
							// between y 10 and screenHeight - 15.
							if (selectedTop < 10) {
								menuScrollPos += ((10 - selectedTop) << 5) / 5;
							}
							if (selectedBottom > screenHeight - 15) {
								menuScrollPos -= ((selectedBottom - (screenHeight - 15)) << 5) / 5;
							}
							listOffset = menuScrollPos >> 5;
						}
						break;

					case 7:
						// Extra speed sweeps the bubbles off to the left, and no new ones start
						// during phase 7.
						scrollSpeed += 22;
						if (copyrightY <= screenHeight) {
							copyrightY++;
						}
						break;
				}

				menuPixelY = menuY >> 5;
				if (menuItems == null) {
					// On name entry the bubble band follows the name row, which slides twice as
					// fast as menuY.
					menuOffsetY = (((menuY * 2) >> 5) + (screenHeight * 40) / 100);
				} else {
					menuOffsetY = menuPixelY + listOffset + selectedIndex * 24;
				}

				bubblesShown = updateBubbles(g);

				if (!bubblesShown && phase == 7 && copyrightY > screenHeight) {
					if (mode == 7) {
						Main.addScore(playerName, GameWorld.score);
						Main.saveHiscores();
						nextScreen = 4;
					}
					if (mode == 2) {
						switch (selectedIndex) {
							case 0:
								if (GameWorld.maxLevel > 1) {
									nextScreen = 11;
								} else {
									GameWorld.score = 0;
									nextScreen = 3;
								}
								break;

							case 1:
								nextScreen = 4; // high scores
								break;

							case 2:
								nextScreen = 6; // instructions
								break;

							case 3:
								nextScreen = 5; // about
								break;

							case 5:
								Main.quit();
								break;

							case 4:
							default:
								break;
						}

					}

					if (mode == 10) {
						if (selectedIndex == 0) {
							nextScreen = 12;
						} else {
							nextScreen = 13;
						}
					}

					if (mode == 11) {
						if (selectedIndex == menuItems.length - 1) {
							nextScreen = 2;
						} else {
							// map the menu entry to its level number
							GameWorld.level = selectedIndex + (selectedIndex / 2) + 1;
							GameWorld.score = 0;
							nextScreen = 3;
						}
					}
				}

				if (mode == 7) {
					// the name is padded to 8 characters, with a blinking cursor
					int letter = letterIndex;
					Image letterToDraw[] = Main.font.frames;
					final int characterSpace = Main.spaceWidth;
					// Starting with the current letter centred, the loop below steps back until it
					// is off the left edge, then draws forward across the screen.
					int letterX = (screenWidth - letterToDraw[letter].getWidth()) / 2;

					String s = playerName;
					if (s.length() < 8) {
						if ((frameCount & 7) > 3) {
							s += " ";
						}
					}

					while (s.length() < 8) {
						s += ".";
					}

					Main.drawString(g, nameLabel, -1024, (menuY >> 5) + (screenHeight * 20) / 100);
					// spaceWidth is narrowed for the name line only. It is restored right away
					// because Main.drawString is shared with every other screen.
					Main.spaceWidth = 3;
					Main.drawString(g, s, -1024, menuOffsetY);
					Main.spaceWidth = characterSpace;

					while (letterX > 0) {
						letter = (letter - 1 + 58) % 29;
						letterX -= letterToDraw[letter].getWidth() + 8;
					}
					while (letterX < screenWidth) {
						// The current letter blinks with the same 4-on, 4-off cycle as the cursor.
						if (letter != letterIndex || (frameCount & 7) > 3) {
							int raise = 0;
							if (letter == 28) {
								raise = 3;
							}
							g.drawImage(letterToDraw[letter], letterX, ((menuY * 3) >> 5) + ((screenHeight * 80) / 100) - raise, Graphics.TOP | Graphics.LEFT);
						}
						// A red cross marks delete when the name is empty and confirm while it is
						// shorter than 3 characters, matching the save rule in keyReleased.
						if ((letter == 27 && playerName.length() == 0) || ((letter == 28 && playerName.length() < 3))) {
							int left = letterX;
							int right = letterX + letterToDraw[28].getWidth();
							int top = ((menuY * 3) >> 5) + ((screenHeight * 80) / 100) - 3;
							int bottom = top + letterToDraw[28].getHeight();
							g.setColor(0xff0000);
							g.drawLine(left, top, right, bottom);
							g.drawLine(left + 1, top, right + 1, bottom);
							g.drawLine(right, top, left, bottom);
							g.drawLine(right + 1, top, left + 1, bottom);
						}
						letterX += letterToDraw[letter].getWidth() + 8;
						letter = (letter + 1) % 29;
					}
				} else {
					// Each row adds 24 pixels (768) plus menuY. While menuY is non-zero the rows
					// spread apart as they slide, and at rest the spacing is exactly 24.
					int rowPos = menuY + (menuPadding << 5) + menuScrollPos;
					for (int index = 0; index < menuItems.length; index++) {
						int rowY;
						// A selected row below the screen is not drawn, but its bounds are still
						// recorded so phase 6 can scroll it into view.
						if ((rowY = (rowPos >> 5)) < screenHeight) {
							String item = menuItems[index];
							int itemWidth = Main.drawString(null, item, 0, 0);
							if (selectedIndex == index) {
								int charX = (screenWidth - itemWidth) / 2;
								selectedTop = rowY;
								selectedBottom = rowY + 16;
								for (int n = 0; n < item.length(); n++) {
									// The returned width advances charX. Each character is offset
									// by the WAVE table and shifted by its index, which makes a
									// ripple run along the selected item.
									charX += Main.drawString(g, "" + item.charAt(n), charX, rowY + GameWorld.WAVE[(frameCount + n) % GameWorld.WAVE.length]);
								}

							} else {
								if (rowY + menuY > 0) {
									Main.drawString(g, item, (screenWidth - itemWidth) / 2, rowY);
								}
							}
						} else if (selectedIndex == index) {
							selectedTop = rowY;
							selectedBottom = rowY + 16;
						}
						rowPos += 768 + menuY;
					}
				}
				copyrightSprite.drawFrame(g, 0, (screenWidth - copyrightSprite.width) / 2, copyrightY);
				break;
			}

			case 4:
			case 6:
			case 5: {
				int margin = 15;
				// Text page phases: 0 grows the borders to 15; 2 eases the text up; 4 takes input;
				// 3 drops the text with acceleration; 8 shrinks the borders and then returns to
				// the menu.
				if (showScene) {
					g.setColor(21947);
					g.fillRect(0, 0, screenWidth, borderHeight);
					g.fillRect(0, screenHeight - borderHeight, screenWidth, borderHeight);
					g.setColor(13209);
					g.fillRect(0, borderHeight, screenWidth, screenHeight - borderHeight * 2);
					switch (phase) {
						case 0:
							borderHeight++;
							if (borderHeight == 15) {
								phase = 2;
							}
							break;

						case 2:
							if (listY >> 5 > 0) {
								// Shrinking by a fifth of itself eases the text in. It stops once
								// listY is below 32, that is, pixel 0.
								listY -= listY / 5;
							} else {
								phase = 4;
							}
							break;

						case 3:
							scrollSpeed += 22;
							if (listY < lowerY << 5) {
								listY += listSpeed;
								// The fall speed grows by 2 pixels per frame on every frame.
								listSpeed += 64;
							} else {
								phase = 8;
							}
							break;

						case 4:
							if (listY < listTargetY) {
								// Adding 3 rounds the quarter step up, so listY reaches the target
								// exactly. A 640 gap closes by 160 on the first frame.
								listY += (listTargetY - listY + 3) / 4;
							}
							if (listY > listTargetY) {
								listY -= (listY - listTargetY + 3) / 4;
							}
							break;

						case 8:
							borderHeight--;
							if (borderHeight == 0) {
								nextScreen = 2;
							}
							break;
					}
					// A random row inside the text area is chosen each frame for bubbles that
					// reset now.
					menuOffsetY = (15 + 4) + Main.randomInt(lowerY - 16);
					updateBubbles(g);
					g.setClip(0, 15, screenWidth, lowerY);
					g.clipRect(0, 15, screenWidth, lowerY);
					int top = margin;
					int lineY = listY >> 5;
					g.translate(0, top);
					// The loop stops at the first line below the visible area. Lines above it are
					// skipped by the lineY + 16 > 0 test.
					for (int line = 0; lineY < (screenHeight - top - top) && line < textLines.length; line++) {
						if (textLines[line].length() > 0) {
							char first = textLines[line].charAt(0);
							// A leading '-' draws a rule instead of the text. '<' and '>' draw a
							// 20- or 16-pixel box behind the line, which is still printed in full.
							boolean isRule = first == '-';
							boolean isTallBox = first == '<';
							boolean isShortBox = first == '>';
							if (lineY + 16 > 0) {
								if (isRule) {
									g.setColor(5921370);
									g.fillRect(10, lineY + 0, screenWidth - 20, 3);
									g.setColor(0xffffff);
									g.fillRect(11, lineY + 1, (screenWidth - 20) - 2, 1);
								} else {
									if (isTallBox) {
										g.setColor(3969756);
										g.fillRect(20, lineY - 2, screenWidth - 40, 20);
									}
									if (isShortBox) {
										g.setColor(3969756);
										g.fillRect(20, lineY - 2, screenWidth - 40, 16);
									}
									Main.drawString(g, textLines[line], lineX[line], lineY);
								}
							}
						}
						lineY += 20;
					}
					g.translate(0, -top);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.clipRect(0, 0, screenWidth, screenHeight);
					// Holding a key moves the target 20 pixels every frame, on top of the single
					// step applied on release.
					if (phase == 4) {
						if (upHeld) {
							listTargetY = Math.min(listTargetY + 640, 0);
						}
						if (downHeld) {
							listTargetY = Math.max(listTargetY - 640, -maxScroll);
						}
						boolean blinkOff = (frameCount & 7) > 3;
						// This break leaves the whole mode switch, so the arrows blink with the
						// same 4-on, 4-off cycle.
						if (blinkOff) {
							break;
						}
						if (listTargetY >> 5 < 0) {
							arrowSprites[0].drawFrame(g, 0, (screenWidth - arrowSprites[0].width) / 2, 3);
						}
						// The up arrow shows while the page is scrolled down. The down arrow shows
						// until the target reaches the bottom.
						if (listTargetY >> 5 > -listHeight) {
							arrowSprites[1].drawFrame(g, 0, (screenWidth - arrowSprites[0].width) / 2, (screenHeight - 3) - arrowSprites[0].height);
						}
					}
				}
				break;
			}
			case 8: {
				// The full-screen fill happens only on frame 0. Later frames repaint every band
				// over it.
				if (frameCount == 0) {
					g.setColor(77, 165, 248);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}
				int seaTop = seaTopY;
				int horizon = horizonY;
				int stripTop = stripY;
				g.setColor(113, 171, 197);
				g.fillRect(0, 0, screenWidth, 50);
				g.drawImage(skyImage, 0, 50, Graphics.TOP | Graphics.LEFT);
				int skyBottom = 50 + skyImage.getHeight();
				g.setColor(204, 234, 236);
				g.fillRect(0, skyBottom, screenWidth, seaTop - skyBottom);
				logoSprite.drawFrame(g, 0, (screenWidth - logoSprite.width) / 2, 2);
				fishSprite.drawFrame(g, 0, 19, 72);
				fishSprite.drawFrame(g, 0, 111, 64);
				int waveTop = 90;
				waveScrollA += scrollSteps[frameCount % scrollSteps.length];
				waveBobA += bobSteps[frameCount % bobSteps.length];
				waveScrollA %= waveSprites[0].width;
				int waveX = 0 - waveSprites[0].width / 2;
				while (waveX < screenWidth + waveSprites[0].width) {
					waveSprites[1].drawFrame(g, 0, waveX - waveScrollA, waveTop + waveBobA);
					waveX += waveSprites[0].width;
				}

				int waterTop = (waveTop + waveBobA) + waveSprites[0].height;

				g.setColor(22, 133, 181);
				// While the text scrolls (phase 0) the plain water fill reaches past the horizon.
				// Afterwards it stops at seaTop, where the rippling waterImage takes over.
				g.fillRect(0, (waveTop + waveBobA) + waveSprites[0].height, screenWidth, (phase == 0 ? horizon + waveSprites[0].height : seaTop) - waterTop);
				// Six-pixel strips at each side cover the gaps left when a sway offset shifts the
				// water rows sideways.
				g.fillRect(0, seaTop, 6, waterImage.getHeight());
				g.fillRect(screenWidth - 6, seaTop, 6, waterImage.getHeight());
				if (phase == 1) {
					int waterX = (screenWidth - waterImage.getWidth()) / 2;
					// The water image is drawn once per pixel row through a 1-pixel-high clip,
					// with each row shifted by its swayX entry, which produces the ripple.
					for (int row = 0; row < waterImage.getHeight(); row++) {
						g.setClip(0, seaTop + row, screenWidth, 1);
						g.clipRect(0, seaTop + row, screenWidth, 1);
						g.drawImage(waterImage, waterX + swayX[(frameCount + row) % swayX.length], seaTop, Graphics.TOP | Graphics.LEFT);
					}
					g.setClip(0, 0, screenWidth, screenHeight);
					g.clipRect(0, 0, screenWidth, screenHeight);

					for (int item = 0; item < itemY.length; item++) {
						// Notes landing above swimBandY - 5 are drawn before the swimmer so they
						// appear behind it. The rest are drawn after it, in front.
						if (swimBandY > itemLimit[item] + 5) {
							drawItem(g, item);
						}
					}

				}
				// The swimmer takes the sway of the water row at swimBandY, so it moves with the
				// ripple.
				int swimmerX = swayX[(frameCount + swimBandY - seaTop) % swayX.length] + screenWidth / 2 - 43;
				int swimmerY = swayY[frameCount % swayY.length] + stripTop - 3;
				// The head sprite is drawn through two clips: its first 31 rows across the full
				// width, and 39 rows only to the right of swimmerX + 31. The part left of that
				// line and below row 31 stays hidden.
				g.setClip(0, swimmerY, screenWidth, 31);
				g.clipRect(0, swimmerY, screenWidth, 31);
				centerSprite.drawFrame(g, 0, swimmerX, swimmerY);
				g.setClip(swimmerX + 31, swimmerY, screenWidth, 39);
				g.clipRect(swimmerX + 31, swimmerY, screenWidth, 39);
				centerSprite.drawFrame(g, 0, swimmerX, swimmerY);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.clipRect(0, 0, screenWidth, screenHeight);
				diverArmsSprite.drawFrame(g, 0, swimmerX, swimmerY);
				if (phase == 1) {
					for (int item = 0; item < itemY.length; item++) {
						if (swimBandY <= itemLimit[item] + 5) {
							drawItem(g, item);
						}
					}

				}
				int frontWaveTop = 168;
				waveScrollB += scrollSteps[(frameCount + (scrollSteps.length / 2)) % scrollSteps.length];
				waveBobB += bobSteps[(frameCount + (bobSteps.length / 2)) % bobSteps.length];
				waveScrollB %= waveSprites[0].width;
				int frontWaveX = (0 - waveSprites[0].width) - (waveSprites[0].width / 2);
				while (frontWaveX < screenWidth + 30) {
					waveSprites[0].drawFrame(g, 0, frontWaveX + waveScrollB, frontWaveTop + waveBobB);
					frontWaveX += waveSprites[0].width;
				}
				int shallowTop = (frontWaveTop + waveBobB) + waveSprites[0].height;
				g.setColor(48, 192, 196);
				g.fillRect(0, shallowTop, screenWidth, screenHeight - shallowTop);
				if (phase == 0) {
					int textY = listY;
					int lineHeight = 20;
					for (int line = 0; line < textLines.length; line++) {
						Main.drawString(g, textLines[line], lineX[line], textY);
						textY += lineHeight;
					}

					// The text rises one pixel per frame. listY is decremented after the
					// comparison, and once every line has passed the top the notes start falling
					// (phase 1).
					if (listY-- < -(textLines.length * lineHeight)) {
						phase = 1;
					}
				} else {
					if ((frameCount & 7) > 3) {
						Main.drawString(g, promptText, promptX, screenHeight - 14);
					}
				}
				break;
			}
		}

		if (flashPending) {
			flashPending = false;
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Used to render a falling banknote; once it reaches its limit
	 * it is painted into the water image and reset
	 * @param g the Graphics object to draw with
	 * @param item the index of the item to draw
	 */
	public final void drawItem(Graphics g, int item) {
		// Adding the item index staggers the frame cycle, so the notes do not flip in unison.
		int frame = banknoteFrames[(frameCount + item) % banknoteFrames.length];
		int sheet = 0;
		if (frame > 2) {
			sheet = 1;
			frame -= 3;
		}
		// Past its landing depth a note is stamped flat (frame 3) into waterImage, with y
		// converted to the image's own origin at seaTopY. It is then respawned just above the
		// screen.
		if (itemY[item] > itemLimit[item] << 5) {
			Graphics g2 = waterImage.getGraphics();
			banknoteSprites[item & 1].drawFrame(g2, 3, itemX[item], (itemY[item] >> 5) - seaTopY);
			banknoteSprites[sheet].drawFrame(g, frame, itemX[item], itemY[item] >> 5);
			resetItem(item, 0);
		} else {
			itemY[item] += itemSpeeds[item];
			banknoteSprites[sheet].drawFrame(g, frame, itemX[item], itemY[item] >> 5);
		}
	}

	/**
	 * Method used to move and render the bubble animation
	 * that shows up on certain screens
	 * @param g the graphics object to draw to
	 * @return  true if any bubble was drawn, false otherwise
	 */
	public final boolean updateBubbles(Graphics g) {
		boolean shown = false;
		for (int i = 0; i < bubbleXs.length; i++) {
			// -512 is 16 pixels beyond the left edge. Reset bubbles stay inactive while a screen
			// is closing (phases 7, 3 and 8), so the return value drops to false once the last
			// visible bubble has gone.
			if (bubbleXs[i] <= -512) {
				resetBubble(i, 0, phase != 7 && phase != 3 && phase != 8);
			} else {
				bubbleXs[i] -= bubbleSpeeds[i];
				bubbleXs[i] -= scrollSpeed;
			}
			if (bubbleActive[i]) {
				shown = true;
				// The y value adds menuPadding to the offset picked at reset time.
				bubbleSprite.drawFrame(g, i & 1, bubbleXs[i] >> 5, menuPadding + bubbleYOffsets[i]);
			}
		}
		return shown;
	}

	/**
	 * Used to toggle sound effects on or off
	 */
	public final void toggleSound() {
		soundEnabled = !soundEnabled;
		Main.writeRecord("SOUND", ((soundEnabled ? "ON" : "OFF").getBytes()));
		// menuItems[4] must exist, so this is only valid with the main menu's six items loaded.
		menuItems[4] = Main.readText(null, soundEnabled ? 4 : 6);
	}

	/**
	 * Repeats the held letter selection on the name entry screen
	 * and returns the screen to change to, or 0 to stay
	 */
	public final int updateScreen() {
		// While a direction is held, the wheel steps once per delay. The delay drops by 10 ms per
		// step (200, 190, …), reaching 0 after 20 repeats, and then steps on every call.
		if (mode == 7 && nextLetterTime < System.currentTimeMillis()) {
			if (prevLetterHeld) {
				letterIndex = ((letterIndex - 1) + 58) % 29;
			}
			if (nextLetterHeld) {
				letterIndex = (letterIndex + 1) % 29;
			}
			letterDelay = Math.max(letterDelay - 10, 0);
			nextLetterTime = System.currentTimeMillis() + letterDelay;
		}

		// 0 means stay on this screen. Any other value is the mode number to switch to, and
		// nothing in this class clears it once set.
		return nextScreen;
	}
}
