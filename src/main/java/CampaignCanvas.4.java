import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class CampaignCanvas extends BaseCanvas
{
	public static int[] levelSizes = new int[3];
	public static int[] centerBuffer = new int[3];
	public static int[] levelScores = new int[4];
	public AudioPlayer audio;
	public int frame;
	public int offsetX2;
	public int offsetY2;
	public int cameraX;
	public int cameraY;
	public int clipX;
	public int clipY;
	public int clipW;
	public int clipH;
	public int animFrame;
	public int cursorRow;
	public static int defaultAnim = 16;
	public int animTicks = 16;
	public int[] config = null;
	public int idCounter;
	public Vector allSprites = new Vector();
	public Unit board;
	public Vector units = new Vector();
	public static int langIndex;
	private Vector eventsB;
	public int fadeLevel = 0;
	public boolean audioOn = true;
	private IntList bitmapCache;
	public int messageTimer2;
	public int actionCounter;
	public IntList bundleCache = new IntList();
	public String emptyText = "";
	public int[][] columnTable;
	public int[] cooldowns2;
	public String[] itemNames2;
	public static int[][] levelItems;
	public static String[] levelTitles;
	public byte saveFlag;
	public byte saveStateA;
	public static int[] idsA =
	{
		29, 34, 18, 27, 28, 45, 16
	};
	public static int[] confirmOptions =
	{
		30, 31, 35
	};
	public static int[] cancelOptions =
	{
		33, 32, 19
	};
	public static int[] basicSizes =
	{
		17, 41, 32, 18, 27, 19, 16
	};
	public static int[] helpMenuIds =
	{
		20, 39
	};
	public static int[] gameMenuIds =
	{
		20, 38
	};
	public static final int[][] directionTable =
	{
		{
			0, 14, 10
		},
		{
			0, -1, 10
		},
		{
			0, -1, -1
		},
		{
			0, -1, -1
		},
		{
			0, -1, 10
		}
	};
	public Stack menuStack = new Stack();
	public int countB = 0;
	public int cooldown = 0;
	public int anchorX;
	public int anchorY;
	public int tickPhase;
	public int levelIndex;
	public int[] savedPosition = new int[3];
	public short savedHealth;
	public short savedCheckpoint;
	public int remainingTime;
	public byte checkCount;
	private Vector itemQueue = new Vector();
	public int[] counters = new int[7];
	public int[] counters2 = new int[7];
	public int dialogDepth;
	public int dialogProgress;
	private boolean flagS;
	public boolean fullscreen;
	public int[] pendingOptions;
	public boolean awaitingInput;
	private static final int[] itemIds =
	{
		77, 78, 81, 82, 83, 85, 86, 88
	};
	private static final int[] actionKeys =
	{
		77, 78, 82, 84, 87, 88
	};
	private int[] currentOptions;
	public Vector messageLines;
	public int firstVisibleLine;
	public int gridWidth;
	public int gridHeight;
	public int gridIndex;
	public int frameIndex;
	public boolean busyB;
	public int scrollPos;
	public int offsetS;
	public int offsetT;
	public StringBuffer textBuffer;
	public String inputString;
	public int inputCursor;
	public char inputChar;
	private static final int[] typesW = new int[]
	{
		82, 83, 85, 86
	};
	public byte attemptCount;
	public int offsetW;
	private static final int[] ratios =
	{
		3, 6, 12
	};
	public int offsetY;
	public int bonus;
	public int offsetAa;
	public int animStep;
	public int animPhase;
	public int animCount;
	public int animTarget;
	public int animLimit;
	private static int phase = 3;
	private static int[] selectedOptions =
	{
		-1, -1, -1
	};
	public static int primaryMode = 1;
	public static int secondaryMode = 2;
	public static boolean modeLocked = false;
	public static int selectedSlot = -1;

	/**
	 * storeCheckpoint and restoreCheckpoint are a pair: position, health and the current
	 * checkpoint are copied out here and back in there.
	 */
	public final void storeCheckpoint()
	{
		storeWorldState();
		BaseCanvas.copyArray(savedPosition, board.position);
		savedHealth = board.health;
		savedCheckpoint = Unit.checkpoint;
	}

	public final void restoreCheckpoint()
	{
		restoreWorldState();
		BaseCanvas.copyArray(board.position, savedPosition);
		board.health = savedHealth;
		Unit.checkpoint = savedCheckpoint;
	}

	public final void unloadLevel()
	{
		// Releases this level's listed resources before clearing objects and sprites.
		for(int i = 0; i < levelItems[levelIndex].length; i++)
			BaseCanvas.releaseResource(levelItems[levelIndex][i]);

		clearObjects();
		unloadSprites();
		audio = null;
	}

	public final void updateWorld(int dt)
	{
		// tickPhase cycles through 0..999.
		tickPhase = (tickPhase + dt) % 1000;
		remainingTime -= dt;
		Vector units;
		int size = (units = this.units).size();
		for(int i = 0; i < size; i++)
		{
			Unit unit;
			// only units that are still active and within reach of the player are picked up
			if((((unit = (Unit)units.elementAt(i)).flags | unit.stats.typeFlags) & 0x4000) == 0 && unit.distanceTo(board) <= 2 * board.stats.radius)
			{
				// A case that cannot take the item continues, which leaves the unit in the world
				// untouched.
				switch(unit.stats.type)
				{
				case 15:
					if(!board.restoreHealth(unit.health, false))
						continue;
					break;

				case 16:
					if(!board.addSupply(1, unit.health))
						continue;
					break;

				case 46:
					// A checkpoint is taken only when it would advance the current one.
					if(Unit.nextCheckpoint() == Unit.checkpoint)
						continue;
					Unit.checkpoint = Unit.nextCheckpoint();
					break;

				case 57:
					if(!board.addSupply(2, unit.health))
						continue;
					break;

				case 58:
					if(!board.addSupply(3, unit.health))
						continue;
					break;

				default:
					if(0 != (unit.attributes & 0x200) && 1 == unit.getState())
					{
						collect(unit);
						break;
					}
					continue;
				}
				// Units flagged 0x8000 respawn later; every other collected unit gets the
				// immediate event.
				if(((unit.flags | unit.stats.typeFlags) & 0x8000) != 0)
					scheduleRespawn(unit);
				else
					scheduleEvent(0, -1, 0, unit.uid, 0);
			}
		}

		// screen shake: random offset while the shake time lasts
		if(anchorX > 0)
		{
			offsetX2 = BaseCanvas.random(anchorY * 2) - anchorY;
			offsetY2 = BaseCanvas.random(anchorY * 2) - anchorY;
			// anchorX counts down the shake time and anchorY is the amplitude; offsets reset to
			// zero once the time runs out.
			anchorX -= dt;
		} else
		{
			offsetX2 = 0;
			offsetY2 = 0;
		}
		updateView();
	}

	public final void scheduleRespawn(Unit unit)
	{
		// 0x4020 is the same bit pair as the 16416 passed below. 0x4000 keeps this unit out of the
		// pickup loop in updateWorld until the scheduled event runs.
		unit.flags |= 0x4020;
		itemQueue.removeAllElements();
		// itemQueue is rebuilt on every call. A respawn is scheduled only once every respawnable
		// unit of this type has been taken. Then one of them is chosen at random to come back
		// after 15000 ms.
		for(int i = 0; i < allSprites.size(); i++)
		{
			Unit other;
			if((other = (Unit)allSprites.elementAt(i)).stats.type == unit.stats.type && other.testFlag(32768))
			{
				// wait until every unit of this type has been taken
				if(!other.testFlag(16384))
					return;
				itemQueue.addElement(other);
			}
		}

		scheduleEvent(15000, ((Unit)itemQueue.elementAt(BaseCanvas.random(itemQueue.size()))).uid, 6, 16416, 0);
	}

	public final void paintGame(Graphics graphics)
	{
		if(!super.paused)
			paintScene(graphics);
	}

	public final void setShake(int time, int amount)
	{
		anchorX = time;
		anchorY = amount;
	}

	public final void revertStats(boolean restore)
	{
		if(restore)
		{
			// true returns counters to the snapshot taken by setTimer; false zeroes both arrays.
			System.arraycopy(counters2, 0, counters, 0, 7);
			return;
		} else
		{
			resetStats2();
			return;
		}
	}

	public final void resetStats2()
	{
		for(int i = 0; i < 7; i++)
		{
			counters[i] = 0;
			counters2[i] = 0;
		}

	}

	public final void setTimer(int value)
	{
		counters[6] = value;
		// Snapshots all seven counters so revertStats(true) can return to this point.
		System.arraycopy(counters, 0, counters2, 0, 7);
	}

	/**
	 * Example: counters[1] > 0 and counters[2..5] = 3, 4, 1, 2 give 500 + 30 + 20 + 20 + 200 =
	 * 770.
	 */
	public final int computeScore()
	{
		int points = 0;
		if(counters[1] > 0)
			points += 500;
		points += 10 * counters[2];
		points += 5 * counters[3];
		points += 20 * counters[4];
		points += 100 * counters[5];
		if(defaultAnim == 42)
		{
			points += (0 * (board.stats.reset() - board.health));
		}
		return points;
	}

	public final void drawFrame(Graphics graphics, int x, int y, int w, int h)
	{
		BaseCanvas.drawImage(graphics, 373, x, y);
	}

	public final boolean isBlinkOn()
	{
		// Alternates every 200 ms, so one full blink takes 400 ms.
		if(BaseCanvas.currentTime / 200L % 2L != 0L)
			return true;
		return false;
	}

	public final void open(String title, String list, boolean flag)
	{
		flagS = flag;
		// Dialogs nest. Only the outermost open resets the page, wraps the text and restarts
		// progress. gridWidth is lines per page, e.g. 184 / 16 px font = 11.
		if(dialogDepth++ == 0)
		{
			if(!flagS)
				BaseCanvas.setActive(false);
			firstVisibleLine = 0;
			gridWidth = 184 / BaseCanvas.fontHeight(0);
			if(null != list)
				messageLines = BaseCanvas.wrapText(list, 0, 210);
			else
				messageLines = null;
			dialogProgress = 0;
		}
		super.overlayMode = flagS ? 0 : 1;
		advanceTimer(0);
	}

	public final void close(boolean immediate)
	{
		// This marks the dialog finished. Immediate only repaints and leaves the dialog open;
		// otherwise one nesting level is closed.
		advanceTimer(1000);
		if(immediate)
		{
			BaseCanvas.serviceRepaint();
			return;
		} else
		{
			closeDialog();
			return;
		}
	}

	public final void advanceTimer(int value)
	{
		// Progress only moves forward and is ignored while no dialog is open. 1000 means finished,
		// which enables closing and the page arrows.
		if(dialogDepth > 0 && value >= dialogProgress)
		{
			dialogProgress = value;
			((BaseCanvas) this).invalidate();
			return;
		}
	}

	public final void updateScrolling()
	{
		super.idleTime = 0L;
		int fits = 1;
		if(null != messageLines)
		{
			// fits is decided before this frame's paging, so the close key works only when the
			// page already shown is the last one.
			if(firstVisibleLine + gridWidth < messageLines.size())
				fits = 0;
			if(BaseCanvas.isActionPressed(1))
				firstVisibleLine = firstVisibleLine - gridWidth < 0 ? 0 : firstVisibleLine - gridWidth;
			else
			if(BaseCanvas.isActionPressed(6) || BaseCanvas.isActionPressed(8) || BaseCanvas.isKeyPressed(-7))
				firstVisibleLine = fits == 0 ? firstVisibleLine + gridWidth : firstVisibleLine;
		}
		// Paging keys work while the dialog is loading, but it can be closed only after progress
		// reaches 1000.
		if(dialogProgress >= 1000)
		{
			((BaseCanvas) this).setDialogCommands(fits != 0 ? 3 : 6, null != messageLines && firstVisibleLine + gridWidth < messageLines.size() ? 4 : -1);
			if(fits != 0 && (BaseCanvas.isActionPressed(8) || BaseCanvas.isKeyPressed(-7)) || super.commands[1] == 4 && BaseCanvas.isKeyPressed(-6))
			{
				super.clearKeys();
				closeDialog();
				releaseMemory();
			}
		}
	}

	public final void closeDialog()
	{
		// Each open must be paired with one close. Only the last one clears the text and commands.
		if(--dialogDepth == 0)
		{
			messageLines = null;
			super.overlayMode = flagS ? 0 : 1;
			((BaseCanvas) this).setDialogCommands(-1, -1);
		}
	}

	public final void paintDialog(Graphics graphics)
	{
		if(flagS)
		{
			fillBackground(graphics);
			return;
		}
		BaseCanvas.drawImage(graphics, 405, 120, 160);
		BaseCanvas.drawTextLines(graphics, BaseCanvas.wrapText(levelTitles[saveStateA], 2, 240), 2, 120, 76, 3, 0xFE9807);
		if(null != messageLines && !messageLines.isEmpty())
		{
			int lineHeight = BaseCanvas.fontHeight(0);
			for(int i = firstVisibleLine; i < Math.min(messageLines.size(), firstVisibleLine + gridWidth); i++)
				BaseCanvas.drawText(graphics, (String)messageLines.elementAt(i), 0, 16, 100 + (i - firstVisibleLine) * lineHeight, 20, 0xFE9807);
		}
		if(1000 == dialogProgress)
		{
			if(firstVisibleLine > 0)
				BaseCanvas.drawImage(graphics, 94, 120, 298);
			if(null != messageLines && firstVisibleLine + gridWidth < messageLines.size())
				BaseCanvas.drawImage(graphics, 91, 120, 304);
		} else
		{
			// The bar is 156 px at full progress, e.g. progress 500 gives 78 px.
			drawProgressBar(graphics, 119, 308, 41, 307, 156 * dialogProgress / 1000, 3, 413, 414);
			return;
		}
	}
	private void fillBackground(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
	}

	public final void showMenuItems()
	{
		toggleMenu(basicSizes);
	}

	public final boolean canOpen()
	{
		// Bit 0x10 of defaultAnim blocks the menu, and defaultAnim starts at 16, which has that
		// bit set.
		if(0 == (defaultAnim & 0x10) && dialogDepth <= 0 && isTopFocusable())
			return true;
		return false;
	}

	public final void toggleMenu(int[] options)
	{
		if(!canOpen())
			return;
		messageLines = null;
		this.pendingOptions = options;
		// Each call flips between opening the menu with these options and closing it.
		fullscreen = !fullscreen;
		if(fullscreen)
		{
			BaseCanvas.setActive(false);
			((BaseCanvas) this).setCommands(-1, -1);
			setMenu(pendingOptions);
			return;
		} else
		{
			reloadGraphics();
			((BaseCanvas) this).restoreCommands();
			return;
		}
	}

	public final void updateClosing()
	{
		if(awaitingInput)
		{
			if(isBackPressed())
			{
				clearText();
				awaitingInput = false;
			}
			scroll(0);
		}
	}

	public final void paintOptions(Graphics graphics)
	{
		if(!fullscreen)
			return;
		if(awaitingInput)
		{
			paintList(graphics);
			return;
		}
		paintTitle(graphics, 57);
		paintHistory(graphics);
		if(null != messageLines)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 52, 240, 74);
			BaseCanvas.drawTextLines(graphics, messageLines, 2, 120, 89, 3, 0xF99A0C);
		}
	}

	public final void paintTitle(Graphics graphics, int title)
	{
		BaseCanvas.drawImage(graphics, 365, 120, 160);
		if(title != -1)
			BaseCanvas.drawTextLines(graphics, BaseCanvas.wrapText(getString(title), 2, 230), 2, 5, 250, 6, 0);
	}

	public final void paintHistory(Graphics graphics)
	{
		int menuItems[] = (int[])menuStack.peek();
		// At most three items are shown. cooldown is the first visible index and is kept so that
		// countB stays on screen, e.g. countB = 5 gives a window starting at 3.
		int visibleItems = Math.min(3, menuItems.length);
		cooldown = Math.max(cooldown, countB - visibleItems + 1);
		cooldown = Math.min(cooldown, countB);
		for(int i = 0; i < visibleItems; i++)
		{
			int index = cooldown + i;
			boolean selected = (index == countB);
			String label = getString(menuItems[index]);
			BaseCanvas.drawText(graphics, label, 2, 12, 275 + 13 * i, 6, selected ? 0xFE9807 : 0xDB6C0A);
			if(selected)
			{
				int textWidth;
				int right;
				int top;
				int bottom;
				textWidth = BaseCanvas.stringWidth(2, label) + 4;
				top = 268 + 13 * i;
				right = 10 + textWidth - 1;
				bottom = top + 14 - 1;
				graphics.setColor(0xFE9807);
				graphics.drawLine(10, top, right, top);
				graphics.drawLine(10, top, 10, bottom);
				graphics.drawLine(10, bottom, right, bottom);
				BaseCanvas.drawImage(graphics, 415, 10 + textWidth - 2, 275 + 13 * i);
			}
		}

		if(cooldown > 0)
			BaseCanvas.drawImage(graphics, 94, 120, 265);
		if(cooldown + visibleItems < menuItems.length)
			BaseCanvas.drawImage(graphics, 91, 120, 310);
	}

	public final void submitScore()
	{
		if(defaultAnim == 42)
			currentOptions = actionKeys;
		else
			currentOptions = itemIds;
		((BaseCanvas) this).setCommands(15, 5);
		BaseCanvas.playTrack(6);
		int score;
		// A row is stored only when the score beats the first column of this slot. The row holds
		// the score, then counters[2..5].
		if((score = computeScore()) > columnTable[saveStateA][0])
		{
			int newRow[];
			newRow = new int[5];
			newRow[0] = score;
			newRow[1] = counters[2];
			newRow[2] = counters[3];
			newRow[3] = counters[4];
			newRow[4] = counters[5];
			setStatRow(newRow);
		}
	}

	public final void dismiss()
	{
		((BaseCanvas) this).restoreCommands();
	}

	public final void handleInput()
	{
		if(BaseCanvas.isKeyPressed(-7) || BaseCanvas.isActionPressed(8))
		{
			phase = 4;
			// With no second option selected the state changes; otherwise the previous state is
			// restored and graphics reloaded.
			if(selectedOptions[1] == -1)
			{
				changeState(7, new Object[] { new Integer(1) });
				return;
			} else
			{
				popState();
				loadGraphics();
				loadBitmaps();
				attemptCount++;
				return;
			}
		}
		if(BaseCanvas.isKeyPressed(-6))
		{
			offsetW = 52;
			changeState(4, (Object[])null);
		}
	}

	public final void paintHeader(Graphics graphics)
	{
		BaseCanvas.drawImage(graphics, 371, 120, 160);
		BaseCanvas.drawText(graphics, getString(75), 2, 5, 152, 6, 0);
	}

	public final void paintStats(Graphics graphics)
	{
		paintHeader(graphics);
		graphics.setColor(0xB17F01);
		graphics.fillRect(0, 289, 240, 1);
		for(int i = 0; i < currentOptions.length; i++)
		{
			int y = i * 15;
			BaseCanvas.drawText(graphics, getString(currentOptions[i]), 1, 
				9, 
				176 + y, 6, 0xEF9700);
			BaseCanvas.drawText(graphics, statLabel(currentOptions[i]), 1, 
				233, 
				176 + y, 10, 0xB17F01);
		}

		BaseCanvas.drawText(graphics, getString(89), 1, 9, 300, 6, 0xB17F01);
		BaseCanvas.drawText(graphics, statLabel(89), 1, 233, 300, 10, 0xB17F01);
	}

	private String statLabel(int id)
	{
		switch(id)
		{
		case 77: // 'M'
			return getString(79);

		case 78: // 'N'
			return getString(counters[1] <= 0 ? 80 : 79);

		case 81: // 'Q'
			return formatTime(counters[0], false, true, true, false);

		case 82: // 'R'
			return Integer.toString(counters[2]);

		case 83: // 'S'
		// Ids 83 and 84 both show counters[3]. An id not listed here shows an empty string.
		case 84: // 'T'
			return Integer.toString(counters[3]);

		case 85: // 'U'
			return Integer.toString(counters[4]);

		case 86: // 'V'
			// Shown as collected out of checkCount, e.g. "3/5".
			return (new StringBuffer()).append(Integer.toString(counters[5])).append("/").append(Integer.toString(checkCount)).toString();

		case 87: // 'W'
			return Integer.toString(board.stats.reset() - board.health);

		case 88: // 'X'
			return Integer.toString(computeScore());

		case 89: // 'Y'
			return Integer.toString(sumStat(0));
		}
		return "";
	}

	public final void showOptions()
	{
		setMenu(cancelOptions);
		((BaseCanvas) this).setCommands(3, -1);
	}

	public final void closeOptions()
	{
		reloadGraphics();
		((BaseCanvas) this).restoreCommands();
	}

	public final void paintSelection(Graphics graphics)
	{
		BaseCanvas.drawOutlinedText(graphics, getString(76), 2, 7, 67, 6, 0x133707, 0xFFFF00);
		graphics.setColor(0xFFFF00);
		graphics.fillRect(0, 74, 240, 57);
		graphics.setColor(0x133707);
		graphics.fillRect(0, 75, 240, 55);
		graphics.setColor(0xFFFF00);
		graphics.fillRect(0, 308, 240, 12);
		graphics.setColor(0x133707);
		graphics.fillRect(0, 309, 240, 11);
		int menuItems[] = (int[])menuStack.peek();
		for(int i = 0; i < menuItems.length; i++)
			BaseCanvas.drawText(graphics, getString(menuItems[i]), 2, 8, 89 + 13 * i, 6, i == countB ? 0xFFFF00 : 0xAC9D00);

	}

	public final void parseConfig()
	{
		// Config layout: [0] is the title string, [1] the body string, [2] the option id (default
		// -1 for plain text), [3] the screen to return to (default 17), and a nonzero [4] turns on
		// auto-scroll.
		frameIndex = config[0];
		if(config.length > 2)
			gridHeight = config[2];
		else
			gridHeight = -1;
		if(config.length > 3)
			gridIndex = config[3];
		else
			gridIndex = 17;
		// Only string 47 gets the MIDlet-Version property formatted in, with "1.0" used when the
		// descriptor lacks it.
		if(47 != config[1])
			setText(getString(config[1]));
		else
		{
			String applicationVersion;
			if(null == (applicationVersion = BaseCanvas.midlet.getAppProperty("MIDlet-Version")))
				applicationVersion = "1.0";
			setText(BaseCanvas.format(getString(config[1]), new Object[] {applicationVersion}));
		}
		// This must come after setText, because setText clears busyB and fills messageLines, which
		// offsetT is measured from.
		if(config.length > 4 && config[4] != 0)
		{
			busyB = true;
			// The auto-scroll starts at 20.0 pixels per second in 16.16 fixed point (20 * 65536).
			scrollPos = 1310720;
			offsetS = 0;
			offsetT = BaseCanvas.toFixed(BaseCanvas.fontHeight(0) * messageLines.size() + 184);
		}
		updateButtons();
	}

	public final void showMessage(int frame, int text)
	{
		frameIndex = frame;
		gridHeight = -1;
		gridIndex = 17;
		setText(getString(text));
		updateButtons();
		BaseCanvas.serviceRepaint();
	}

	public final void updateButtons()
	{
		// An option id other than -1 means a choice screen with fixed commands instead of paging.
		if(-1 != gridHeight)
		{
			((BaseCanvas) this).setCommands(8, 9);
			return;
		}
		((BaseCanvas) this).setCommands(messageLines.size() <= gridWidth || busyB ? -1 : 6, 10);
	}

	public final void setText(String text)
	{
		if(null == text)
		{
			messageLines = null;
			return;
		} else
		{
			// Plain text uses font 0 and option screens use font 2. Setting text stops
			// auto-scroll.
			setItems(text, 210, 184, -1 == gridHeight ? 0 : 2);
			busyB = false;
			return;
		}
	}

	public final void clearText()
	{
		messageLines = null;
		((BaseCanvas) this).restoreCommands();
	}

	public final void handleOption(int option)
	{
		switch(option)
		{
		case 16: // '\020'
			openScreen(22, new int[] { 1 });
			return;

		case 31: // '\037'
			openScreen(19, new int[] { 31 });
			return;

		case 34: // '"'
			cooldowns2 = new int[0];
			itemNames2 = new String[0];
			openScreen(20, (int[])null);
			return;

		case 58: // ':'
			BaseCanvas.resetData();
			openScreen(gridIndex, (int[])null);
			return;
		}
	}

	public final void handleKey3(int dt)
	{
		if(isBackPressed())
		{
			// Back returns to gridIndex, passing confirmOptions only when the current option id is
			// 31.
			openScreen(gridIndex, gridHeight == 31 ? confirmOptions : null);
			return;
		}
		if(-1 != gridHeight)
		{
			if(BaseCanvas.isActionPressed(8) || BaseCanvas.isKeyPressed(-7))
				handleOption(gridHeight);
			return;
		} else
		{
			scroll(dt);
			return;
		}
	}

	public final boolean isBackPressed()
	{
		if(BaseCanvas.isKeyPressed(-6) || BaseCanvas.isKeyPressed(-8))
			return true;
		return false;
	}

	public final void scroll(int dt)
	{
		if(busyB)
		{
			// auto-scrolling text: up/down change the 16.16 fixed-point scroll speed
			if(BaseCanvas.isActionPressed(1))
				scrollPos -= 655360;
			else
			if(BaseCanvas.isActionPressed(6))
				scrollPos += 655360;
			// Clamps the speed to 0..40.0 in 16.16 (2621440 = 40 * 65536). Each key press changes
			// it by 10.0 (655360).
			scrollPos = Math.max(0, Math.min(scrollPos, 2621440));
			// scrollPos is a 16.16 speed in pixels per second, so 20.0 (1310720) at dt = 50 adds
			// 1.0 px (65536). At the 40.0 cap the product stays within int range only for dt up to
			// about 819 ms.
			offsetS += (scrollPos * dt) / 1000;
			// offsetT is the full text height plus the 184 px box, so the text wraps around only
			// after it has scrolled completely out of view.
			offsetS %= offsetT;
			return;
		}
		if(BaseCanvas.isActionPressed(1))
		{
			// Paging up snaps to a page boundary, e.g. with 10 lines per page, line 25 goes to 10.
			firstVisibleLine = Math.max(0, gridWidth * (firstVisibleLine / gridWidth - 1));
			if(firstVisibleLine + gridWidth < messageLines.size())
				((BaseCanvas) this).setCommandAt(0, 6);
			return;
		}
		if(BaseCanvas.isActionPressed(6) || BaseCanvas.isActionPressed(8) || BaseCanvas.isKeyPressed(-7))
		{
			int next;
			// Paging down moves only if more lines remain, and drops the down command once the
			// next page is the last.
			if((next = (firstVisibleLine + gridWidth < messageLines.size()) ? firstVisibleLine + gridWidth : firstVisibleLine) + gridWidth >= messageLines.size())
				((BaseCanvas) this).setCommandAt(0, -1);
			if(next != firstVisibleLine)
				firstVisibleLine = next;
		}
	}

	public final void paintList(Graphics graphics)
	{
		BaseCanvas.drawImage(graphics, 405, 120, 160);
		BaseCanvas.drawTextLines(graphics, BaseCanvas.wrapText(getString(frameIndex), 2, 240), 2, 120, 76, 3, 0xFE9807);
		if(null == messageLines)
			return;
		if(busyB)
		{
			paintScrolling(graphics);
			return;
		}
		int lineHeight = BaseCanvas.fontHeight(0);
		int end = Math.min(messageLines.size(), firstVisibleLine + gridWidth);
		// Option lines are centred vertically around y = 195.
		int top = 195 - end * lineHeight / 2;
		for(int i = firstVisibleLine; i < end; i++)
		{
			if(-1 != gridHeight)
			{
				BaseCanvas.drawText(graphics, (String)messageLines.elementAt(i), 2, 119, top + (i - firstVisibleLine) * lineHeight, 17, 0xFE9807);
				continue;
			}
			BaseCanvas.drawText(graphics, (String)messageLines.elementAt(i), 0, 14, 103 + (i - firstVisibleLine) * lineHeight, 20, 0xFE9807);
		}

		if(firstVisibleLine > 0)
			BaseCanvas.drawImage(graphics, 94, 120, 298);
		if(firstVisibleLine + gridWidth < messageLines.size())
			BaseCanvas.drawImage(graphics, 91, 120, 304);
	}

	public final void paintScrolling(Graphics graphics)
	{
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// clipRect only narrows the clip, so the caller's clip is saved first and restored after
		// drawing.
		graphics.clipRect(14, 103, 210, 184);
		int lineHeight = BaseCanvas.fontHeight(0);
		int scrolled = BaseCanvas.fromFixed(offsetS);
		for(int i = 0; i < messageLines.size(); i++)
			BaseCanvas.drawText(graphics, (String)messageLines.elementAt(i), 0, 14, 287 - scrolled + lineHeight * i, 20, 0xFE9807);

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void setItems(String text, int width, int height, int font)
	{
		firstVisibleLine = 0;
		gridWidth = height / BaseCanvas.fontHeight(font);
		messageLines = BaseCanvas.wrapText(text, font, width);
	}

	public final void startInput()
	{
		inputChar = '\0';
		textBuffer = new StringBuffer(emptyText.equals("") ? getString(60) : emptyText);
		inputString = textBuffer.toString();
		inputCursor = 8;
		((BaseCanvas) this).setCommands(emptyText != "" ? 3 : -1, emptyText != "" ? 7 : 10);
	}

	public final void cancelInput()
	{
		textBuffer = null;
		((BaseCanvas) this).restoreCommands();
	}

}
