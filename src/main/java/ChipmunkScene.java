/*
 * Runs a menu-driven handset app that draws with sprites. advanceLoading is called repeatedly
 * until it returns true, and each call loads one stage of strings, fonts, sprite packs and sounds.
 * After that, update runs once per frame: tick advances the timers, and then update calls the
 * handler chosen by screen. Each handler is a small state machine on subState, where state 0 sets
 * up the screen on entry, and a handler returns to the menu by setting screen to 1 and subState to
 * 0. The handlers share the sprites slots fixed during loading, the scratch arrays xPositions,
 * yPositions and itemTypes, and the selectedIndex and subTimer fields.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class ChipmunkScene implements MessageListener {
	/**
	 * Loading stage for advanceLoading, counting from 0 to 9. It is static, so its value is kept
	 * across instances.
	 */
	public static int stage;
	public ResourceDecoder loader;
	public GameBoard board;
	public GameCanvas2 canvas;
	public MainClass midlet;
	/**
	 * Milliseconds since the previous tick, clamped by tick to the range 0 to 100.
	 */
	public int frameDelta = 0;
	public long lastFrameTime;
	public int accumulatedTime;
	public byte frameTick;
	/**
	 * Cyclic counters stepped in tick. phaseA repeats every 2 frames, phaseB every 3, phaseC every
	 * 4, phaseD every 5, phaseE every 6 and phaseF every 10.
	 */
	public static byte phaseA;
	public byte phaseB;
	public byte phaseC;
	public byte phaseD;
	public byte phaseE;
	public byte phaseF;
	public SpriteImage[] tiles;
	/**
	 * Handler picked by update: 0 intro, 1 menu, 2 grid, 3 downloads, 4 number entry, 5 sprite 71
	 * screen.
	 */
	public int screen = 0;
	public int subState = 0;
	public int subTimer = 0;
	public int stepCounter = 0;
	public boolean replaying;
	public boolean replayReset;
	/**
	 * Sized 16, which covers both the 6 menu entries and the 9 grid cells that reuse these arrays.
	 */
	public int[] xPositions;
	public int[] yPositions;
	public int[] itemTypes;
	public SpriteImage[] sprites;
	public int itemCount;
	public int selectedIndex;
	public int savedSelection;
	public int scrollX;
	public int downloadIndex;
	public int downloadCount = 7;
	public int countdown;
	public boolean tickPulse;
	public int shakeDivisor = 2;
	public static byte[] palette;
	public static ResourceDecoder sharedLoader;
	public static boolean redrawPending;
	public boolean hasMessaging;
	public boolean hasSmsSupport;
	public int[] digits;
	public int elapsedFrames;
	public int digitCount;
	public boolean hardMode;
	public boolean exitRequested;
	public int centerX;
	public int centerY;
	/**
	 * Recorded grid presses, stored as (step, cell) pairs. A step of 0 marks the end, because
	 * every step that gets recorded is at least 2.
	 */
	public int[] replayBuffer;
	public int replayIndex;
	/**
	 * Recording stops once replayIndex reaches 252. The last pair then fills slots 250 and 251, so
	 * slot 252 stays 0 as the end marker, and playback never reads past the array.
	 */
	public int replayCapacity = 256;

	/**
	 * Sets up the canvas only. sprites and board are filled in later by advanceLoading.
	 */
	public ChipmunkScene() {
		canvas = new GameCanvas2();
		canvas.initScreenBounds();
		canvas.allocateCharBuffers();
		canvas.skipFirstSlot = false;
		canvas.layoutStyle = 1;
	}

	/**
	 * Does one stage per call and returns false while stages remain. Stage 9 builds the board and
	 * returns true without advancing stage, so a further call would build another board.
	 */
	public final boolean advanceLoading() {
		switch (stage) {
		case 0:
			sharedLoader = null;
			// The old decoder is dropped before collecting, so its memory can be reused before the
			// new one loads.
			System.gc();
			sharedLoader = new ResourceDecoder(canvas);
			sharedLoader.load("/string.pac");
			sharedLoader.readTable();
			loader = new ResourceDecoder(canvas);
			loader.load("/common.pac");
			canvas.loadFontGlyphs(null, loader, 0);
			loader = null;
			canvas.font = new SpriteImage("/fuentes.img");
			break;
		case 1:
			centerScreen();
			break;
		case 2:
			// Slot layout: 1 to 17, 70 and 71 from /a; 20 to 39 from imgP2; 40 to 57 from imgP3;
			// 60 to 62 from imgP4; 0 is the background. Slots 18, 19, 58, 59, 63 to 69, 72 and 73
			// stay null.
			sprites = new SpriteImage[74];
			xPositions = new int[16];
			yPositions = new int[16];
			itemTypes = new int[16];
			digits = new int[15];
			replayBuffer = new int[replayCapacity];
			loader = new ResourceDecoder(canvas);
			// The same decoder is kept into stage 3, which keeps reading images from this pack, so
			// the stages must run in order.
			loader.loadResource("/a", true);
			for (int i = 1; i < 10; i++) {
				sprites[i] = loader.readImage();
			}
			break;
		case 3:
			for (int i = 10; i < 18; i++) {
				sprites[i] = loader.readImage();
			}
			sprites[70] = loader.readImage();
			sprites[71] = loader.readImage();
			loader = null;
			System.gc();
			break;
		case 4:
			loader = new ResourceDecoder(canvas);
			loader.loadResource("/imgP2", false);
			for (int i = 20; i < 40; i++) {
				sprites[i] = loader.readImage();
			}
			loader = null;
			System.gc();
			break;
		case 5:
			loader = new ResourceDecoder(canvas);
			loader.loadResource("/imgP3", false);
			for (int i = 40; i < 58; i++) {
				sprites[i] = loader.readImage();
			}
			loader = null;
			System.gc();
			// Replaces the images read into slots 45 to 47 from the pack with separate icon files.
			sprites[45] = new SpriteImage("/p3_icon1.img");
			sprites[46] = new SpriteImage("/p3_icon2.img");
			sprites[47] = new SpriteImage("/p3_icon3.img");
			break;
		case 6:
			loader = new ResourceDecoder(canvas);
			loader.loadResource("/imgP4", false);
			for (int i = 60; i < 63; i++) {
				sprites[i] = loader.readImage();
			}
			loader = null;
			System.gc();
			break;
		case 7:
			sprites[0] = new SpriteImage("/p1_fondo.img");
			hasMessaging = canvas.isClassAvailable("javax.wireless.messaging.MessageConnection");
			hasSmsSupport = canvas.isClassAvailable("javax.wireless.messaging.MessageConnection");
			// Without the tile cache, tiles stays null until tick allocates it on the first frame.
			if (canvas.useTileCache) {
				allocateTiles();
			}
			break;
		case 8:
			canvas.loadSounds("/sound.pac");
			break;
		case 9:
			// Built last because it receives this scene after every sprite slot is filled.
			board = new GameBoard(this);
			board.ready = false;
			return true;
		default:
			break;
		}
		stage++;
		return false;
	}

	public final void centerScreen() {
		centerX = canvas.screenWidth / 2;
		centerY = canvas.screenHeight / 2;
	}

	public final void allocateTiles() {
		tiles = new SpriteImage[8];
	}

	/**
	 * The next tick sees tiles as null, calls board.releaseSprites and allocates tiles again.
	 */
	public final void releaseTiles() {
		tiles = null;
		System.gc();
	}

	public final void drawHud() {
		sprites[13].draw(0, 0, 0);
		sprites[14].draw(canvas.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Draws three sprites along the bottom edge: 16 at the left, 15 just to its right (x is the
	 * width of 16), and 17 right-aligned.
	 */
	public final void drawTopBar() {
		int height = canvas.screenHeight;
		sprites[15].draw(sprites[16].getWidth(), height, Graphics.BOTTOM | Graphics.LEFT);
		sprites[16].draw(0, height, Graphics.BOTTOM | Graphics.LEFT);
		sprites[17].draw(canvas.screenWidth, height, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Anchored 4 pixels in from the bottom-left corner.
	 */
	public final void drawLeftIcon(int index) {
		sprites[index].draw(4, canvas.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
	}

	public final void drawRightIcon(int index) {
		sprites[index].draw(canvas.screenWidth - 4, canvas.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public final void drawTitle() {
		sprites[0].draw(centerX, 0, Graphics.TOP | Graphics.HCENTER);
	}

	// Appends a menu entry of the given type.
	public final void addItem(int type) {
		itemTypes[itemCount] = type;
		itemCount++;
	}

	/**
	 * subState 0 builds the entry list, 1 slides the entries in and takes input, 2 blinks the
	 * choice while the other entries slide out, and after the blink it switches screen.
	 */
	public final void updateMenu() {
		int span = canvas.screenHeight - 50;
		int visible = 1;
		drawTitle();
		if (subState == 0) {
			selectedIndex = savedSelection;
			subTimer = 0;
			subState = 1;
			itemCount = 0;
			addItem(0);
			addItem(1);
			if (hasSmsSupport) {
				addItem(2);
			}
			if (hasMessaging) {
				addItem(3);
			}
			addItem(4);
			addItem(5);
			for (int i = 0; i < itemCount; i++) {
				xPositions[i] = canvas.screenWidth * 2;
				// Each entry sits at the centre of its own band of the height minus 50, plus 4.
				// With a height of 200 and 6 entries, entry 0 is at 4+150/12=16 and entry 5 at
				// 4+1650/12=141.
				yPositions[i] = 4 + span * (i * 2 + 1) / (itemCount * 2);
				if (i % 2 == 0) {
					// Even entries start two screen widths to the left and odd entries two widths
					// to the right, so they come in from alternating sides.
					xPositions[i] = xPositions[i] * -1;
				}
			}
		}
		if (subState == 1) {
			subTimer++;
			for (int i = 0; i < itemCount; i++) {
				if (subTimer > i * 2) {
					// Each frame moves a fifth of the remaining gap and then one more pixel, so
					// the entry lands exactly on centerX. From 480 with centerX 120 it goes to
					// 408, then 407. Entry i starts moving only after 2*i frames.
					xPositions[i] = xPositions[i] - (xPositions[i] - centerX) / 5;
					if (xPositions[i] > centerX) {
						xPositions[i] = xPositions[i] - 1;
					}
					if (xPositions[i] < centerX) {
						xPositions[i] = xPositions[i] + 1;
					}
				}
			}
		}
		if (subState == 1) {
			// gameAction 4 moves the selection down and 3 moves it up, clamped at both ends
			// without wrapping.
			if (canvas.gameAction == 4) {
				if (selectedIndex < itemCount - 1) {
					selectedIndex++;
				}
			}
			if (canvas.gameAction == 3) {
				if (selectedIndex > 0) {
					selectedIndex--;
				}
			}
			if (canvas.gameAction == 5) {
				// Fire is only accepted once the selected entry has come to rest at the centre.
				if (xPositions[selectedIndex] == centerX) {
					subState = 2;
					// Starting at -6 makes the other entries wait 6 frames before they slide out.
					// The blink and exit then last 31 frames in total, until subTimer reaches 25.
					subTimer = -6;
				}
			}
		}
		if (subState == 2) {
			subTimer++;
			// Adding 100 keeps the left side of the modulo positive while subTimer is negative.
			// The highlight is hidden for two of every four frames.
			if (((subTimer + 100) % 4) >= 2) {
				visible = 0;
			}
			for (int i = 0; i < itemCount; i++) {
				if (i != selectedIndex && subTimer > 0) {
					if (subTimer > i * 2) {
						if (i % 2 == 0) {
							// Even entries leave to the right and odd entries to the left, 2
							// pixels faster each frame.
							xPositions[i] = xPositions[i]
									+ canvas.clampValue((subTimer - i * 2 + 2) * 2, -canvas.screenWidth * 2, canvas.screenWidth * 2);
						} else {
							xPositions[i] = xPositions[i]
									- canvas.clampValue((subTimer - i * 2 + 2) * 2, -canvas.screenWidth * 2, canvas.screenWidth * 2);
						}
					}
				}
			}
			if (subTimer == 25) {
				subTimer = 0;
				subState = 0;
				savedSelection = selectedIndex;
				// Entry types: 0 is the grid, 1 the grid in hardMode, 2 downloads, 3 number entry,
				// 4 screen 5, and 5 ends the MIDlet.
				if (itemTypes[selectedIndex] == 0) {
					screen = 2;
					hardMode = false;
				}
				if (itemTypes[selectedIndex] == 1) {
					screen = 2;
					hardMode = true;
				}
				if (itemTypes[selectedIndex] == 2) {
					screen = 3;
				}
				if (itemTypes[selectedIndex] == 3) {
					screen = 4;
				}
				if (itemTypes[selectedIndex] == 4) {
					screen = 5;
				}
				if (itemTypes[selectedIndex] == 5) {
					midlet.notifyDestroyed();
				}
				// Returning here skips drawing on the frame the screen changes.
				return;
			}
		}
		for (int i = 0; i < itemCount; i++) {
			// Types 0 to 5 use sprite slots 1 to 6, and the visible highlight uses slots 7 to 12.
			int spriteIndex = itemTypes[i] + 1;
			if (selectedIndex == i && visible != 0) {
				spriteIndex += 6;
			}
			sprites[spriteIndex].draw(xPositions[i], yPositions[i], Graphics.HCENTER | Graphics.VCENTER);
		}
		drawHud();
		drawTopBar();
	}

	/**
	 * subState 0 sets up, 1 slides the cells in, 2 plays, 3 slides the cells out to the menu, 4
	 * sets the countdown and 5 counts it down.
	 */
	public final void updateGrid() {
		int span = canvas.screenWidth - 16;
		int spanY = canvas.screenHeight - 8 - sprites[1].getHeight() * 2;
		int shakeX = 0;
		int shakeY = 0;
		// A local copy of the key lets the countdown and playback inject or suppress presses
		// without touching the canvas.
		int key = canvas.currentKey;
		drawTitle();
		if (subState == 0) {
			selectedIndex = savedSelection;
			subTimer = 0;
			subState = 1;
			replayIndex = 0;
			replaying = false;
			replayReset = false;
			for (int i = 0; i < 9; i++) {
				// The cells form a 3 by 3 layout at 1/6, 3/6 and 5/6 of each span. With a width of
				// 176 the columns are at 34, 88 and 141, and then they are moved one screen width
				// to the right so they slide in from that side.
				xPositions[i] = 8 + span * (i % 3 * 2 + 1) / 6;
				yPositions[i] = spanY * (i / 3 * 2 + 1) / 6;
				xPositions[i] = xPositions[i] + canvas.screenWidth;
			}
		}
		// Countdown mode: the countdown drops once per second (tickPulse), and when it reaches zero
		// a fire press is injected into the grid state.
		if (subState == 5) {
			if (tickPulse) {
				countdown--;
				if (countdown == 0) {
					subState = 2;
					key = 5;
				}
			}
			if (canvas.gameAction == 5 || canvas.gameAction == 6) {
				subState = 2;
				return;
			}
		}
		if (subState == 4) {
			if (canvas.heldKey == 1) {
				// The countdown can be set between 10 and 3000, using the held up and down actions.
				if (countdown < 3000) {
					countdown++;
				}
			}
			if (canvas.heldKey == 2) {
				if (countdown > 10) {
					countdown--;
				}
			}
			// Here currentKey is read rather than gameAction. Keys 5 and 6 start the countdown and
			// key 7 cancels it.
			if (canvas.currentKey == 6 || canvas.currentKey == 5) {
				subState = 5;
			}
			if (canvas.currentKey == 7) {
				subState = 2;
				// Clearing the canvas key stops state 2 from acting on this same press when it
				// runs later in this frame.
				canvas.currentKey = 0;
				canvas.gameAction = 0;
				key = 0;
			}
		}
		if (subState == 1) {
			subTimer++;
			for (int i = 0; i < 9; i++) {
				if (subTimer > i) {
					int target = 8 + span * (i % 3 * 2 + 1) / 6;
					xPositions[i] = xPositions[i] - (xPositions[i] - target) / 5;
					if (xPositions[i] > target) {
						xPositions[i] = xPositions[i] - 1;
					}
					if (xPositions[i] < target) {
						xPositions[i] = xPositions[i] + 1;
					}
					// Cell 8 starts moving last, so play begins once it comes to rest.
					if (i == 8 && xPositions[i] == target) {
						subState = 2;
						subTimer = 0;
						stepCounter = 0;
					}
				}
			}
		}
		if (subState == 2) {
			// Counts the frames spent in play. Recording and playback use it as their timestamp.
			stepCounter++;
			int base = 0;
			// Shifts the sound index by 9 in hardMode, so cells play sounds 2 to 10 normally and
			// 11 to 19 in hardMode.
			if (hardMode) {
				base = base + 9;
			}
			// Playback: fire the recorded press when its step is reached.
			if (replaying) {
				key = 0;
				// replayIndex always points at the next pair still to play.
				if (replayBuffer[replayIndex] == stepCounter) {
					selectedIndex = replayBuffer[replayIndex + 1];
					key = 5;
					replayIndex = replayIndex + 2;
				}
			}
			int pressed = 0;

			// The digit keys 1 to 9 press cells 0 to 8 in row-major order. Fire (5) presses the
			// currently selected cell.
			if (key == 5) {
				pressed = 1;
			}
			if (key == Canvas.KEY_NUM1) {
				selectedIndex = 0;
				pressed = 1;
			}
			if (key == Canvas.KEY_NUM2) {
				selectedIndex = 1;
				pressed = 1;
			}
			if (key == Canvas.KEY_NUM3) {
				selectedIndex = 2;
				pressed = 1;
			}
			if (key == Canvas.KEY_NUM4) {
				selectedIndex = 3;
				pressed = 1;
			}
			if (key == Canvas.KEY_NUM5) {
				selectedIndex = 4;
				pressed = 1;

			}
			if (key == Canvas.KEY_NUM6) {
				selectedIndex = 5;
				pressed = 1;
			}
			if (key == Canvas.KEY_NUM7) {
				selectedIndex = 6;
				pressed = 1;
			}
			if (key == Canvas.KEY_NUM8) {
				selectedIndex = 7;
				pressed = 1;
			}
			if (key == Canvas.KEY_NUM9) {
				selectedIndex = 8;
				pressed = 1;
			}
			// A press shakes the cell for 20 frames, or for 95 frames for the centre cell outside
			// hardMode.
			if (pressed != 0) {
				subTimer = 20;
				if (!hardMode && selectedIndex == 4) {
					subTimer = 95;
				}
				canvas.playSound(base + 2 + selectedIndex, 0, true);
			}
			// Keys 1 to 4 move up, down, right and left, and the wrap below keeps the index in 0
			// to 8. For example, up from cell 1 gives -2, which wraps to 7, and right from cell 2
			// goes on to cell 3.
			if (key == 1) {
				selectedIndex = selectedIndex - 3;
				subTimer = 0;
			}
			if (key == 2) {
				selectedIndex = selectedIndex + 3;
				subTimer = 0;
			}
			if (key == 4) {
				selectedIndex++;
				subTimer = 0;
			}
			if (key == 3) {
				selectedIndex--;
				subTimer = 0;
			}
			if (selectedIndex < 0) {
				selectedIndex = selectedIndex + 9;
			}
			if (selectedIndex > 8) {
				selectedIndex = selectedIndex - 9;
			}
			// Recording: store (step, cell) pairs of each press.
			if (replaying == false) {
				if (pressed != 0) {
					if (replayIndex < replayCapacity - 4) {
						// The first press after a playback has finished wipes the old recording
						// before storing the new one.
						if (replayReset) {
							for (int i = 0; i < replayCapacity; i++) {
								replayBuffer[i] = 0;
							}
							replayIndex = 0;
							replayReset = false;
						}
						if (replayIndex == 0) {
							// The first pair gets step 2 because playback restarts stepCounter at
							// 0 and increments it before comparing, so that press replays on the
							// second frame of playback.
							stepCounter = 2;
						}
						replayBuffer[replayIndex] = stepCounter;
						replayBuffer[replayIndex + 1] = selectedIndex;
						replayIndex = replayIndex + 2;
					}
				}
			}
			if (replaying) {
				// Reaching the 0 end marker ends playback and marks the next recording to start
				// fresh.
				if (replayBuffer[replayIndex] == 0) {
					replaying = false;
					replayReset = true;
				}
			}
			// In hardMode, key 6 toggles playback from the first pair. In normal mode it opens the
			// countdown setup at 10.
			if (canvas.currentKey == 6) {
				if (hardMode) {
					if (replaying) {
						replaying = false;
						replayReset = true;
					} else {
						replaying = true;
					}
					stepCounter = 0;
					replayIndex = 0;
				} else {
					subState = 4;
					countdown = 10;
				}
			}
			if (canvas.gameAction == 6 || canvas.gameAction == 8) {
				subState = 3;
				subTimer = 0;
			}
			if (subTimer > 0) {
				// The shake is a random offset centred on zero, whose range shrinks as subTimer
				// counts down, divided by shakeDivisor and kept within ±3 pixels.
				shakeX = canvas.clampValue((-(subTimer / 2) + canvas.nextRandom(subTimer)) / shakeDivisor, -3, 3);
				shakeY = canvas.clampValue((-(subTimer / 2) + canvas.nextRandom(subTimer)) / shakeDivisor, -3, 3);
				// The shake fades out as subTimer counts down to 0.
				subTimer--;
			}
		}
		if (subState == 3) {
			subTimer++;
			for (int i = 0; i < 9; i++) {
				if (subTimer > i) {

					xPositions[i] = xPositions[i]
							- canvas.clampValue((subTimer - i + 2) * 2, -canvas.screenWidth * 2, canvas.screenWidth * 2);

				}
			}
			if (xPositions[8] < -40) {
				screen = 1;
				subState = 0;
				subTimer = 0;
				return;
			}
		}
		int panel;
		// While the countdown is being set or is running, sprite 29 and the time are drawn instead
		// of the grid.
		if (subState == 4 || subState == 5) {
			panel = 1;
		} else {
			panel = 0;
		}
		if (panel != 0) {
			sprites[29].draw(centerX, 8, Graphics.TOP | Graphics.HCENTER);
			canvas.drawTime(countdown, centerX - 20, 178);
		}
		if (panel == 0) {
			for (int i = 0; i < 9; i++) {
				int offX = 0;
				int offY = 0;
				// Cells use sprite 21, the middle column uses 20, the centre cell outside hardMode
				// uses 25, and the shaking selected cell uses 22. Sprite 26 is drawn under the
				// selected cell.
				int spriteIndex = 21;
				if (i == 1) {
					spriteIndex = 20;
				}
				if (i == 4) {
					spriteIndex = 20;
				}
				if (i == 7) {
					spriteIndex = 20;
				}
				if (i == 4 && !hardMode) {
					spriteIndex = 25;
				}
				if (i == selectedIndex) {
					if (subTimer > 0 && subState == 2) {
						offX = shakeX;
						offY = shakeY;
						spriteIndex = 22;
					}
				}
				if (i == selectedIndex) {
					sprites[26].draw(xPositions[i] + offX, yPositions[i] + offY, Graphics.HCENTER | Graphics.VCENTER);
				}
				sprites[spriteIndex].draw(xPositions[i] + offX, yPositions[i] + offY, Graphics.HCENTER | Graphics.VCENTER);
				// The label is the cell number 1 to 9, except that the centre cell has no label
				// outside hardMode.
				if (i != 4 || hardMode) {
					canvas.drawNumber(i + 1, xPositions[i] + offX + 14, yPositions[i] + offY - 28, 0, 0);
				}
			}
		}
		if (canvas.screenHeight > 123) {
			if (panel == 0) {
				if (hardMode == false) {
					if (subState == 2) {
						// Slots 30 to 38 match the selected cell. They are drawn only in normal
						// play and only on screens taller than 123 pixels.
						sprites[30 + selectedIndex].draw(canvas.screenWidth / 2, canvas.screenHeight - 42, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
			}
		}
		// The left icon shows the mode: 23 or 24 for the playback toggle in hardMode, and 39, 24
		// or 28 for the countdown states otherwise.
		if (subState != 3) {
			if (hardMode) {
				if (replaying) {
					drawLeftIcon(24);
				} else {
					drawLeftIcon(23);
				}
			} else {
				if (subState == 4) {
					drawLeftIcon(39);
				} else if (subState == 5) {
					drawLeftIcon(24);
				} else {
					drawLeftIcon(28);
				}
			}
			drawRightIcon(70);
		}
	}

	public final void openUrl(String url) {
		// Any exception from the platform request is ignored, so a failed link leaves the screen
		// unchanged.
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {
		}
	}

	/**
	 * A carousel over downloadCount entries. Entries slide in to the centre, fire opens the
	 * current link, and left or right scrolls the current entry away so the next one comes in.
	 */
	public final void updateDownloads() {
		int y = centerY;
		drawTitle();
		if (subState == 0) {
			scrollX = -60;
			subState = 1;
			exitRequested = false;
		}
		if (subState == 1) {
			// The tile moves a third of the remaining distance each frame, plus a one-pixel step,
			// so it always reaches exactly centerX.
			scrollX = scrollX + (centerX - scrollX) / 3;
			if (scrollX > centerX) {
				scrollX--;
			}
			if (scrollX < centerX) {
				scrollX++;
			}
			if (scrollX == centerX) {
				subState = 2;
			}
		}
		if (subState == 2) {
			// gameAction 2 sends the entry off to the right, which advances the index, and 1 sends
			// it off to the left, which steps the index back.
			if (canvas.gameAction == 2) {
				subState = 3;
				subTimer = 2;
			}
			if (canvas.gameAction == 1) {
				subState = 3;
				subTimer = -2;
			}
			if (canvas.gameAction == 5) {
				// Entries 0 to 2 add the screen width to the request, and entries 3 to 6 are
				// direct file links.
				if (downloadIndex == 0) {
					openUrl("http://servlet-host.example:8080/ChipmunkServlet/1?w=" + canvas.screenWidth);
				}
				if (downloadIndex == 1) {
					openUrl("http://servlet-host.example:8080/ChipmunkServlet/2?w=" + canvas.screenWidth);
				}
				if (downloadIndex == 2) {
					openUrl("http://servlet-host.example:8080/ChipmunkServlet/3?w=" + canvas.screenWidth);
				}
				if (downloadIndex == 3) {
					openUrl("http://downloads.example/chip/chip1.mp3");
				}
				if (downloadIndex == 4) {
					openUrl("http://downloads.example/chip/chip2.mp3");
				}
				if (downloadIndex == 5) {
					openUrl("http://downloads.example/chip/cippi_videotone.3gp");
				}
				if (downloadIndex == 6) {
					openUrl("http://downloads.example/chip/cippi_contact.gif");
				}
			}
		}
		if (subState == 3) {
			// subTimer's sign gives the scroll direction, and its size grows by one each frame, so
			// the tile speeds up as it leaves. Once it is 60 pixels off-screen the index moves on,
			// wrapping within downloadCount.
			scrollX = scrollX + subTimer * 4;
			if (subTimer < 0) {
				subTimer--;
			}
			if (subTimer > 0) {
				subTimer++;
			}
			// The entry leaves 60 pixels past either edge, and the next one enters from the other
			// side. The index wraps, so from entry 6 it goes to 0, and from 0 backwards it goes to
			// 6.
			if (scrollX > canvas.screenWidth + 60) {
				downloadIndex++;
				if (downloadIndex >= downloadCount) {
					downloadIndex = 0;
				}
				scrollX = -60;
				subState = 1;
			}
			if (scrollX < -60) {
				downloadIndex--;
				if (downloadIndex < 0) {
					downloadIndex = downloadCount - 1;
				}
				scrollX = canvas.screenWidth + 60;
				subState = 1;
			}
			// An exit waits until the leftward scroll has finished, and by then the wrap above has
			// already stepped the index back by one.
			if (subState == 1 && exitRequested) {
				screen = 1;
				subState = 0;
				subTimer = 0;
				return;
			}
		}
		// This is checked on every frame, even mid-slide. It starts a leftward exit scroll and
		// flags the return to the menu.
		if (canvas.gameAction == 8 || canvas.gameAction == 6) {
			subState = 3;
			subTimer = -2;
			exitRequested = true;
		}
		int spriteIndex = 45 + downloadIndex;
		// Changes every 4 frames, which drives the alternating sprites and the bobbing below.
		int phase = elapsedFrames / 4;
		switch (downloadIndex) {
		case 0:
			spriteIndex = 45;
			break;
		case 1:
			spriteIndex = 46;
			break;
		case 2:
			spriteIndex = 47;
			break;
		case 3:
			spriteIndex = 48;
			break;
		case 4:
			spriteIndex = 48;
			break;
		case 5:
			// Entries 5 and 6 switch between sprites 51 and 52 on each phase.
			spriteIndex = 51 + phase % 2;
			break;
		case 6:
			spriteIndex = 51 + phase % 2;
			break;
		}
		sprites[spriteIndex].draw(scrollX, y, Graphics.HCENTER | Graphics.VCENTER);
		if (downloadIndex == 3 || downloadIndex == 4 || downloadIndex == 6) {
			// Sprites 49 and 50 bob 4 pixels apart in opposite phase above entries 3, 4 and 6.
			sprites[49].draw(scrollX, y - 30 + phase % 2 * 4, Graphics.HCENTER | Graphics.VCENTER);
			sprites[50].draw(scrollX, y - 30 + (phase + 1) % 2 * 4, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (subState == 2) {
			int offset = 60;
			// phaseC counts from 0 to 3, so the arrows 60 pixels either side of centre push out by
			// 4 pixels on two frames of every four.
			if (phaseC < 2) {
				offset = offset + 4;
			}
			sprites[40].draw(centerX + offset, y, Graphics.HCENTER | Graphics.VCENTER);
			sprites[41].draw(centerX - offset, y, Graphics.HCENTER | Graphics.VCENTER);
			if (downloadIndex > 2) {
				// Entries 3 to 6 draw their caption from slots 53 to 56.
				sprites[50 + downloadIndex].draw(centerX, y + 30, Graphics.TOP | Graphics.HCENTER);
			}
		}
		int titleIndex = 42;
		if (downloadIndex > 2) {
			titleIndex = 43;
		}
		if (downloadIndex == 5) {
			titleIndex = 44;
		}
		if (downloadIndex == 6) {
			titleIndex = 57;
		}
		sprites[titleIndex].draw(centerX, 4, Graphics.TOP | Graphics.HCENTER);
		drawHud();
		// The icons are hidden only while an exit scroll is running.
		if (subState != 3 || !exitRequested) {
			drawLeftIcon(27);
			drawRightIcon(70);
		}
	}

	public final boolean sendSms(String phone, String text) {
		MessageConnection connection = null;
		String prefix = "sms://";
		String port = ":5000";
		try {
			String address = prefix + phone + port;
			connection = (MessageConnection) Connector.open(address);
			TextMessage message = (TextMessage) connection.newMessage("text");
			message.setAddress(address);
			message.setPayloadText(text);
			connection.send(message);
			connection.close();
			return true;
		} catch (Exception e) {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception closeError) {
				}
			}
			return false;
		}
	}

	/**
	 * subState 0 resets, 1 takes digits, 2 sends the number, 4 sets frameInterval and moves to 3,
	 * and 3 returns to the menu.
	 */
	public final void updatePhoneEntry() {
		if (subState == 0) {
			subTimer = 0;
			subState = 1;
			digitCount = 0;
		}
		if (subState == 4) {
			// canvas.frameInterval is set to 3000 here. The next call, in state 3, goes back to
			// the menu.
			canvas.frameInterval = 3000L;
			subState = 3;
			return;
		}
		if (subState == 2) {
			String number = "";
			for (int i = 0; i < digitCount; i++) {
				// Adding 48 turns each digit 0 to 9 into its character '0' to '9'.
				number = number + (char) (digits[i] + 48);
			}
			// A failed send goes back to the number entry, with the digits kept, instead of the
			// pause after sending.
			if (sendSms(number, "esto es una prueba")) {
				subState = 4;
			} else {
				subState = 1;
			}
			return;
		}
		if (subState == 1) {
			int digit = -1;
			if (canvas.currentKey == Canvas.KEY_NUM1)
				digit = 1;
			if (canvas.currentKey == Canvas.KEY_NUM2)
				digit = 2;
			if (canvas.currentKey == Canvas.KEY_NUM3)
				digit = 3;
			if (canvas.currentKey == Canvas.KEY_NUM4)
				digit = 4;
			if (canvas.currentKey == Canvas.KEY_NUM5)
				digit = 5;
			if (canvas.currentKey == Canvas.KEY_NUM6)
				digit = 6;
			if (canvas.currentKey == Canvas.KEY_NUM7)
				digit = 7;
			if (canvas.currentKey == Canvas.KEY_NUM8)
				digit = 8;
			if (canvas.currentKey == Canvas.KEY_NUM9)
				digit = 9;
			if (canvas.currentKey == Canvas.KEY_NUM0)
				digit = 0;
			// gameAction 8 deletes the last digit and does nothing when the number is empty.
			if (canvas.gameAction == 8) {
				if (digitCount > 0) {
					digitCount--;
				}
			}
			if (digit != -1) {
				// At most 15 digits are kept, which matches the size of digits. Any further key
				// presses are dropped.
				if (digitCount < 15) {
					digits[digitCount] = digit;
					digitCount++;
				}
			}
			if (canvas.gameAction == 6) {
				screen = 1;
				subState = 0;
				subTimer = 0;
			}
			if (canvas.gameAction == 5) {
				// Fire sends only when no digit key was read this frame and at least one digit has
				// been entered.
				if (digit == -1) {
					if (digitCount > 0) {
						subState = 2;
						// Sprite 62 is drawn with a full-screen clip, and then the method returns.
						// The next call sends and returns before drawing, so this image stays up
						// while the send runs.
						GameCanvas2.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
						sprites[62].draw(30, 142, 0);
						return;
					}
				}
			}
		}
		if (subState == 3) {
			screen = 1;
			subState = 0;
			subTimer = 0;
			return;
		}
		drawTitle();
		sprites[60].draw(centerX, 10, Graphics.TOP | Graphics.HCENTER);
		int total = 0;
		for (int i = 0; i < digitCount; i++) {
			total = total + canvas.charWidth((char) (digits[i] + 48));
		}
		// The digit widths are added up first, so the number can be centred on centerX at y 74.
		int x = centerX - total / 2;
		for (int i = 0; i < digitCount; i++) {
			x = x + canvas.drawChar((char) (digits[i] + 48), x, 74);
		}
		if (subState != 3) {
			drawLeftIcon(61);
			drawRightIcon(70);
		}
	}

	/**
	 * Sprite 71 drops in from above at y = 24 - 16*subTimer: from -296 when subTimer is 20 down to
	 * 24 at 0. Any action raises it again, and after 20 frames the menu returns.
	 */
	public final void updateAbout() {
		if (subState == 0) {
			subTimer = 20;
			subState = 1;
			digitCount = 0;
		}
		if (subState == 1) {
			subTimer--;
			if (subTimer < 0) {
				subTimer = 0;
			}
		}
		if (subState == 2) {
			subTimer++;
			if (subTimer > 20) {
				subState = 0;
				screen = 1;
				return;
			}
		}
		// Any non-zero gameAction starts the exit, in whichever state.
		if (canvas.gameAction != 0) {
			subState = 2;
		}
		drawTitle();
		int y = 24 - subTimer * 16;
		sprites[71].draw(centerX, y, Graphics.TOP | Graphics.HCENTER);
		if (subState != 2) {
			drawLeftIcon(70);
			drawRightIcon(70);
		}
	}

	/**
	 * On the second call it draws the cover image once, centred. On the third call it sets
	 * frameInterval to 3000 and moves to the menu.
	 */
	public final void updateIntro() {
		subTimer++;
		if (subTimer == 2) {
			drawTitle();
			new SpriteImage("/tapa.img").draw(canvas.screenWidth / 2, canvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (subTimer == 3) {
			canvas.frameInterval = 3000L;
			subTimer = 0;
			screen = 1;
		}
	}

	public final void clearRedraw() {
		redrawPending = false;
	}

	public final void tick() {
		elapsedFrames++;
		// A null tiles array, at start or after releaseTiles, makes the board release its sprites
		// before tiles is allocated again.
		if (tiles == null) {
			board.releaseSprites();
			allocateTiles();
		}
		long now = System.currentTimeMillis();
		frameDelta = (int) (now - lastFrameTime);
		if (frameDelta < 0) {
			frameDelta = 0;
		}
		// The 100 ms cap keeps a long pause from counting as many seconds. So tickPulse needs at
		// least 11 capped frames, and any time over 1000 is dropped when the total resets.
		if (frameDelta > 100) {
			frameDelta = 100;
		}
		lastFrameTime = now;
		accumulatedTime += frameDelta;
		tickPulse = false;
		if (accumulatedTime > 1000) {
			tickPulse = true;
			accumulatedTime = 0;
		}
		// Restores the canvas clip on every frame, because the number entry screen widens it to
		// the full screen.
		GameCanvas2.setClip(canvas.clipX, canvas.clipY, canvas.clipWidth, canvas.clipHeight);
		frameTick++;
		phaseA++;
		if (phaseA > 1) {
			phaseA = 0;
		}
		phaseB++;
		if (phaseB > 2) {
			phaseB = 0;
		}
		phaseC++;
		if (phaseC > 3) {
			phaseC = 0;
		}
		phaseD++;
		if (phaseD > 4) {
			phaseD = 0;
		}
		phaseE++;
		if (phaseE > 5) {
			phaseE = 0;
		}
		phaseF++;
		if (phaseF > 9) {
			phaseF = 0;
		}
	}

	public final void update() {
		// tick runs first, so the handler sees this frame's tickPulse and phase counters.
		tick();
		switch (screen) {
		case 0:
			updateIntro();
			break;
		case 1:
			updateMenu();
			break;
		case 2:
			updateGrid();
			break;
		case 3:
			updateDownloads();
			break;
		case 4:
			updatePhoneEntry();
			break;
		case 5:
			updateAbout();
			break;
		}
	}

	/**
	 * Incoming messages are ignored.
	 */
	@Override
	public final void notifyIncomingMessage(MessageConnection connection) {
	}
}
