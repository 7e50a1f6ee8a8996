/*
 * Runs the game's front end on one canvas as a byte state machine. update() advances intro timers,
 * menu key repeat and the help panel, render() draws the screen for the current state, and
 * handleKey() moves between states and menus. Menus are ranges of rows in the labels array read
 * from /menu.txt: openMenu() picks a range and a cursor, menuHidden marks rows to skip, and
 * itemWidth animates each row's button as it opens. Setup choices collect in the picked* fields
 * and go to App.game.init, after which a grid of four rows of eight cells picks teams. Competition
 * progress is read and changed through the static Game fields and events sent to App.game, and
 * loadResources() supplies the fonts and images that rendering uses.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuCanvas extends BaseCanvas
{
	/**
	 * Drawable size, refreshed by each render. While commandMask is non-zero, screenHeight
	 * excludes the 23 px command bar. Other methods read the values from the last frame, which are
	 * 0 before the first one.
	 */
	public int screenWidth, screenHeight;
	public BitmapFont menuFont;
	public BitmapFont headerFont;
	/**
	 * Screen state: -1 and 0 are timed intro images, 1 menu rows, 3 a scrolling text panel, 7 a
	 * timed exit, 8 the team grid, 9 scrolling fixtures, 10 App.game.image, 11 and 13 the player's
	 * match without and with scores, 12 the OptionsMenu, 14 labels[58] and 15 the cup image.
	 */
	private byte state;
	/**
	 * Updates left on each intro image; it is reset to 20 when the first image ends.
	 */
	private short operatorTimer = 20;
	public Image background;
	public Image titleImage;
	public Image headerImage;
	public Image commandBar;
	public Image meterImage;
	public Image cupImage;
	public ImageSheetLoader selectSprites;
	public int gridX;
	public int gridY;
	public Image buttonsImage;
	public int buttonWidth;
	public int buttonHeight;
	public int rowSpacing;
	/**
	 * Current drawn width of each row's button, indexed like labels. A negative value delays the
	 * row's appearance (see openMenu).
	 */
	public int[] itemWidth;
	public int repeatCounter;
	public byte animStep;
	public OptionsMenu subScene;
	/**
	 * Length of labels[1] before the sound suffix was appended, so the suffix can be cut off and
	 * replaced when sound is toggled.
	 */
	public byte labelPrefixLength;
	public byte cursor;
	public int firstItem;
	public int lastItem;
	public int maxItem;
	public String[] labels;
	/**
	 * Oscillates between -2 and 2, moving one step per menu update.
	 */
	public byte pulse;
	public byte pulseDirection;
	/**
	 * Indexed by label number; 1 hides a row from drawing and from cursor movement.
	 */
	public byte[] menuHidden;
	public int panelTop;
	public int flags;
	public long startTime;
	public String[] helpLines;
	public String statusText;
	public int contentTop;
	public ScrollView panel;
	/**
	 * Setup choices edited in the 11-15 menu and passed to App.game.init. Each is the offset of
	 * the chosen row in its submenu, e.g. row 18 gives pickedType 2.
	 */
	public byte pickedType, pickedTeams, pickedLevel, pickedLegs;
	/**
	 * Row to return to after a submenu, the grid or the slots. Its value 9 or 43 also tells the
	 * slot menu whether it loads or saves.
	 */
	public byte savedCursor;
	/**
	 * Bit set selecting which commandLabels drawCommands shows; 0 also hides the bar and gives its
	 * 23 px back to the screen.
	 */
	public int commandMask;
	public String[] commandLabels;
	public String[] countryNames;
	public byte selectionCount;
	/**
	 * One flag per grid cell, 32 in all; 1 once the cell has been picked in the current selection.
	 */
	public byte[] picked;
	/**
	 * Fixture scroll offset, its per-frame step (0, 1 or -1) and its upper bound. drawFixtures
	 * bounces the offset between scrollLimit and -20.
	 */
	public int scrollY;
	public int scrollDirection;
	public int scrollLimit;
	public int scrollStartY;
	public int textHeight;

	public MainMenuCanvas()
	{
		firstItem = 0;
		lastItem = 4;
		cursor = 0;
		pulse = 0;
		pulseDirection = 1;
		commandMask = 0;
		// Starting at -1 makes update() show the first intro image before anything else.
		state = (byte) -1;
		labels = App.wrapText("/menu.txt", null, 0, null);
		menuHidden = new byte[labels.length];
		commandLabels = App.wrapText("/commands.txt", null, 0, null);
		itemWidth = new int[labels.length];
		// The sound suffix is appended next. Storing the base length lets the sound toggle in
		// handleKey cut the old suffix.
		labelPrefixLength = (byte) labels[1].length();
		labels[1] = labels[1] + (App.soundEnabled ? labels[5] : labels[6]);
		animStep = 20;
	}

	public final void setState(int state)
	{
		this.state = (byte) state;
		switch (state)
		{
		case 13:
			background = Engine.loadImage("/fond1.png");
			statusText = labels[57];
			break;
		}
	}

	/**
	 * Shows rows firstItem..lastItem with the cursor on selected, and sets the images, header text
	 * and commandMask each menu needs. It always leaves state at 1 and restarts the rows' opening
	 * animation. Labels 28-31 and 39-40 are rebuilt on each call.
	 */
	public final void openMenu(int firstItem, int lastItem, int selected)
	{
		state = 1;
		switch (firstItem)
		{
		case 39:
			statusText = labels[16 + App.game.kind];
			switch (App.game.kind)
			{
			case 0:
				for (int i = firstItem; i <= lastItem; i++) menuHidden[i] = 0;
				break;
			case 1:
				menuHidden[42] = 1;
				menuHidden[40] = 1;
				break;
			}
			if (background == null) background = Engine.loadImage("/fond1.png");
			break;
		case 0:
			// The main menu shows the title image, so rows start below it: contentTop is 105 on
			// areas up to 130 px tall, else 125.
			if (titleImage == null) titleImage = Engine.loadImage("/tit_scr.png");
			if (background == null && state == 1) background = Engine.loadImage("/fond0.png");
			if (screenHeight <= 130)
				contentTop = 105;
			else
				contentTop = 125;
			statusText = null;
			commandMask = 5;
			break;
		case 53:
			titleImage = null;
			if (headerImage == null) headerImage = Engine.loadImage("/cabecera.png");
			contentTop = headerImage.getHeight();
			background = Engine.loadImage("/fond1.png");
			statusText = labels[57];
			state = 1;
			commandMask = 3;
			break;
		}
		// The competition menu sits under the header image, so headerImage must already be loaded,
		// as loadResources does.
		if (firstItem == 39)
		{
			titleImage = null;
			contentTop = headerImage.getHeight();
		}
		for (int i = 28; i <= 31; i++)
		{
			// The four save slots show the empty label (32) or their competition's name (16-18).
			if (App.game.slotUsed[i - 28] == 0)
				labels[i] = labels[32];
			else
				labels[i] = labels[15 + App.game.slotUsed[i - 28]];
		}
		this.firstItem = firstItem;
		this.lastItem = lastItem;
		this.cursor = (byte) selected;
		int pos = 0;
		for (int i = firstItem; i <= lastItem; i++)
		{
			// Row k of the menu starts at -(2k·animStep), and drawMenuItem adds animStep per
			// frame, so each row starts opening two frames after the one above. With animStep 20
			// the third row starts at -80 and is first drawn on its sixth frame at width 20.
			itemWidth[i] = -((pos * animStep) << 1);
			pos++;
		}
		// The round is shown 1-based and the group as a letter, e.g. group 2 gives C.
		labels[39] = labels[45] + " " + (Game.currentRound + 1);
		char groupLetter = (char) ('A' + Game.group);
		labels[40] = labels[46] + " " + groupLetter;
	}

	/**
	 * Resets the display's frame counter and, if a menu is showing, restarts the menu music; it
	 * always reports the event as handled.
	 */
	public final boolean handleBack()
	{
		Engine.display.frameCounter = 0;
		if (state == 1)
		{
			App.playMusic("menu", -1);
		}
		return true;
	}

	public final void loadResources()
	{
		super.loadResources();
		menuFont = App.getMenuFont();
		headerFont = new BitmapFont("/font_head.fnt");
		try
		{
			// A load failure is swallowed and leaves selectSprites null.
			selectSprites = new ImageSheetLoader().load("/select.s");
		}
		catch (Exception e)
		{
		}
		buttonsImage = Engine.loadImage("/botones.png");
		headerImage = Engine.loadImage("/cabecera.png");
		commandBar = Engine.loadImage("/command.png");
		meterImage = Engine.loadImage("/medidor.png");
		buttonWidth = buttonsImage.getWidth();
		// botones.png holds two stacked button frames, so one frame is half the image height.
		// drawMenuItem shifts the image up by buttonHeight to show the selected frame; rows are 4
		// px apart.
		buttonHeight = buttonsImage.getHeight() >> 1;
		rowSpacing = buttonHeight + 4;
		countryNames = App.wrapText("/pais.txt", null, 0, null);
		picked = new byte[32];
	}

	public final void unloadResources()
	{
		super.unloadResources();
		// App.menuFont is cleared as well, because the shared font was just released.
		menuFont.release();
		App.menuFont = null;
		menuFont = null;
		headerFont.release();
		headerFont = null;
		background = null;
		buttonsImage = null;
		headerImage = null;
		commandBar = null;
		meterImage = null;
		selectSprites.release();
		selectSprites = null;
		System.gc();
	}

	public final void exit()
	{
		App.stopMusic();
	}

	/**
	 * Select keys are handled first, by state, then the cancel key, then the per-state block below
	 * for the same key. A branch that changes state must therefore return if the new state should
	 * not act on this key too. Any exception ends the key quietly, keeping whatever state was
	 * already set.
	 */
	public final void handleKey(int key)
	{
		try
		{
			// если нажали на select
			if (key == Engine.display.keyCodes[12] || key == Engine.display.keyCodes[13] || key == Engine.display.keyCodes[4])
			{
				switch (state)
				{
				// On the pre-match screen, select sends event 10 to the game.
				case 11:
					// start game
					App.game.handleEvent((byte) 10);
					break;
				case 14:
					// complete game
				case 15:
					background = null;
					openMenu(0, 4, 0);
					break;
				case 13:
					// finished game
					if (App.game.kind == 2)
					{
						background = null;
						openMenu(0, 4, 0);
					}
					else if (Game.roundDone)
					{
						openMenu(39, 44, 44);
					}
					else
					{
						// When the round is not marked done, savedRound advances and event 7 is
						// sent before the competition menu opens with row 44 selected.
						Game.savedRound++;
						App.game.handleEvent((byte) 7);
						openMenu(39, 44, 44);
					}
					break;
				case 1:
					switch (cursor)
					{
					// если start
					case 53:
						Engine.display.commit(App.world);
						break;
					case 55:
						background = null;
						openMenu(0, 4, 0);
						commandMask = 5;
						break;
					// Row 7 is offered only while a game is active, so the play menu starts at 7
					// or at 8.
					case 0:
						if (App.game.active)
							openMenu(7, 10, 7);
						else
							openMenu(8, 10, 8);
						commandMask = 3;
						break;
					case 7:
						// A paused game goes to the 53-56 menu; otherwise the competition menu
						// opens on row 44.
						if (App.game.paused)
						{
							background = null;
							openMenu(53, 56, 53);
						}
						else
						{
							background = null;
							openMenu(39, 44, 44);
						}
						break;
					case 10:
						openMenu(0, 4, 0);
						commandMask = 5;
						break;
					case 8:
						// The current game settings seed the setup menu's choices.
						pickedType = (byte) App.game.type;
						pickedLevel = (byte) App.game.level;
						pickedTeams = (byte) App.game.teams;
						pickedLegs = (byte) App.game.legs;
						openMenu(11, 15, 11);
						break;
					case 9:
						savedCursor = cursor;
						openMenu(28, 31, 28);
						break;
					case 54:
						// Returns at once so the state 12 block below does not also pass this
						// select key to the new OptionsMenu.
						subScene = new OptionsMenu();
						subScene.load();
						statusText = labels[54];
						state = 12;
						return;
					case 44:
						if(!Game.roundDone) {
							// The round is not done, so the pre-match screen opens; its select
							// then sends event 10.
							state = 11;
							break;
						}
						App.game.active = false;
						// A finished round ends the competition: the cup when Game.stillIn is set,
						// otherwise labels[58] in state 14.
						if(Game.stillIn) showCup();
						else state = 14;
						break;
					case 43:
						statusText = labels[cursor];
						savedCursor = cursor;
						openMenu(28, 31, 28);
						break;
					case 42:
						statusText = labels[cursor];
						App.game.handleEvent((byte) 5);
						state = 10;
						break;
					case 41:
						int h = (screenHeight - contentTop);
						textHeight = Game.matchTable[Game.currentRound].length * 66;
						// Centres the text block in the space under the header, 66 px per
						// match. Example: 3 matches give 198, and with h 150 scrollLimit is 48,
						// so scrolling starts.
						scrollStartY = contentTop + ((h - textHeight) >> 1);
						scrollLimit = textHeight - h;
						statusText = labels[cursor];
						// A positive limit means the list is taller than the space. It then starts
						// at the header with scrollY -40, which draws it 40 px lower, and bounces;
						// otherwise it stays centred and still.
						if (scrollLimit > 0)
						{
							scrollStartY = contentTop;
							scrollDirection = 1;
							scrollY = -40;
						}
						else
						{
							scrollDirection = 0;
							scrollY = 0;
						}
						state = 9;
						break;
					// Submenu rows map to a choice by their offset, then return to the setup row
					// kept in savedCursor; the teams, level and legs submenus below work the same
					// way.
					case 16:
					case 17:
					case 18:
						pickedType = (byte) (cursor - 16);
						openMenu(11, 15, savedCursor);
						break;
					case 28:
					case 29:
					case 30:
					case 31:
						// savedCursor 9 means the slots were opened for loading; otherwise they
						// were opened for saving from the competition menu.
						if (savedCursor == 9)
						{
							if (App.game.slotUsed[cursor - 28] > 0)
							{
								App.game.load(cursor - 28);
								background = null;
								openMenu(39, 44, 44);
							}
							else if (App.game.active)
								openMenu(7, 10, 9);
							else
								openMenu(8, 10, 9);
							break;
						}
						try
						{
							// On a save failure the trace is printed and the slot menu stays open.
							App.game.save(cursor - 28);
							openMenu(39, 44, 43);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						break;
					case 19:
					case 20:
					case 21:
					case 22:
						pickedTeams = (byte) (cursor - 19);
						openMenu(11, 15, savedCursor);
						break;
					// Opens the submenu with its cursor on the current choice, e.g. pickedTeams 2
					// selects row 21.
					case 12:
						savedCursor = cursor;
						openMenu(16, 18, 16 + pickedType);
						break;
					case 13:
						savedCursor = cursor;
						openMenu(19, 22, 19 + pickedTeams);
						break;
					case 11:
						statusText = labels[33];
						App.game.init(pickedType, pickedTeams, pickedLevel, pickedLegs);
						background = null;
						System.gc();
						background = Engine.loadImage("/fond1.png");
						// The grid is 8 cells of 29 px, 232 px wide, so subtracting 116 centres
						// it, and its 4 rows of 21 px end 6 px above the bottom. A 240x297 area
						// gives gridX 5 and gridY 207.
						gridX = (screenWidth >> 1) - 116 + 1;
						gridY = screenHeight - 6 - 4 * 21;
						savedCursor = cursor;
						cursor = 0;
						state = 8;
						selectionCount = 0;
						// Clears the cells used in earlier picks, since picked lives as long as
						// the canvas.
						for (int i = 0; i < 32; i++)
							picked[i] = 0;
						// Returns so the state 8 block below does not treat this same select key
						// as a pick of cell 0.
						return;
					case 23:
					case 24:
					case 25:
						pickedLevel = (byte) (cursor - 23);
						openMenu(11, 15, savedCursor);
						break;
					case 14:
						savedCursor = cursor;
						openMenu(23, 25, 23 + pickedLevel);
						break;
					case 26:
					case 27:
						pickedLegs = (byte) (cursor - 26);
						openMenu(11, 15, savedCursor);
						break;
					case 15:
						savedCursor = cursor;
						openMenu(26, 27, 26 + pickedLegs);
						break;
					case 2:
						commandMask = 2;
						openHelp(0);
						statusText = labels[cursor];
						break;
					case 3:
						commandMask = 2;
						openHelp(1);
						statusText = labels[cursor];
						break;
					case 4:
					case 56:
						quitApp();
						break;
					// Cuts the old suffix at labelPrefixLength and appends the new one.
					case 1:
						App.soundEnabled = !App.soundEnabled;
						labels[1] = labels[1].substring(0, labelPrefixLength) + (App.soundEnabled ? labels[5] : labels[6]);
						if (App.soundEnabled)
						{
							App.playMusic("menu", -1);
						}
						else
						{
							App.stopMusic();
						}
						break;
					}
				}
			}
			// если нажали на cancel
			if (key == Engine.display.keyCodes[14])
			{
				// Labelled so inner cases can leave both switches. Only cases that break the inner
				// switch reach the main-menu fallback after it.
				cancel:
				switch (state)
				{
				case 3:
					statusText = null;
					state = 1;
					commandMask = 5;
					break;
				case 9:
				case 10:
					statusText = labels[16 + App.game.kind];
					state = 1;
					break;
				case 1:
					switch (firstItem)
					{
					case 7:
					case 8:
						break;
					// Only the Play menu and the competition menu fall through to the main
					// menu; 39 also drops its background so the default reloads.
					case 39:
						background = null;
						break;
					case 28:
						// The slot menu returns to where it was opened: the play menu when
						// savedCursor is 9, otherwise the competition menu on row 43.
						if (savedCursor == 9)
						{
							if (App.game.active)
								openMenu(7, 10, 9);
							else
								openMenu(8, 10, 9);
						}
						else
							openMenu(39, 44, 43);
						break cancel;
					case 11:
						openMenu(7, 10, 8);
						break cancel;
					case 16:
					case 19:
					case 23:
					case 26:
						openMenu(11, 15, savedCursor);
						break cancel;
					default:
						break cancel;
					}
					openMenu(0, 4, 0);
					commandMask = 5;
					break;
				// Leaving the grid restores the setup menu's cursor; firstItem still holds that
				// menu's range.
				case 8:
					background = Engine.loadImage("/fond0.png");
					statusText = null;
					state = 1;
					cursor = savedCursor;
					break;
				}
			}
			// Cells are numbered row by row, 8 per row. keyCodes[11] and [10] step within the row
			// and wrap at its ends (7 goes to 0, 8 goes to 15), while keyCodes[8] and [9] step a
			// whole row and wrap over 32, e.g. 3 goes to 27.
			if (state == 8)
			{
				if ((key == Engine.display.keyCodes[11]) && (++cursor % 8 == 0))
				{
					cursor -= 8;
				}
				if (key == Engine.display.keyCodes[10])
				{
					if (cursor % 8 == 0)
					{
						cursor += 7;
					}
					else
					{
						cursor -= 1;
					}
				}
				if (key == Engine.display.keyCodes[8])
				{
					cursor -= 8;
					if (cursor < 0)
					{
						cursor += 32;
					}
				}
				if (key == Engine.display.keyCodes[9])
				{
					cursor += 8;
					if (cursor > 31)
					{
						cursor -= 32;
					}
				}
				if (key == Engine.display.keyCodes[12] || key == Engine.display.keyCodes[13] || key == Engine.display.keyCodes[4])
				{
					// если ячейка пуста
					if (picked[cursor] == 0)
					{
						// setSlot is given the number of picks made so far. A true return ends
						// selection: in kind 2 the two picked teams become the single match and
						// the pre-match screen opens, otherwise event 6 is sent and the
						// competition menu opens. A false return counts one more pick, and cells
						// already picked are ignored.
						if (App.game.setSlot(cursor, selectionCount))
						{
							if (App.game.kind == 2)
							{
								Game.myTeam = Game.teamIds[0];
								Game.matchTable = new int[1][1];
								// Packs the two picked teams into the top two bytes of one match
								// word.
								Game.matchTable[0][0] = ((Game.teamIds[0] & 0xFF) << 24) | ((Game.teamIds[1] & 0xFF) << 16);
								App.game.handleEvent((byte) 2);
								state = 11;
							}
							else
							{
								state = 1;
								try
								{
									App.game.handleEvent((byte) 6);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								openMenu(39, 44, 44);
							}
						}
						else
							selectionCount = (byte) (selectionCount + 1);
						picked[cursor] = 1;
					}
					// After exactly one pick the header shows labels[34], and render then draws
					// two cards.
					if (selectionCount != 1)
						return;
					statusText = labels[34];
				}
			}
			else if (state == 12)
			{
				subScene.handleKey(key);
				return;
			}
			else if (state == 1)
			{
				// In the menu, keyCodes[11] and [10] cycle the value shown on rows 39 and 40.
				// refreshOptions then runs after every key that leaves the canvas in state 1,
				// selects included.
				if (key == Engine.display.keyCodes[11])
				{
					switch (cursor)
					{
					case 39:
						// The round wraps over 0..savedRound inclusive.
						if ((Game.currentRound + 1) > Game.savedRound)
							Game.currentRound = 0;
						else
							Game.currentRound += 1;
						break;
					case 40:
						Game.group += 1;
						// Groups wrap within 0..7.
						App.game.setGroup((Game.group > 7) ? 0 : Game.group);
						break;
					}
				}
				else if (key == Engine.display.keyCodes[10])
				{
					switch (cursor)
					{
					case 39:
						if ((Game.currentRound - 1) < 0)
							Game.currentRound = Game.savedRound;
						else
							Game.currentRound -= 1;
						break;
					case 40:
						Game.group -= 1;
						App.game.setGroup((Game.group < 0) ? 7 : Game.group);
						break;
					}
				}
				refreshOptions();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Recomputes which competition rows are shown and rebuilds the round and group labels from the
	 * Game state.
	 */
	private void refreshOptions()
	{
		if (App.game.kind == 0)
		{
			// In a World Cup, the knockout rounds hide Group and Standings and select table 8.
			if (Game.currentRound > 2)
			{
				menuHidden[42] = 1;
				menuHidden[40] = 1;
				menuHidden[44] = 0;
				App.game.setGroup(8);
			}
			else
			{
				menuHidden[42] = 0;
				menuHidden[40] = 0;
				// Group 8 is the knockout table, so returning to the group rounds restores the
				// player's own group.
				if (Game.group > 7)
				{
					Game.group = Game.myGroup;
				}
				// Row 44 stays visible only while the player's own group is shown.
				menuHidden[44] = (byte) ((Game.group == Game.myGroup) ? 0 : 1);
				App.game.setGroup(Game.group);
			}
		}
		else
		{
			menuHidden[42] = 1;
			menuHidden[40] = 1;
			if (Game.currentRound < Game.savedRound)
			{
				menuHidden[44] = 1;
			}
			else
			{
				menuHidden[44] = 0;
			}
		}
		// Play is hidden while an earlier round is browsed.
		if (menuHidden[44] == 0)
		{
			menuHidden[44] = (byte) ((Game.currentRound < Game.savedRound) ? 1 : 0);
		}
		labels[39] = labels[45] + " " + (Game.currentRound + 1);
		char groupLetter = (char) ('A' + Game.group);
		labels[40] = labels[46] + " " + groupLetter;
	}

	private static void quitApp()
	{
		App.stopMusic();
		App.saveConfig();
		Engine.display.requestExit(true);
	}

	/**
	 * Bits 1 and 8 draw commandLabels[0] and [3] at the left edge, and bits 2 and 4 draw [1] and
	 * [2] at the right. Mask 5 thus pairs labels 0 and 2, and mask 3 pairs labels 0 and 1.
	 */
	private void drawCommands(Graphics g)
	{
		g.drawImage(commandBar, screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.TOP);
		BitmapFont font = headerFont;
		if ((commandMask & 1) != 0)
		{
			font.drawString(g, commandLabels[0], 1, Engine.display.getHeight(), Graphics.BOTTOM);
		}
		if ((commandMask & 2) != 0)
		{
			font.drawString(g, commandLabels[1], Engine.display.getWidth() - 1, Engine.display.getHeight(), Graphics.BOTTOM | Graphics.VCENTER);
		}
		if ((commandMask & 4) != 0)
		{
			font.drawString(g, commandLabels[2], Engine.display.getWidth() - 1, Engine.display.getHeight(), Graphics.BOTTOM | Graphics.VCENTER);
		}
		if ((commandMask & 8) != 0)
		{
			font.drawString(g, commandLabels[3], 1, Engine.display.getHeight(), Graphics.BOTTOM);
		}
	}

	private void openHelp(int whichHelp)
	{
		String fileName = whichHelp == 0 ? "/help.txt" : "/about.txt";
		// State 3 makes update() drive panel.update() and makes render paint the panel.
		state = 3;
		panel = new ScrollView(screenWidth, screenHeight, -1);
		if (whichHelp == 0)
		{
			helpLines = App.wrapText(fileName, null, 0, null);
			Sprite help0 = new Sprite("/help0.txt", screenWidth - 24, 0, menuFont, false, 0, 0);
			panel.addSprite(help0, 12, headerImage.getHeight());
			Sprite firstLine = new Sprite(App.wrapText(null, menuFont, screenWidth, "\n" + helpLines[0] + "\n"), screenWidth - 24, 0, menuFont, false, 0, 0);
			firstLine.color = 11207941;
			firstLine.align = 1;
			panel.addSprite(firstLine, 12, panel.contentHeight);
			Sprite help1 = new Sprite("/help1.txt", screenWidth - 24, 0, menuFont, false, 0, 0);
			panel.addSprite(help1, 12, panel.contentHeight + menuFont.lineHeight);
			Sprite line1 = new Sprite(helpLines, 1, screenWidth - 24, 0, menuFont, false, 0, 0);
			line1.color = 6423042;
			line1.align = 1;
			panel.addSprite(line1, 12, panel.contentHeight + menuFont.lineHeight);
			Sprite help2 = new Sprite("/help2.txt", screenWidth - 24, 0, menuFont, false, 0, 0);
			panel.addSprite(help2, 12, panel.contentHeight + menuFont.lineHeight);
			Sprite line2 = new Sprite(helpLines, 2, screenWidth - 24, 0, menuFont, false, 0, 0);
			line2.color = 6423042;
			line2.align = 1;
			panel.addSprite(line2, 12, panel.contentHeight + menuFont.lineHeight);
			Sprite help3 = new Sprite("/help3.txt", screenWidth - 24, 0, menuFont, false, 0, 0);
			panel.addSprite(help3, 12, panel.contentHeight + menuFont.lineHeight);
		}
		else
		{
			Sprite aboutText = new Sprite(fileName, screenWidth - 24, 0, menuFont, false, 0, 0);
			panel.addSprite(aboutText, 12, headerImage.getHeight());
		}
	}

	/**
	 * Unpicked cells show sheet frame i+1. Picked cells show frame 36 when the cell equals
	 * Game.teamIds[0] and 37 otherwise, drawn 1 px up and to the left. Frame 34 marks the cursor
	 * at its row and column.
	 */
	private void drawGrid(Graphics g)
	{
		int startX = gridX;
		int endY = gridY;
		for (int i = 0; i < 32; i++)
		{
			if (picked[i] == 0)
			{
				selectSprites.draw(g, i + 1, startX, endY, 0);
			}
			else
			{
				// если ячейка выбрана
				if (i == Game.teamIds[0])
				{
					selectSprites.draw(g, 36, startX - 1, endY - 1, 0);
				}
				else
				{
					selectSprites.draw(g, 37, startX - 1, endY - 1, 0);
				}
			}
			startX += 29;
			if ((i + 1) % 8 == 0)
			{
				startX = gridX;
				endY += 21;
			}
		}
		selectSprites.draw(g, 34, gridX + 29 * (cursor % 8), gridY + 21 * (cursor / 8), 0);
	}

	public final synchronized void update()
	{
		final long currentTime;
		switch (state)
		{
		case -1:
			if (background == null)
			{
				try
				{
					background = Engine.loadImage("/operador.png");
				}
				catch (Exception e)
				{
				}
				if (background == null) operatorTimer = 0;
			}
			// Post-decrement makes the image last 21 updates. A missing image sets the timer to 0,
			// which ends the state at once.
			if (operatorTimer-- <= 0)
			{
				background = null;
				state = 0;
				operatorTimer = 20;
			}
			return;
		case 0:
			if (background == null)
			{
				background = Engine.loadImage("/splash.png");
				// The splash times out the same way, but the check is for exactly 0.
				if (background == null) operatorTimer = 0;
			}
			if (operatorTimer-- == 0)
			{
				background = null;
				openMenu(0, 4, 0);
				state = 1;
				commandMask = 5;
			}
			return;
		case 1:
			if (background == null)
			{
				background = Engine.loadImage("/fond0.png");
				titleImage = Engine.loadImage("/tit_scr.png");
			}
			// panelTop doubles as a first-entry flag. The first menu update sets it, starts the
			// menu music and sets flags bit 2 when there is no MIDI player.
			if (panelTop == 0)
			{
				maxItem = Engine.display.getHeight() >> 1;
				panelTop = maxItem - 20;
				App.playMusic("menu", -1);
				if (App.midiPlayer == null) flags |= 2;
			}
			if (pulse == 2 || pulse == -2) pulseDirection = (byte) (-pulseDirection);
			pulse += pulseDirection;
			// Holding key 8 or 9 moves the cursor at once and then every fifth update, skipping
			// hidden rows and wrapping within the range. Releasing the key resets the counter, so
			// the next press moves at once.
			if (Engine.display.isKeyDown(8))
			{
				if (--repeatCounter < 0)
				{
					repeatCounter = 4;
					do
					{
						if (--cursor < firstItem) cursor = (byte) lastItem;
					}
					while (menuHidden[cursor] == 1);
				}
			}
			else if (Engine.display.isKeyDown(9))
			{
				if (--repeatCounter < 0)
				{
					repeatCounter = 4;
					do
					{
						if (++cursor > lastItem) cursor = (byte) firstItem;
					}
					while (menuHidden[cursor] == 1);
					return;
				}
			}
			else
			{
				repeatCounter = 0;
				return;
			}
			return;
		// Requests exit once 2000 ms have passed since startTime.
		case 7:
			currentTime = System.currentTimeMillis();
			if (currentTime - startTime > 2000l) Engine.display.requestExit(true);
			return;
		case 3:
		case 5:
			panel.update();
			break;
		}
	}

	public final synchronized void render(Graphics g)
	{
		screenWidth = Engine.display.getWidth();
		screenHeight = Engine.display.getHeight();
		if (commandMask != 0) screenHeight -= 23;
		g.setClip(0, 0, screenWidth, screenHeight);
		try
		{
			switch (state)
			{
			case 0:
			case -1:
				g.setColor(0xFFFF00);
				g.fillRect(0, 0, Engine.display.getWidth(), Engine.display.getHeight());
				if (background != null)
				{
					drawCentered(background, g);
				}
				break;
			case 1:
				drawBackground(g);
				if (titleImage != null)
				{
					g.drawImage(this.titleImage, screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP);
				}
				// Additions bind before >>, so top = (contentTop + screenHeight - span) / 2, which
				// centres the rows between contentTop and screenHeight. With contentTop 125,
				// screenHeight 297 and five rows at rowSpacing 24, top is 163 and the last row
				// sits at 259.
				int top = contentTop + screenHeight - (lastItem - firstItem) * rowSpacing >> 1;
				for (int i = firstItem; i <= lastItem; i++)
				{
					// In menuHidden, 1 means hidden or skipped and 0 means shown; hidden rows
					// take no vertical space.
					if (menuHidden[i] == 0)
					{
						drawMenuItem(g, i, screenWidth >> 1, top, i == cursor, menuFont);
						top += rowSpacing;
					}
				}
				// drawMenuItem leaves a narrow clip, so the full area is restored before the
				// header is drawn.
				g.setClip(0, 0, screenWidth, screenHeight);
				if (statusText != null)
				{
					drawTitleBar(g);
				}
				break;
			case 3:
				drawBackground(g);
				panel.paint(g);
				drawTitleBar(g);
				break;
			case 7:
				g.setColor(0);
				g.fillRect(0, 0, Engine.display.getWidth(), Engine.display.getHeight());
				drawCentered(background, g);
				break;
			case 9:
				g.drawImage(this.background, screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
				drawTitleBar(g);
				drawFixtures(g, scrollStartY, textHeight, Game.currentRound, Game.currentRound < Game.savedRound || Game.roundDone);
				break;
			case 12:
				g.drawImage(background, screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
				drawTitleBar(g);
				subScene.paint(g);
				break;
			case 13:
				g.drawImage(this.background, screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
				drawTitleBar(g);
				// x centres the 200 px match row, and y centres the two sides, 26 px apart,
				// between contentTop and screenHeight.
				drawMatch(g, App.game.findPlayerMatch(), screenWidth - 200 >> 1, contentTop + screenHeight - 26 >> 1, true, 0);
				break;
			case 11:
				g.drawImage(this.background, screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
				drawTitleBar(g);
				drawMatch(g, App.game.findPlayerMatch(), screenWidth - 200 >> 1, contentTop + screenHeight - 26 >> 1, false, 0);
				break;
			case 10:
				g.drawImage(background, screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
				drawTitleBar(g);
				g.drawImage(App.game.image, screenWidth >> 1, (contentTop + screenHeight - App.game.image.getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP);
				break;
			case 8:
				g.drawImage(background, screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
				drawTitleBar(g);
				drawGrid(g);
				if (selectionCount == 0)
				{
					// Cards are 87 px wide. Before any pick one card follows the cursor in the
					// centre; after that the card of Game.teamIds[0] sits in the left half and the
					// cursor's card in the right half.
					drawTeamCard(g, cursor, (screenWidth - 87) >> 1, gridY - 130);
				}
				else
				{
					drawTeamCard(g, Game.teamIds[0], (screenWidth >> 2) - 43, gridY - 130);
					drawTeamCard(g, cursor, (screenWidth >> 2) - 43 + (screenWidth >> 1), gridY - 130);
					selectSprites.draw(g, 35, screenWidth >> 1, gridY, 0);
				}
				break;
			case 14:
				g.drawImage(this.background, screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
				menuFont.drawString(g, labels[58], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER);
				break;
			case 15:
				g.drawImage(this.background, screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
				drawCentered(cupImage, g);
				drawTitleBar(g);
				break;
			}
		}
		catch (Exception e)
		{
		}
		// The command bar lies below screenHeight, so the clip is widened by 23 px to draw it.
		if (commandMask != 0)
		{
			g.setClip(0, 0, screenWidth, screenHeight + 23);
			drawCommands(g);
		}
	}
	
	/**
	 * Loads the cup image and shows it with header text labels[59]; select then returns to the
	 * main menu.
	 */
	public final void showCup() {
		cupImage = Engine.loadImage("/copa.png");
		statusText = labels[59];
		state = 15;
	}

	/**
	 * Fills the area with a dark colour and bottom-aligns the background, so a tall area shows the
	 * fill above the image.
	 */
	private void drawBackground(Graphics g)
	{
		int h = background.getHeight();
		g.setColor(0x160A02);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(background, screenWidth >> 1, screenHeight - h, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Draws an 87x107 card with a 1 px black border outside it, four stat rows 25 px apart
	 * starting 14 px down, and the country name just above the top edge.
	 */
	private void drawTeamCard(Graphics g, int team, int x, int y)
	{
		g.setColor(0x6D2F02);
		g.fillRect(x, y, 87, 107);
		g.setColor(0);
		g.fillRect(x, y - 1, 87, 1);
		g.fillRect(x, y + 107, 87, 1);
		g.fillRect(x - 1, y, 1, 107);
		g.fillRect(x + 87, y, 1, 107);
		int textY = y + 14;
		// Centres the meter image horizontally in the card.
		int textX = x + ((87 - meterImage.getWidth()) >> 1);
		// Each team uses two bytes of abilityData, with two 4-bit stats per byte (low nibble
		// first). The bar blacks out the part above the value: stat 7 leaves (10-7)*71/10 = 21 px
		// covered from the right end.
		int abilityIndex = team << 1;
		g.setColor(0);
		int right = textX + 73;
		int bar = textY + 2;
		int[] values = new int[4];
		values[0] = App.game.abilityData[abilityIndex] & 0xf;
		values[1] = (App.game.abilityData[abilityIndex] & 0xf0) >> 4;
		abilityIndex++;
		values[2] = App.game.abilityData[abilityIndex] & 0xf;
		values[3] = (App.game.abilityData[abilityIndex] & 0xf0) >> 4;
		for(int i = 0; i < 4; i++) {
			menuFont.drawString(g, labels[35+i], textX, textY, Graphics.BOTTOM);
			int width = (10 - values[i]) * 71 / 10;
			g.drawImage(meterImage, textX, textY, 0);
			g.fillRect(right - width, bar, width, 7);
			textY += 25;
			bar += 25;
		}
		menuFont.drawString(g, countryNames[team], x + 43, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Draws the header image at the top left, with statusText starting at half the header's
	 * height.
	 */
	private void drawTitleBar(Graphics g)
	{
		g.drawImage(this.headerImage, 0, 0, 0);
		menuFont.drawString(g, statusText, 12, headerImage.getHeight() >> 1, Graphics.TOP);
	}

	/**
	 * While w is below buttonWidth, the button opens from the middle: the left half shows the
	 * image's left edge and the right half its right edge, so both ends appear at any width. Width
	 * grows by animStep per call, is capped at buttonWidth, and is not drawn until positive. Once
	 * the button is full, the selected row gets "< >" around its label.
	 */
	private void drawMenuItem(Graphics g, int item, int x, int y, boolean selected, BitmapFont font)
	{
		int w = itemWidth[item];
		int startX = x - (w >> 1);
		int startY = y - (buttonHeight >> 1);
		if (w < buttonWidth)
		{
			// рисуем часть кнопки
			if (w > 0)
			{
				g.setClip(startX, startY, w >> 1, buttonHeight);
				g.drawImage(buttonsImage, startX, startY - (selected ? buttonHeight : 0), 0);
				g.setClip(startX + (w >> 1), startY, w >> 1, buttonHeight);
				g.drawImage(buttonsImage, startX + w, startY - (selected ? buttonHeight : 0), Graphics.TOP | Graphics.RIGHT);
				g.setClip(startX, startY, w, buttonHeight);
				font.drawString(g, labels[item], x, y, Graphics.HCENTER | Graphics.TOP);
			}
			itemWidth[item] += animStep;
			if (itemWidth[item] > buttonWidth)
			{
				itemWidth[item] = buttonWidth;
				return;
			}
			return;
		}
		g.setClip(startX, startY, w, buttonHeight);
		g.drawImage(buttonsImage, startX, startY - (selected ? buttonHeight : 0), 0);
		if (selected)
		{
			font.drawString(g, "< " + labels[item] + " >", x, y, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		font.drawString(g, labels[item], x, y, Graphics.HCENTER | Graphics.TOP);
	}

	private static void drawCentered(Image image, Graphics g)
	{
		g.drawImage(image, (Engine.display.getWidth() - image.getWidth()) >> 1, (Engine.display.getHeight() - image.getHeight()) >> 1,
				0);
	}

	/**
	 * Game.unpackPair fills pairBuf with the two countries at 0 and 1 and the values shown as
	 * scores at 2 and 3. Each side is a 26 px row: flag frame country+1 on a black box, the name
	 * 40 px to the right, and the score at x+200. A " *" is drawn there too when shootoutWinner
	 * equals the side's index plus one.
	 */
	private void drawMatch(Graphics g, int match, int x, int y, boolean showScore, int shootoutWinner)
	{
		Game.unpackPair(Game.pairBuf, Game.currentRound, match);
		g.setColor(0);
		for (int i = 0; i < 2; i++)
		{
			byte country = Game.pairBuf[i];
			g.fillRect(x - 2, y - 12, 32, 24);
			selectSprites.draw(g, country + 1, x, y - 10, 0);
			menuFont.drawString(g, countryNames[country], x + 40, y, Graphics.TOP);
			if (showScore)
			{
				menuFont.drawString(g, String.valueOf(Game.pairBuf[i + 2]), x + 200, y, Graphics.TOP | Graphics.VCENTER);
				if (shootoutWinner == i + 1) { menuFont.drawString(g, " *", x + 200, y, Graphics.TOP); }
			}
			y += 26;
		}
	}

	/**
	 * Draws every match of the current round shifted up by scrollY. Each match takes 26 px;
	 * between matches a black line is drawn 20 px below it, with a yellow line one pixel above,
	 * then 20 px more of space.
	 */
	private void drawFixtures(Graphics g, int y, int contentHeight, byte round, boolean showScores)
	{
		byte count = (byte) Game.matchTable[Game.currentRound].length;
		y -= scrollY;
		int x = (screenWidth - 200) >> 1;
		byte shootoutWinner = 0;
		for (int i = 0; i < count; i++)
		{
			// Without flagBits no star is drawn. In one-leg play the current round's bits are
			// read; otherwise only odd round values read bits, at index round>>1, and even rounds
			// keep 0.
			if (Game.flagBits != null)
			{
				if (App.game.twoLegs == 0)
					shootoutWinner = Game.getBits(Game.currentRound, i);
				else if ((round & 1) != 0) shootoutWinner = Game.getBits(round >> 1, i);
			}
			drawMatch(g, i, x, y, showScores, shootoutWinner);
			y += 26;
			if (i < count - 1)
			{
				y += 20;
				g.drawLine(x, y, x + 200, y);
				y--;
				g.setColor(0xFFFF00);
				g.drawLine(x, y, x + 200, y);
				y += 20;
			}
		}
		// Scrolling advances once per rendered frame and reverses past scrollLimit or at -20; a
		// zero step keeps the list still.
		scrollY += scrollDirection;
		if ((scrollDirection > 0 && scrollY > scrollLimit) || (scrollDirection < 0 && scrollY <= -20))
			scrollDirection = -scrollDirection;
	}

	/**
	 * Resets the display's frame counter and sets the display's sound flag to the opposite of
	 * muted.
	 */
	public final void setMuted(boolean muted)
	{
		Engine.display.frameCounter = 0;
		Engine.display.soundOn = !muted;
	}
}
