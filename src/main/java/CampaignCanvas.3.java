import com.qq.sms.QQSMS;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CampaignCanvas extends BaseCanvas {
   public static int[] tempVector = new int[3];
   public static int[] tempVector2 = new int[3];
   public static int[] tempVector3 = new int[3];
   public static int[] tempRect = new int[4];
   public static int[] tempRect2 = new int[4];
   public int flags;
   public int status;
   public AudioManager audio;
   public int cursorX;
   public int cursorY;
   public int targetWidth;
   public int targetHeight;
   public int viewX;
   public int viewY;
   public int viewWidth;
   public int viewHeight;
   public int scrollOffset;
   public int tileSize = 16;
   public int[] stateArgs = null;
   public Unit playerUnit;
   public String[][] texts;
   private byte[] mapData;
   private byte[] layerData;
   private int[] tileTypes;
   public int wave = 0;
   private IntList eventList;
   private IntList objectIndex;
   private IntList objectData;
   public IntList triggerList;
   public int[] targetPos;
   public int ticks;
   public Vector messages;
   public int[][] grid;
   public int[][] effects;
   public String playerName = "";
   public int[][] levelResults;
   public int[] highScores;
   public String[] highScoreNames;
   public static int[][] levels;
   public static int[][] levelItems;
   public static int[][] levelExtras;
   public static String[] levelTitles;
   public static String[] levelDescriptions;
   public int[][] difficultySettings;
   public byte reachedLevel;
   public byte savedDifficulty;
   public byte currentLevel;
   public byte difficulty;
   public static int[] mainMenu = {29, 34, 18, 27, 28, 45, 16};
   public static int[] difficultyMenu = {43, 44};
   public static int[] playMenu = {30, 31, 35};
   public static int[] exitMenu = {20, 37};
   public static int[] restartMenu = {20, 39};
   public static int[] infoMenu = {20, 38};
   public static int[] optionsMenu = {21, 23, 25, 40};
   public static final int[][] menus = {optionsMenu, playMenu, infoMenu, exitMenu, difficultyMenu};
   // per menu: initial selection, then the two soft key labels (-1 keeps the current ones)
   public static final int[][] menuSettings = {{0, 14, 10}, {0, -1, 10}, {0, -1, -1}, {0, -1, -1}, {0, -1, 10}};
   public Stack menuStack = new Stack();
   public Stack menuSourceStack = new Stack();
   public int menuIndex = 0;
   public int menuScroll = 0;
   public int menuCommand = -1;
   public int hudMode = 0;
   public static final int[] levelCodes = {988430, 247815, -350022, 699809, 3861, -1367, 1931, 5453};
   public int frame;
   public int elapsed;
   public int levelIndex;
   public short spawnX;
   public short spawnY;
   public int timeLeft;
   public byte targetCount;
   public int[] bonuses = new int[7];
   public int kills;
   public int losses;
   public boolean inGame;
   public boolean inputLocked;
   private static final int[] specialIds = {77, 78, 82, 84, 87, 88};
   public Vector menuText;
   public int dialogX;
   public int dialogY;
   public int dialogWidth;
   public int dialogHeight;
   public int dialogState;
   public int dialogTimer;
   public StringBuffer inputBuffer;
   public byte selectedLevel = -1;
   private static final int[][] popupSpecs = {{2000, 0, 1123, 153, 16777215}};
   public int stageTimer;
   public int progress;
   public short[][] paths;
   public static QQSMS sms = null;
   public static int[] activeCodes = defaultCodes;

   public final void drawLayer(Graphics graphics, byte layer) {
      if(this.effects == null) {
         return;
      }

      if(layer != 3) {
         return;
      }

      // Assumes effects has at least 32 slots. A slot is skipped when entry 6 or 9 is -1, and
      // entry 9 is the animation drawn.
      for(int i = 0; i < 32; ++i) {
         int[] effect = this.effects[i];
         if(effect[6] != -1 && effect[9] != -1) {
            this.drawAnimation(graphics, effect[9], objectX(effect), objectY(effect));
         }
      }

   }

   public final void resetRecords() {
      this.levelResults = new int[levels.length][5];
      this.highScores = new int[0];
      this.highScoreNames = new String[0];
   }

   public final void storeLevelResult(int[] result) {
      // result must hold at least 5 ints, and currentLevel must index levelResults.
      System.arraycopy(result, 0, this.levelResults[this.currentLevel], 0, 5);
   }

   // Inserts the score into the sorted table (at most 5 entries) and returns its position.
   public final int insertHighScore(String name, int score) {
      int position = 0;
      int count = Math.min(5, this.highScores.length + 1);
      int[] scores = new int[count];
      String[] names = new String[count];
      int source = 0;

      for(int i = 0; i < scores.length; ++i) {
         // Old entries stay in descending order. The new score goes after every entry greater than
         // or equal to it, and once it is placed (source < i) only old entries follow. Example:
         // {90, 70, 50} plus 70 gives {90, 70, 70, 50} and returns 2. A score below all five kept
         // entries is dropped and 0 is returned.
         if(source < this.highScores.length && (score <= this.highScores[source] || source < i)) {
            scores[i] = this.highScores[source];
            names[i] = this.highScoreNames[source];
            ++source;
         } else {
            scores[i] = score;
            names[i] = name;
            position = i;
         }
      }

      this.highScores = scores;
      this.highScoreNames = names;
      return position;
   }

   public final int sumResults(int column) {
      int sum = 0;

      for(int i = 0; i < this.levelResults.length; ++i) {
         sum += this.levelResults[i][column];
      }

      return sum;
   }

   public final void readRecords(DataInputStream stream) throws IOException {
      this.playerName = stream.readUTF();
      this.highScores = readIntArray(stream);
      this.highScoreNames = readStringArray(stream);
      this.levelResults = readIntMatrix(stream);
   }

   public final void writeRecords(DataOutputStream stream) throws IOException {
      // The fields must be written in the same order that readRecords reads them.
      stream.writeUTF(this.playerName);
      writeIntArray(stream, this.highScores);
      writeStringArray(stream, this.highScoreNames);
      writeIntMatrix(stream, this.levelResults);
   }

   public final void clearResults() {
      this.levelResults = new int[levels.length][5];
   }

   public final void readLevels(DataInputStream stream) throws IOException {
      // Counts are read as shorts. The order of fields here is the file format.
      short count = stream.readShort();
      levels = new int[count][];
      levelItems = new int[count][];
      levelExtras = new int[count][];
      levelTitles = new String[count];
      levelDescriptions = new String[count];

      for(int i = 0; i < count; ++i) {
         int type = stream.readInt();
         levelTitles[i] = this.getString(stream.readInt());
         levelDescriptions[i] = this.getString(stream.readInt());
         levels[i] = new int[5];
         // the state entered for a level is 41 plus its type
         levels[i][0] = 41 + type;
         // Entries 1 to 4 become the state arguments passed by startLevel: the level index, then
         // the three ints read here.
         levels[i][1] = i;
         levels[i][2] = stream.readInt();
         levels[i][3] = stream.readInt();
         levels[i][4] = stream.readInt();
         levelItems[i] = new int[stream.readShort()];

         for(int j = 0; j < levelItems[i].length; ++j) {
            levelItems[i][j] = stream.readInt();
         }

         levelExtras[i] = new int[stream.readShort()];

         for(int j = 0; j < levelExtras[i].length; ++j) {
            levelExtras[i][j] = stream.readInt();
         }
      }

      // Difficulty rows follow the levels, each with exactly 9 ints, so getDifficultyValue takes
      // an index from 0 to 8.
      this.difficultySettings = new int[stream.readShort()][9];

      for(int i = 0; i < this.difficultySettings.length; ++i) {
         for(int j = 0; j < 9; ++j) {
            this.difficultySettings[i][j] = stream.readInt();
         }
      }

   }

   public final void resetProgress() {
      this.reachedLevel = 0;
      this.currentLevel = 0;
      this.selectedLevel = -1;
   }

   public final void advanceLevel() {
      // A level chosen from the list is played alone: finishing it returns to state 21 instead of
      // unlocking the next level.
      if(-1 != this.selectedLevel) {
         this.enterState(21, (int[])null);
         return;
      }

      this.reachedLevel = (byte)(this.currentLevel + 1);
      this.startLevel(false);
   }

   public final void startLevel(boolean retry) {
      this.currentLevel = this.reachedLevel;
      if(-1 != this.selectedLevel) {
         this.currentLevel = this.selectedLevel;
      }

      // Running past the last level enters state 24 instead of indexing levels.
      if(this.currentLevel >= levels.length) {
         this.enterState(24, (int[])null);
         return;
      }

      int[] level = levels[this.currentLevel];
      int stateId = level[0];
      int[] args = new int[level.length - 1];
      System.arraycopy(level, 1, args, 0, args.length);
      this.enterState(stateId, args);
      this.prepareStage(retry);
   }

   public final int getDifficultyValue(int index) {
      return this.difficultySettings[this.difficulty][index];
   }

   public final void showMainMenu() {
      if(null != this.stateArgs) {
         this.setMenu(this.stateArgs);
         return;
      }

      this.setMenu(mainMenu);
   }

   public final void closeMenu() {
      this.popMenu();
   }

   public final void drawMenu(Graphics graphics) {
      int[] ids = (int[])this.menuStack.peek();

      for(int i = 0; i < ids.length; ++i) {
         String text = this.getString(ids[i]);
         boolean selected = i == this.menuIndex;
         drawText(graphics, text, 2, 28, 236 + 13 * i, 6, selected ? 16685063 : 14380042);
         if(selected) {
            // The selection frame has a top, left and bottom line only, starting 7 px above the
            // text row. Image 415 closes its right edge.
            int width = textWidth(2, text) + 8;
            int top = 229 + 13 * i;
            int right = 24 + width - 1;
            int bottom = top + 14 - 1;
            graphics.setColor(16685063);
            graphics.drawLine(24, top, right, top);
            graphics.drawLine(24, top, 24, bottom);
            graphics.drawLine(24, bottom, right, bottom);
            drawImage(graphics, 415, 24 + width - 2, 236 + 13 * i);
         }
      }

   }

   public final void drawMenuScreen(Graphics graphics) {
      drawImage(graphics, 405, 120, 160);
      this.drawMenu(graphics);
   }

   public final void menuKeyPressed(int keyCode) {
      if(this.menuStack.empty()) {
         return;
      }

      int[] ids = (int[])this.menuStack.peek();
      if(null == ids) {
         return;
      }

      int previous = this.menuIndex;

      // getGameAction throws IllegalArgumentException for a key with no game action. The exception
      // is swallowed so the soft key checks below still run. Actions 1, 6 and 8 are UP, DOWN and
      // FIRE. Navigation is ignored while inputLocked is set, but the soft keys below are not.
      try {
         int gameAction = this.getGameAction(keyCode);
         if(!this.inputLocked) {
            switch(gameAction) {
            case 1:
               --this.menuIndex;
               break;
            case 6:
               ++this.menuIndex;
               break;
            case 8:
               this.menuCommand = ids[this.menuIndex];
               break;
            default:
               break;
            }
         }
      } catch (IllegalArgumentException e) {
      }

      // Key -8 picks the first of 17, 16 and 20 found in the visible menu. Key -6 only acts while
      // the second soft key shows label 10.
      if(keyCode == -8) {
         if(this.menuContains(17)) {
            this.menuCommand = 17;
         } else if(this.menuContains(16)) {
            this.menuCommand = 16;
         } else if(this.menuContains(20)) {
            this.menuCommand = 20;
         }
      } else if(keyCode == -6 && this.softKeys[1] == 10) {
         if(this.menuContains(17)) {
            this.menuCommand = 17;
         } else {
            this.menuCommand = 20;
         }
      } else if(keyCode == -7 && this.softKeys[0] != -1) {
         this.menuCommand = ids[this.menuIndex];
      }

      // Up and down can leave menuIndex at -1 or one past the end, so it is clamped here, not
      // wrapped. Soft keys are refreshed only when the selection actually moved.
      int[] current = (int[])this.menuStack.peek();
      this.menuIndex = Math.max(0, this.menuIndex);
      this.menuIndex = Math.min(this.menuIndex, current.length - 1);
      if(previous != this.menuIndex) {
         this.updateSoftKeys(current[this.menuIndex]);
      }

   }

   public final void updateSoftKeys(int command) {
      // Only the options menu changes soft keys per entry. Entry 40 gets labels 3 and 10, and any
      // other entry gets the options menu's own pair from menuSettings.
      if(optionsMenu == this.menuSourceStack.peek()) {
         switch(command) {
         case 40:
            this.setSoftKeys(3, 10);
            return;
         default:
            for(int i = 0; i < menus.length; ++i) {
               if(optionsMenu == menus[i]) {
                  this.setSoftKeys(menuSettings[i][1], menuSettings[i][2]);
                  return;
               }
            }
            break;
         }
      }

   }

   // Each option shows one of two entries depending on its current setting.
   public final void refreshToggles() {
      int oldId = 0;
      int newId = 0;
      // With A on, 22 becomes 21, so 21 shows while on and 22 while off. B (23/24) and C (25/26)
      // follow the same pattern.
      if(!isToggleA()) {
         oldId = 21;
         newId = 22;
      }

      if(isToggleA()) {
         oldId = 22;
         newId = 21;
      }

      // pushMenu copies only the visible ids, so the swap is made in every stacked copy and also
      // in the shared optionsMenu array, which later pushes filter again. The change to that
      // static array lasts for the rest of the run.
      this.replaceMenuId(oldId, newId);
      this.replaceInArray(oldId, newId, optionsMenu);
      int oldIdB = 0;
      int newIdB = 0;
      if(!isToggleB()) {
         oldIdB = 23;
         newIdB = 24;
      }

      if(isToggleB()) {
         oldIdB = 24;
         newIdB = 23;
      }

      this.replaceMenuId(oldIdB, newIdB);
      this.replaceInArray(oldIdB, newIdB, optionsMenu);
      int oldIdC = 0;
      int newIdC = 0;
      if(!isToggleC()) {
         oldIdC = 25;
         newIdC = 26;
      }

      if(isToggleC()) {
         oldIdC = 26;
         newIdC = 25;
      }

      this.replaceMenuId(oldIdC, newIdC);
      this.replaceInArray(oldIdC, newIdC, optionsMenu);
   }

   public final boolean isCommandVisible(int command) {
      switch(command) {
      case 25:
      case 26:
         return isToggleCAvailable();
      case 30:
         // 30 is offered only while a level has been reached and it is not past the last one. 40
         // additionally requires not being in a game.
         if(this.reachedLevel > 0 && this.reachedLevel < levels.length) {
            return true;
         }

         return false;
      case 33:
         if(this.bonuses[6] > 0) {
            return true;
         }

         return false;
      case 35:
         if(this.reachedLevel > 0) {
            return true;
         }

         return false;
      case 40:
         if(this.reachedLevel > 0 && this.reachedLevel < levels.length && !this.inGame) {
            return true;
         }

         return false;
      default:
         return true;
      }
   }

   public final boolean menuContains(int command) {
      int[] ids = (int[])this.menuStack.peek();

      for(int i = 0; i < ids.length; ++i) {
         if(ids[i] == command) {
            return true;
         }
      }

      return false;
   }

   public final void executeCommand(int command) {
      switch(command) {
      case 16:
         if(this.inGame) {
            this.pushMenu(infoMenu);
            return;
         }

         this.enterState(18, new int[]{49, 50, command});
         return;
      case 17:
         leaveGame();
         this.quitGame();
         return;
      case 18:
         this.pushMenu(optionsMenu);
         this.refreshToggles();
         return;
      case 19:
         this.pushMenu(exitMenu);
         return;
      case 20:
         // Leaving the difficulty menu after a level was picked returns to state 21. From the root
         // menu, back enters state 17. Otherwise it pops one menu.
         if(this.menuSourceStack.peek() == difficultyMenu && this.selectedLevel != -1) {
            this.enterState(21, (int[])null);
            return;
         }

         if(this.menuStack.size() == 1) {
            this.enterState(17, (int[])null);
            return;
         }

         this.popMenu();
         return;
      case 21:
      case 22:
         toggleA();
         this.refreshToggles();
         if(isToggleA()) {
            if(!this.inGame) {
               playTrack(0);
               return;
            }

            playTrack(0);
            return;
         }
         break;
      case 23:
      case 24:
         toggleB();
         this.refreshToggles();
         return;
      case 25:
      case 26:
         toggleC();
         this.refreshToggles();
         return;
      case 27:
         if(this.inGame) {
            this.inputLocked = true;
            this.showMessage(27, 46);
            return;
         }

         this.enterState(18, new int[]{27, 46});
         return;
      case 28:
         this.enterState(18, new int[]{28, 47, -1, 17, 0});
         return;
      case 29:
         this.pushMenu(playMenu);
         return;
      case 30:
         this.selectedLevel = -1;
         this.startLevel(false);
         return;
      case 31:
         this.selectedLevel = -1;
         this.pushMenu(difficultyMenu);
         return;
      case 32:
         this.pushMenu(restartMenu);
         return;
      case 33:
         this.difficulty = this.savedDifficulty;
         this.resetSession();
         this.startLevel(true);
         return;
      case 34:
         this.enterState(20, new int[]{0});
         return;
      case 35:
         this.enterState(21, (int[])null);
         return;
      case 37:
         if(this.inGame) {
            this.quitGame();
         } else {
            this.resetSession();
         }

         this.enterState(17, (int[])null);
         return;
      case 38:
         this.enterState(22, new int[]{1});
         return;
      case 39:
         if(this.inGame) {
            // Restarting from inside a game also pops one soft key pair before the level starts
            // again.
            this.quitGame();
            this.popSoftKeys();
         } else {
            this.resetSession();
         }

         this.startLevel(false);
         return;
      case 40:
         this.enterState(19, new int[]{40});
         return;
      case 41:
         this.enterStateWithData(3, (Object[])null);
         break;
      case 43:
      case 44:
         // The selected row becomes the row of difficultySettings, so difficultyMenu order must
         // match those rows. Both entries are always visible, so the visible index equals the row.
         this.difficulty = (byte)this.menuIndex;
         if(this.selectedLevel != -1) {
            this.startLevel(false);
            return;
         }

         if(this.reachedLevel > 0 && this.reachedLevel < levels.length) {
            this.enterState(18, new int[]{49, 51, 31});
            return;
         }

         this.enterState(19, new int[]{31});
         return;
      case 45:
         try {
            midlet.platformRequest(sms.getGameCenterUrl());
            return;
         } catch (Exception e) {
            return;
         }
      default:
         break;
      }

   }

   public final void newGame(byte unused) {
      setGameActive(true);
      this.resetProgress();
      this.clearResults();
      // Kept so that a retry (command 33) can restore it after the difficulty menu has changed
      // difficulty.
      this.savedDifficulty = this.difficulty;
      this.startLevel(false);
      playTrack(0);
   }

   public final void replaceMenuId(int oldId, int newId) {
      for(int i = 0; i < this.menuStack.size(); ++i) {
         this.replaceInArray(oldId, newId, (int[])this.menuStack.elementAt(i));
      }

   }

   public final void replaceInArray(int oldId, int newId, int[] array) {
      for(int i = 0; i < array.length; ++i) {
         if(array[i] == oldId) {
            array[i] = newId;
         }
      }

   }

   // Copies the visible commands of src into dst (if given) and returns their count.
   public final int filterMenu(int[] src, int[] dst) {
      // dst may be null to only count. When given, it must hold at least the returned count.
      int count = 0;

      for(int i = 0; i < src.length; ++i) {
         if(this.isCommandVisible(src[i])) {
            if(dst != null) {
               dst[count] = src[i];
            }

            ++count;
         }
      }

      return count;
   }

   public final void setMenu(int[] ids) {
      this.menuStack.removeAllElements();
      this.menuSourceStack.removeAllElements();
      this.menuIndex = 0;
      this.menuScroll = 0;
      this.pushMenu(ids);
      // Any text set by pushMenu for the restart, exit or info menu is dropped here, so a root
      // menu set this way shows none.
      this.menuText = null;
   }

   public final void pushMenu(int[] ids) {
      // filterMenu runs twice, once to size the array and once to fill it, so isCommandVisible
      // must answer the same on both passes. The filtered copy goes on menuStack and the original
      // array on menuSourceStack. Later lookups compare that original by identity, so callers must
      // pass the static menu arrays themselves for menuSettings and the texts to apply.
      int[] visible = new int[this.filterMenu(ids, (int[])null)];
      this.filterMenu(ids, visible);
      this.menuStack.push(visible);
      this.menuSourceStack.push(ids);
      this.menuScroll = 0;
      this.menuIndex = 0;

      // menuSettings is indexed in parallel with menus. Soft keys are pushed only when one label
      // is not -1, and popMenu pops under the same test, which keeps the soft key stack balanced.
      for(int i = 0; i < menus.length; ++i) {
         if(ids == menus[i]) {
            this.menuIndex = menuSettings[i][0];
            if(menuSettings[i][1] != -1 || menuSettings[i][2] != -1) {
               this.pushSoftKeys(menuSettings[i][1], menuSettings[i][2]);
            }
            break;
         }
      }

      int textId = -1;
      if(restartMenu == ids) {
         textId = 52;
      } else if(exitMenu == ids) {
         textId = 53;
      } else if(infoMenu == ids) {
         textId = 50;
      }

      if(textId != -1) {
         this.menuText = wrapText(this.getString(textId), 2, 210);
      }

   }

   public final void popMenu() {
      // The source array is read before popping because it decides whether this menu pushed soft
      // keys. menuIndex restarts at 0 rather than returning to the earlier selection.
      int[] ids = (int[])this.menuSourceStack.peek();
      this.menuStack.pop();
      this.menuSourceStack.pop();
      this.menuScroll = 0;

      for(int i = 0; i < menus.length; ++i) {
         if(ids == menus[i]) {
            if(menuSettings[i][1] != -1 || menuSettings[i][2] != -1) {
               this.popSoftKeys();
            }
            break;
         }
      }

      this.menuIndex = 0;
      this.menuText = null;
   }

   public final void showMenuState(int[] ids) {
      this.initState(17, (int[])null);
      this.pushMenu(ids);
   }

   public final void restoreCharge() {
      Unit unit = Unit.active;
      // Column 8 of the stats row for the unit's level is its full charge.
      unit.charge = Unit.active.type.stats[unit.level][8];
   }

   public final void drawHud(Graphics graphics) {
      if(this.isHudHidden()) {
         return;
      }

      // The arrow shows only while targetPos[2] is 0 and for the first 500 of elapsed.
      if(this.targetPos[2] == 0 && this.elapsed < 500) {
         // arrow pointing from the player towards the target
         computeOffset(tempVector, this.targetPos, this.playerUnit.cell);
         int direction = normalizeDirection(directionOf(tempVector));
         short[] frames = getAnimation(95)[0];
         drawImage(graphics, frames[directionIndex(direction, frames.length, false)], 120, 160);
      }

      switch(this.hudMode) {
      case 1:
         drawImage(graphics, 356, 0, 0);
         drawImage(graphics, 357, 240, 0);
         if(null != this.playerUnit) {
            // The painted width grows as health drops. At 75 of 100, lost = 28 * 75 / 100 = 21, so
            // 7 px are painted from x = 51. At full health nothing is painted.
            int lost = 28 * this.playerUnit.health / this.playerUnit.type.maxHealth();
            graphics.setColor(1325063);
            graphics.fillRect(30 + lost, 5, 28 - lost, 7);
            // Energy uses the same scheme on 24 px, starting at x = 34.
            int energyLost = 24 * Unit.energy / Unit.maxEnergy();
            graphics.setColor(1325063);
            graphics.fillRect(34 + energyLost, 15, 24 - energyLost, 7);
            drawImage(graphics, 396 + this.playerUnit.level, 240, 0);
            if(this.playerUnit.type.stats[this.playerUnit.level][13] > 0) {
               drawText(graphics, Integer.toString(this.playerUnit.getAmmo()), 0, 207, 8, 3, 16510218);
               drawText(graphics, Integer.toString(this.playerUnit.getReserve()), 0, 224, 8, 3, 16510218);
            }
         }

         if(this.timeLeft > 0) {
            drawImage(graphics, 346, 221, 32);
            // substring(1) drops the first character of the formatted time.
            drawText(graphics, this.formatTime(this.timeLeft, false, true, true, false).substring(1), 0, 221, 32, 3, 16448512);
            return;
         }
         break;
      case 2:
         drawImage(graphics, 384, 0, 0);
         drawImage(graphics, 385, 240, 0);
         if(Unit.active != null) {
            int level = Unit.active.level;
            // The bar grows leftward from x = 232 up to 62 px. Column 8 of the stats row is the
            // full charge, so half charge paints 31 px from x = 201.
            int charge = 62 * Unit.active.charge / Unit.active.type.stats[level][8];
            graphics.setColor(1325063);
            graphics.fillRect(232 - charge, 5, charge, 8);
            // While Unit.stateTimer is above 500, lost is 0 and the full 28 px are painted.
            int lost = Unit.stateTimer > 500 ? 0 : 28 * Unit.active.health / Unit.active.type.maxHealth();
            graphics.setColor(1325063);
            graphics.fillRect(30 + lost, 5, 28 - lost, 7);
            return;
         }
         break;
      case 3:
         drawImage(graphics, 354, 0, 0);
         return;
      case 4:
         drawImage(graphics, 350, 0, 0);
         if(null != this.playerUnit) {
            int lost = 28 * this.playerUnit.health / this.playerUnit.type.maxHealth();
            graphics.setColor(1325063);
            graphics.fillRect(30 + lost, 5, 28 - lost, 7);
         }

         drawImage(graphics, 629, 185, 302);
         // Progress 40 gives 9 * 40 / 80 = 4 segments. From 80 upward the count is capped at 9.
         int segments = Math.min(9, 9 * this.progress / 80);

         for(int i = 0; i < segments; ++i) {
            drawImage(graphics, 635 + i, 185, 302);
         }
         break;
      default:
         break;
      }

   }

   // Draws an optional background image, then a second image clipped to the given rectangle.
   public final void drawClipped(Graphics graphics, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int backgroundId, int imageId) {
      int oldClipX = graphics.getClipX();
      int oldClipY = graphics.getClipY();
      int oldClipWidth = graphics.getClipWidth();
      int oldClipHeight = graphics.getClipHeight();
      if(backgroundId >= 0) {
         drawImage(graphics, backgroundId, x, y);
      }

      // clipRect intersects with the current clip, so the image never draws outside the caller's
      // clip. The old clip is restored for later drawing.
      graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
      drawImage(graphics, imageId, x, y);
      graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
   }

   public final void start() {
      activeCodes = levelCodes;
      this.hudMode = 1;
      this.viewX = 0;
      this.viewY = 0;
      this.viewWidth = screenWidth;
      this.viewHeight = screenHeight;
      this.targetWidth = this.viewWidth;
      this.targetHeight = this.viewHeight;
      this.flags |= 4097;
      this.levelIndex = this.currentLevel;
      this.frame = 0;
      this.clearLevel();
      this.audio.setTrack(this.stateArgs[1]);
      this.setProgress(100);

      for(int i = 0; i < levelItems[this.levelIndex].length; ++i) {
         grantItem(levelItems[this.levelIndex][i]);
      }

      loadAssets(true, 100, 800);
      this.initLevel();

      try {
         // stateArgs[1] is the music track, and stateArgs[2] selects the entry in Levels.bin.
         DataInputStream stream = openResource("/Levels.bin", this.stateArgs[2]);
         this.readLevel(stream);
         this.setProgress(850);
         this.readObjects(stream);
         stream.close();
      } catch (Exception e) {
      }

      this.setProgress(900);
      this.initPhase((byte)1);
      this.setProgress(950);
      this.createUnits(-1, 34, this.bonuses[6], 0);
      if(this.bonuses[6] > 0) {
         this.applyBonus();
      }

      this.refreshView(true);
      this.focusUnit(0, false);
      this.setProgress(1000);
      this.elapsed = 0;
      this.timeLeft = 0;
      Unit.resetAll();
      Unit unit;
      if((unit = this.findUnitByDefId(47)) != null) {
         unit.activate();
      }

      // Runs after readObjects has filled objectIndex and objectData.
      this.countTargets();
   }

   private void countTargets() {
      this.targetCount = 0;

      for(int i = 0; i < this.objectIndex.size; ++i) {
         int offset = this.objectIndex.items[i];
         // Each objectIndex entry is an offset into objectData. A target is a record of type 11
         // whose fourth int is 37. targetCount is a byte, so more than 127 targets wrap.
         if(this.objectData.items[offset + 0] == 11 && this.objectData.items[offset + 1 + 2] == 37) {
            ++this.targetCount;
         }
      }

   }
}
