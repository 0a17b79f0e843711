/*
 * A single game-object type whose behaviour is switched on by bits of `group`, copied from the
 * template's fieldBits, and by runtime `flags`. update(delta) runs each enabled subsystem in a
 * fixed order: player input and interaction, driving, the boss, the pop-up timer, path and attack
 * actions, velocity, collision, doors, animation, looping effects and falling. paint(g,
 * layerIndex) dispatches the same way for each draw layer. State has two levels: a base state set
 * by setState and a temporary state from setTemporaryState that expires with its animation, and
 * each adds its ObjectTemplate.stateFlags bits to `flags`. The many static scratch vectors and the
 * boss, aim and driving fields are shared by every instance, so their values only hold within one
 * call chain.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit {
  /**
   * Current template; changeTemplate swaps it and resets animation and speeds, and most behaviour
   * reads its tables directly.
   */
  public ObjectTemplate stats;
  public int uid = -1;
  public short health;
  public byte kind;
  /**
   * Runtime flag bits, seeded from stats.attrFlags. Most checks OR them with stats.attrFlags, so a
   * bit set in the template stays in effect even after it is cleared here; bit 8 is set by kill
   * and treated as dead throughout.
   */
  public int flags;
  /**
   * Read as the denominator of the seize progress percentage, so an owner reached through
   * seizeTick needs a nonzero value.
   */
  public int timer;
  public byte layer;
  /**
   * getState returns currentState when it is nonzero and baseState otherwise; stateLeft counts the
   * temporary state down in update, and stateLocked (set by forceState) makes both setters ignore
   * calls.
   */
  private int baseState = 1;
  private int lastState = 0;
  private int currentState = 0;
  private int stateLeft = 0;
  private boolean stateLocked = false;
  public byte pendingEffect = -1;
  /**
   * When blinkPeriod is nonzero, paint skips every other period of blinkTime; zero means always
   * drawn.
   */
  public int blinkPeriod = 0;
  public int blinkTime = 0;
  public int cooldown = 0;
  public int moveSpeed;
  /**
   * Behaviour bits from stats.fieldBits; hasFlag tests them by bit index, and setFlag can only
   * restore bits that the template had.
   */
  public int group;

  /**
   * Static scratch vectors shared by all units. A value a method leaves in one is overwritten by
   * the next call that uses the same array, for example screenPos in getPosition and sweepMove.
   */
  public static int[] tempVec = new int[3];
  public static int[] scratchB = new int[3];
  public static int[] screenPos = new int[3];
  public static int[] scratchD = new int[3];
  public static int[] scratchE = new int[3];
  public static int[] scratchF = new int[3];
  public static int[] scratchG = new int[3];
  public static int[] scratchH = new int[3];
  /**
   * Rectangles with the minimum x and y at indices 0 and 1 and the maximum at 2 and 3, as
   * containsPoint fills them.
   */
  public static int[] cellBox = new int[5];
  public static int[] cellBoxAlt = new int[5];
  /**
   * Shared shield pool drained by absorbDamage for every unit whose template has attribute 0x800.
   */
  public static short shieldEnergy;

  //Frames
  public int angle;
  /**
   * Starts at a value no normalized angle has, so the first updateAnim always computes frameIndex.
   */
  public int lastAngle = Integer.MIN_VALUE;
  public int[] position = new int[3];
  public int[] lastPosition = new int[3];
  /**
   * One frame list per facing direction; frameIndex picks the list and frameTick/frameLength pick
   * a frame within it.
   */
  public short[][] frames;
  public byte frameIndex;
  public int frameTick;
  public int frameLength;
  public short frameId;
  /**
   * Four diagonal directions whose x and y components have equal magnitude; resolveCollision tries
   * sliding along each.
   */
  public static final int[][] directions =
    {{46340,  46340, 0},
     {46340, -46340, 0},
     {-46340,  46340, 0},
     {-46340, -46340, 0}};

  /**
   * For the player, the object currently being interacted with, chosen each idle tick in think;
   * state then tracks the interaction, with 0 meaning none and 1000 meaning finished.
   */
  public Unit owner;
  public int state;
  /**
   * Interaction time on the owner, used as seize progress; for doors it is the opening progress
   * from 0 to 1000.
   */
  public int stateTime;
  /**
   * Used differently per role: the seize gauge from 0 to 1000, a door's signed speed of ±500 per
   * second, a spawn counter in activateOwner, and the event value passed when a follow ends.
   */
  public int speedTimer = 0;
  public int[] clipBox = new int[5];

  /**
   * Lets steerByInput show temporary state 4 at most once per new movement.
   */
  public static boolean cellAvailable;
  /**
   * tickCounter cycles from 0 to 999 ms while a capturable target is tracked; tickLimit marks the
   * start of the last tracker frame.
   */
  public static int tickCounter;
  public static int tickLimit;
  public static short[] iconFrames;
  /**
   * Seize balance from 0 to 1000; leaving that range ends the struggle phase.
   */
  public static int rate;
  public static int[] savedPos = new int[3];
  private static int soundTimer;
  private static int savedAngle;
  private static int aimTurn;
  private static int aimDistance;
  private static int[] aimPoint = new int[3];
  /**
   * Counts down from 30 in countDown, and paintBossMarkers draws it as a fraction of 30.
   */
  private int moveOrder = 30;

  //Pathing
  public int[][] path;
  /**
   * Path rows hold x, y, z, a point type (2 wraps the path, 4 stops at that point) and, at index
   * 4, the cumulative distance from the first point; pathPos and pathLength use the same distance
   * units.
   */
  public int pathPos;
  public int pathLength;
  public boolean pathDone;
  /**
   * Signed; a negative speed walks backwards, and pathAtEnd then checks for position 0.
   */
  public int pathSpeed;
  public int[] tData = null;
  /**
   * Action bits: 2 moves along path, 4 attacks, and 0x10 together with 2 follows parent.
   */
  public int actionMask = 0;
  public Unit parent;
  private int phase;
  private boolean dormant;
  public int weaponIndex;
  public int[] reserveAmmo;
  public int[] clipAmmo;
  public int[] weaponOrder;
  public int[] velocity = new int[3];
  public Unit target = null;
  /**
   * Candidates from the last pooled updateTargets; targetIndex is the position of target among
   * them and nextTarget cycles it.
   */
  private Vector targets = new Vector();
  private int targetIndex = 0;
  /**
   * Index of the looping effect that bindEffect started for this unit, or -1.
   */
  public int effectSlot = -1;

  public static byte savedPlayerKind;
  public static boolean savedPlayerFlag;
  public boolean visible;

  /**
   * Angles added to the vehicle's heading in stopDriving, tried in this order: two, three, one and
   * zero times 102944.
   */
  private static final int[] offsets = {205888, 308832, 102944, 0};
  /**
   * The vehicle the player is driving, or null; driveTick only reads input for this unit.
   */
  public static Unit activeUnit;
  private static int aimAngle;
  private static int aimTarget;
  private static int flashTimer = 0;
  private static Unit helper;
  public static int stateTimer;
  private int fireTimer;
  /**
   * Damage needed for each boss hit reaction, indexed by bossStage - 1.
   */
  private static final int[] stageDamageLimits = {400, 300, 200, 100};

  //Boss
  public static Unit bossUnit;
  /**
   * Boss home point, taken from the first point of the boss's loaded path.
   */
  private static int bossStartX;
  private static int bossStartY;
  private static int[][] bossPath;
  private static int bossPatrolPos;
  /**
   * Boss countdown: the intro fills it to 10000 * bossStage / 4 and it drains at 500 per second
   * during patrol.
   */
  public static int total;
  private static int bossMode;
  private static int bossStage;
  private static int bossTimer;
  private static int bossHealth;
  private static int bossDamageTaken;
  /**
   * Milliseconds a pop-up unit may stay in state 1 before updateElapsed trips it.
   */
  public static int popUpTime;

  private int elapsed;

  /**
   * Setting lastPosition too leaves nothing for the next resolveCollision to sweep, so the jump is
   * not tested for collisions.
   */
  public final void setPositionAndLast(int[] v) {
    setPositionFrom(v);
    BaseCanvas.copyVec(lastPosition, position);
  }

  //mode 0: world position, 1: screen position, 2: offset in front for the player
  public final void getPosition(int[] v, int mode) {
    // Mode 1 falls through into default and returns, so only v[0] and v[1] are written. Mode 2 on
    // a unit that is not the player ends in the plain copy below.
    switch (mode) {
      case 0:
        break;
      case 1:
        v[0] = CampaignCanvas.projectXOf(position);
        v[1] = CampaignCanvas.projectYOf(position);
      default:
        return;
      case 2:
        if (stats.isPlayer()) {
          // computeOffset leaves its result in the static BaseCanvas.offsetX/offsetY, here a point
          // 98304 units ahead along the facing.
          BaseCanvas.computeOffset(angle, 98304);
          v[0] = position[0] + BaseCanvas.offsetX;
          v[1] = position[1] + BaseCanvas.offsetY;
          v[2] = position[2];
          return;
        }
        break;
    }
    v[0] = position[0];
    v[1] = position[1];
    v[2] = position[2];
  }

  public final void setPositionFrom(int[] v) {
    setPosition(v[0], v[1], v[2]);
  }

  public final void setPosition(int x, int y, int z) {
    position[0] = x;
    position[1] = y;
    position[2] = z;
  }

  public final void setAngle(int a) {
    angle = BaseCanvas.normalizeAngle(a);
  }

  /**
   * Chebyshev distance on x and y, ignoring z: dx 3 and dy -5 give 5. Used for the cheap range
   * checks in canTarget and updateTargets.
   */
  public final int distanceTo(Unit other) {
    return Math.max(Math.abs(other.position[0] - position[0]), Math.abs(other.position[1] - position[1]));
  }

  public final int distanceToPoint(int[] v) {
    return Math.max(Math.abs(v[0] - position[0]), Math.abs(v[1] - position[1]));
  }

  /**
   * Uses BaseCanvas.distance on the x and y differences rather than the larger axis, unlike
   * distanceTo.
   */
  public final int rangeTo(Unit other) {
    return BaseCanvas.distance(other.position[0] - position[0], other.position[1] - position[1]);
  }

  public final void reset() {
    updateAnim(0);
  }

  /**
   * Each animation row is {state, animation id, length, overlay frame}. On a state change since
   * the last update the matching row is loaded; otherwise frameTick advances according to the
   * state's mode. If no row matches, the previous frames stay in use.
   */
  public final void updateAnim(int delta) {
    if (0 == stats.animations.length)
      return;

    int current;
    // lastState is written at the end of update, and changeTemplate zeroes it, which forces a
    // reload here.
    if ((current = getState()) != lastState) {
      for (int i = 0; i < stats.animations.length; i++) {
        int[] anim;
        if ((anim = stats.animations[i])[0] == current) {
          frames = BaseCanvas.getAnimation(anim[1]);
          frameTick = 0;
          frameLength = anim[2];
          frameId = (short) anim[3];
          break;
        }
      }
    } else {
      switch (ObjectTemplate.animModes[current]) {
        case 0: //loop
          frameTick += delta;
          frameTick %= frameLength;
          break;
        case 1:
          // Mode 1 only wraps and never advances, so the frame is held.
          frameTick %= frameLength;
          break;
        case 2: //stay on last frame
          // Example: frameLength 500, frameTick 480, delta 50 gives 499, and the last frame stays.
          frameTick = Math.min(frameTick + delta, frameLength - 1);
          break;
        default:
          break;
      }
    }

    if (null != frames && 0 != frames.length) {
      // The direction is recomputed only when the angle or the state changed; bit 8 of stats.flags
      // is passed to directionIndex as an option.
      if (angle != lastAngle || current != lastState)
        frameIndex = (byte) BaseCanvas.directionIndex(angle, frames.length, (stats.flags & 8) != 0);
    }
  }

  public final void paintAnim(Graphics g, byte layerIndex) {
    // Layer 2 gets the overlay frame from the animation row, whatever layer the unit is on.
    if (layerIndex == 2 && frameId != -1) {
      getPosition(screenPos, 1);
      CampaignCanvas.queueDraw(g, frameId, screenPos[0], screenPos[1]);
    }

    if (layerIndex != layer)
      return;

    if (null != frames && 0 != frames.length) {
      short[] dirFrames;
      if ((dirFrames = frames[frameIndex]).length == 0)
        return;
      // The frame is picked in proportion to the elapsed time: 4 frames, frameLength 400 and
      // frameTick 250 give index 2.
      short frame = dirFrames[frameTick * dirFrames.length / frameLength];
      getPosition(screenPos, 1);
      boolean underground = position[2] < 0;
      if (underground) {
        //clip the sprite at ground level
        BaseCanvas.saveClip(g, cellBox);
        // The clip box is the sprite drawn position[2] >> 12 lower, so only the part above ground
        // level stays visible.
        BaseCanvas.getSpriteBounds(frame, screenPos[0], screenPos[1] + (position[2] >> 12), cellBoxAlt, 0);
        BaseCanvas.setClip(g, cellBoxAlt);
      }
      BaseCanvas.setDrawPalette(stats.palette);
      CampaignCanvas.queueDraw(g, frame, screenPos[0], screenPos[1]);
      BaseCanvas.setDrawPalette(-1);

      if (underground) //restore previous clip
        BaseCanvas.restoreClip(g, cellBox);
    }
  }

  /**
   * Length of the first animation row for the state, or 0; setTemporaryState refuses any state for
   * which this is 0.
   */
  public final int getStateDuration(int id) {
    if (null == stats.animations)
      return 0;

    for (int i = 0; i < stats.animations.length; i++)
      if (id == stats.animations[i][0])
        return stats.animations[i][2];

    return 0;
  }

  /**
   * Returns false when no frames are loaded, and paintProgress then draws nothing.
   */
  public final boolean getBounds(int[] bounds) {
    if (null != frames && 0 != frames.length) {
      short[] dirFrames;
      short frame = (dirFrames = frames[frameIndex])[frameTick * dirFrames.length / frameLength];
      getPosition(screenPos, 1);
      BaseCanvas.getSpriteBounds(frame, screenPos[0], screenPos[1], bounds, 0);
      return true;
    }
    return false;
  }

  public final boolean resolveCollision(int delta) {
    int remaining;
    // A sweep from last tick's position to the current one; a positive result means the move was
    // blocked partway.
    if ((remaining = sweepMove(lastPosition, position, scratchD, -1)) <= 0)
      return true;
    // scratchD holds the last free point and scratchH the part of the move that was lost; the unit
    // is pulled back to that free point before trying to slide.
    BaseCanvas.subtractXY(scratchH, position, scratchD);
    setPositionFrom(scratchD);
    boolean blocked = true;
    if (stats.slides) {
      int best = Integer.MAX_VALUE;
      //try sliding along the diagonals
      for (int i = 0; i < directions.length; i++) {
        int along;
        // Only diagonals pointing along the lost motion are tried, moved by the length of its
        // component on them.
        if ((along = BaseCanvas.dot(directions[i], scratchH)) > 0) {
          BaseCanvas.scaleVec(scratchF, directions[i], along);
          BaseCanvas.addXY(scratchG, scratchD, scratchF);
          int left;
          // A slide counts only if it got further than being stuck (left below along) and beats
          // earlier slides; a fully free slide ends the search and avoids stopCurrent.
          if ((left = sweepMove(scratchD, scratchG, scratchF, -1)) < along && left < best) {
            setPositionFrom(scratchF);
            best = left;
            if (0 == left) {
              blocked = false;
              break;
            }
          }
        }
      }
    }
    if (blocked)
      stopCurrent();
    return false;
  }

  //moves from start towards end in tile-sized steps; returns the distance left when blocked, else 0
  public final int sweepMove(int[] start, int[] end, int[] reached, int unitKind) {
    // The path is sampled in steps no longer than the smaller tile size: length 100 and step 32
    // give 4 samples. If sample 3 hits, the result is 100 - 2 * 100 / 4 = 50 and reached keeps
    // sample 2.
    if (start[0] == end[0] && start[1] == end[1])
      return 0;
    int length = BaseCanvas.distance(start[0] - end[0], start[1] - end[1]);
    int step = Math.min(CampaignCanvas.instance.tileWidth, CampaignCanvas.instance.tileHeight);
    int count = (length + step - 1) / step;

    BaseCanvas.copyVec(reached, start);
    for (int i = 1; i <= count; i++) {
      BaseCanvas.interpolate(screenPos, start, end, 0, count, i);
      // The collision mode is set to 1 for sliding units only during this query and put back to 0
      // straight after.
      AudioPlayer.setCollisionMode(stats.slides ? 1 : 0);
      Object hit = CampaignCanvas.instance.findSpriteAt(screenPos[0], screenPos[1], stats.radiusX, true, true, this, unitKind, stats.ignoreFlags);
      AudioPlayer.setCollisionMode(0);
      // Hits on an AudioPlayer whose hitKind bit is in stats.ignoreMask do not block.
      if (null != hit && hit instanceof AudioPlayer && 0 != (stats.ignoreMask & 1 << AudioPlayer.hitKind))
        hit = null;
      if (null != hit)
        return length - (i - 1) * length / count;
      BaseCanvas.copyVec(reached, screenPos);
    }
    return 0;
  }

  public final void stopCurrent() {
    // Units with path or attack action bits stop those actions; others just go back to idle state
    // 1.
    if (0 != (group & 0xa0)) {
      stopActions();
      return;
    }
    setState(1);
  }

  public final void activateOwner(int delta) {
    if (1 == state) {
      // The owner's counter cycles through spawnParams[0] values. The spawned unit's animation
      // length becomes the owner's cooldown.
      int frame = ++owner.speedTimer % owner.stats.spawnParams[0];
      CampaignCanvas.instance.addTimedEvent(0, -1, 17, owner.uid, frame);
      int spawnId;
      if ((spawnId = owner.stats.spawnParams[1]) >= 0) {
        Unit spawned = CampaignCanvas.instance.spawnUnitShown(spawnId, false, 0, owner.position);
        owner.cooldown = spawned.getStateDuration(spawned.getState());
      }
      // Setting 1000 makes the calling updateState end the interaction in the same tick.
      state = 1000;
    }
  }

  public final void paintDefault(Graphics g, int x, int y) {
    paintIcon(g, 4, true);
  }

  public final void syncToOwner() {
    // lastPosition is copied as well so that the snap onto the owner is not swept for collisions.
    setAngle(owner.angle);
    setPositionFrom(owner.position);
    BaseCanvas.copyVec(lastPosition, position);
    CampaignCanvas.instance.addTimedEvent(0, -1, 17, owner.uid, 1);
  }

  public final void detach() {
    CampaignCanvas.instance.addTimedEvent(0, -1, 17, owner.uid, 0);
  }

  public final void updateTick(int delta) {
    if (state > 0) {
      int d = CampaignCanvas.instance.readDirection();
      // Any direction input other than the owner's facing ends the interaction.
      if (Integer.MIN_VALUE != d && d != owner.angle)
        state = 1000;
    }
  }

  public final void updateBlink(int delta) {
    if (state > 0) {
      setPositionFrom(owner.position);
      // The base state is forced to 11 before act; if firing replaces it with a temporary state,
      // flag bit 2 is cleared instead of set.
      setState(11);
      act(delta, true);
      if (11 == getState()) {
        flags |= 2;
        return;
      }
      flags &= ~2;
    }
  }

  public final void drawBlink(Graphics g, int x, int y) {
    if (state == 0)
      paintIcon(g, 4, true);
  }

  public final void beginSeize() {
    // The owner goes to state 2 on layer 4 while this unit's animation and collision group bits
    // are cleared. The current position goes to savedPos before the unit snaps onto the owner, and
    // exitSeize restores it.
    owner.setState(2);
    owner.layer = 4;
    soundTimer = 0;
    setFlag(0, false);
    flags |= 1;
    setFlag(2, false);
    getPosition(savedPos, 0);
    setPositionFrom(owner.position);
    kind = 0;
    owner.kind = 2;
    CampaignCanvas.instance.hudMode = 3;
    CampaignCanvas.instance.addTimedEvent(0, -1, 17, owner.uid, 1);
  }

  public final void exitSeize() {
    owner.setState(1);
    owner.layer = 3;
    // setFlag(2, true) comes after the position is restored, so its lastPosition copy covers the
    // return jump.
    setFlag(0, true);
    flags &= ~1;
    setPositionFrom(savedPos);
    setFlag(2, true);
    owner.kind = 0;
    kind = 2;
    CampaignCanvas.instance.hudMode = 1;
    CampaignCanvas.instance.addTimedEvent(0, -1, 17, owner.uid, 0);
    setState(1);
  }

  public final void seizeTick(int delta) {
    // Phase 1: while key 8 is held the owner runs its path at full speed; at the end the path is
    // reversed and phase 2 starts with gauge and rate at 500.
    if (state == 1 && BaseCanvas.isKeyDown(8)) {
      owner.setSpeedPercent(100);
      if (owner.advancePath(delta)) {
        owner.reversePath();
        state++;
        rate = 500;
        speedTimer = 500;
      }
      setPositionFrom(owner.position);
      return;
    }

    if (state == 2) {
      // The gauge drains at a difficulty-scaled 300 per second and refills at 600 per second while
      // key 8 is held, then is clamped to 0..1000.
      speedTimer -= BaseCanvas.mulFixed(CampaignCanvas.instance.getDifficultyValue(7), 300 * delta / 1000);
      int progress = Integer.MAX_VALUE;
      if (BaseCanvas.isKeyDown(8)) {
        speedTimer += BaseCanvas.mulFixed(CampaignCanvas.instance.getDifficultyValue(7), 600 * delta / 1000);
        owner.stateTime += delta;
        // Progress is the owner's remaining time in percent: timer 5000 and stateTime 1250 give
        // 75.
        progress = Math.max(0, 100 * (owner.timer - owner.stateTime) / owner.timer);
        CampaignCanvas.instance.addTimedEvent(0, -1, 28, owner.uid, progress);
        CampaignCanvas.instance.shakeOffsetX = BaseCanvas.random(32768) - 16384;
        CampaignCanvas.instance.shakeOffsetY = BaseCanvas.random(32768) - 16384;
        owner.bindEffect(delta, owner.stats.loopEffect);
      } else {
        CampaignCanvas.instance.shakeOffsetY = 0;
        CampaignCanvas.instance.shakeOffsetX = 0;
      }
      speedTimer = Math.min(1000, Math.max(0, speedTimer));

      if (progress == 0) {
        state++;
      } else {
        // The rate drifts by the gauge's distance from the midpoint: gauge 800 and delta 100 add
        // 30. Leaving 0..1000 resets the owner's stateTime and ends the struggle.
        rate += (speedTimer - 500) * delta / 1000;
        if (rate < 0) {
          owner.stateTime = 0;
          rate = 0;
          state++;
        } else if (rate > 1000) {
          owner.stateTime = 0;
          rate = 1000;
          state++;
        }
      }
      return;
    }

    if (state == 3) {
      owner.setSpeedPercent(100);
      if (owner.advancePath(delta)) {
        owner.reversePath();
        // A zero stateTime means the rate escaped its range, so the player may retry from phase 1;
        // a finished progress ends the interaction with 1000.
        state = owner.stateTime == 0 ? 1 : 1000;
        rate = 0;
      }
      setPositionFrom(owner.position);
    }
  }

  public final void soundTick(int delta) {
    if (state == 0)
      return;

    // soundTimer is static, and beginSeize zeroes it, so sound 9 plays on the first tick and then
    // every 1000 ms.
    soundTimer -= delta;
    if (soundTimer < 0) {
      BaseCanvas.playSound(9);
      soundTimer = 1000;
    }
  }

  public final void paintHud(Graphics g, int x, int y) {
    if (state > 0) {
      int screenX = CampaignCanvas.projectX(owner.position[0] + CampaignCanvas.instance.shakeOffsetX, owner.position[1] + CampaignCanvas.instance.shakeOffsetY, 0);
      int screenY = CampaignCanvas.projectY(owner.position[0] + CampaignCanvas.instance.shakeOffsetX, owner.position[1] + CampaignCanvas.instance.shakeOffsetY, 0);

      if (state == 2) {
        BaseCanvas.drawSprite(g, 367, screenX, screenY);
        // The gauge marker moves 54 pixels across the range, and the filled rectangle covers the
        // unfilled right part of a 51-pixel bar: rate 500 leaves 26 pixels covered.
        BaseCanvas.drawSprite(g, 368, screenX + 12 + 54 * speedTimer / 1000, screenY);
        BaseCanvas.drawSprite(g, 366, 40 + screenX, 15 + screenY);
        int filled = 51 * rate / 1000;
        g.setColor(1325063);
        g.fillRect(15 + filled + screenX, 16 + screenY, 51 - filled, 5);
      }
      if (state != 3) {
        CampaignCanvas.instance.drawFrame(g, screenX, screenY, 4, 1);
        return;
      }
    } else {
      paintIcon(g, 4, true);
    }
  }

  public final void beginFlight() {
    // The owner's angle is saved because steerAim works relative to it and endFlight restores it;
    // steerAim runs before placeBehindOwner so the aim point exists on the first tick.
    savedAngle = owner.angle;
    aimTurn = 0;
    aimDistance = 425984;
    steerAim(0);
    placeBehindOwner();
    setFlag(0, false);
    setFlag(2, false);
    setFlag(12, false);
    owner.setState(6);
    CampaignCanvas.instance.addTimedEvent(0, -1, 17, owner.uid, 1);
  }

  public final void endFlight() {
    CampaignCanvas.instance.addTimedEvent(0, -1, 17, owner.uid, 0);
    owner.angle = savedAngle;
    setFlag(0, true);
    setFlag(2, true);
    setFlag(12, true);
    owner.setState(1);
    setState(1);
  }

  public final void flightTick(int delta) {
    if (state == 0)
      return;
    steerAim(delta);
    // The owner's weapon is tried every tick; fireWeapon itself holds it back while refire bit
    // 0x1000 is set or the clip is empty.
    owner.fireWeapon(aimPoint, 6881, uid);
    placeBehindOwner();
  }

  public final void stopTick(int delta) {
    if (state == 0)
      return;
    // Keys are cleared so the same press is not read again as an interaction trigger.
    if (BaseCanvas.isKeyDown(8)) {
      BaseCanvas.clearKeys();
      state = 1000;
    }
  }

  public final void paintAim(Graphics g) {
    if (state == 0) {
      paintIcon(g, 4, true);
      return;
    }
    BaseCanvas.drawSprite(g, iconFrames[0], CampaignCanvas.projectXOf(aimPoint), CampaignCanvas.projectYOf(aimPoint));
  }

  //left/right turns the aim, up/down changes its distance
  private void steerAim(int delta) {
    // Below this saved angle the turn and distance keys are swapped, so the controls follow the way
    // the owner faces.
    boolean flipped = savedAngle < BaseCanvas.HALF_TURN;
    if (BaseCanvas.isKeyDown(2) || BaseCanvas.isKeyDown(5)) {
      // The turn step is 34275 per second, so a 50 ms tick moves it 1713, clamped to ±34471 around
      // the saved heading.
      int step = 34275 * delta / 1000;
      if (BaseCanvas.isKeyDown(2) ^ flipped)
        step = -step;
      aimTurn += step;
      aimTurn = Math.min(aimTurn, 34471);
      aimTurn = Math.max(aimTurn, -34471);
    }
    if (BaseCanvas.isKeyDown(1) || BaseCanvas.isKeyDown(6)) {
      int step = 327680 * delta / 1000;
      if (BaseCanvas.isKeyDown(6) ^ flipped)
        step = -step;
      aimDistance += step;
      aimDistance = Math.min(aimDistance, 655360);
      aimDistance = Math.max(aimDistance, 196608);
    }
    // The aim point is aimTurn away from the saved heading and aimDistance units out, with both
    // clamped above.
    BaseCanvas.computeOffset(savedAngle + aimTurn, aimDistance);
    aimPoint[0] = owner.position[0] + BaseCanvas.offsetX;
    aimPoint[1] = owner.position[1] + BaseCanvas.offsetY;
    aimPoint[2] = owner.stats.weaponTable[0][6];
  }

  private void placeBehindOwner() {
    setAngle(owner.angle);
    int dist = stats.radiusX + owner.stats.radiusX;
    BaseCanvas.computeOffset(angle, dist);
    // Keeps this unit behind the owner, at the sum of both radiusX values, facing the same way.
    setPosition(owner.position[0] - BaseCanvas.offsetX, owner.position[1] - BaseCanvas.offsetY, position[2]);
  }

  public final boolean nearby(Unit other) {
    // Checks a point in front of the other unit, at the sum of both radii along its facing; being
    // within 65536 of it on both axes counts as near.
    BaseCanvas.fromAngle(tempVec, other.angle, other.stats.radiusX + stats.radiusX);
    BaseCanvas.addXY(tempVec, tempVec, other.position);
    if (distanceToPoint(tempVec) < 65536)
      return true;
    return false;
  }

  public final void countDown() {
    if (state == 0)
      return;
    // One decrement per activation, since state 1000 ends the interaction; reaching 0 also hits
    // bossUnit, so initBoss must have run.
    owner.moveOrder--;
    if (owner.moveOrder == 15) {
      owner.changeTemplate(63);
    } else if (owner.moveOrder == 0) {
      owner.changeTemplate(64);
      bossUnit.bossHit();
    }
    state = 1000;
  }

  public final void think(int delta) {
    // A dead unit ends any interaction and does nothing else.
    if (((flags | stats.attrFlags) & 8) != 0) {
      if (owner != null && state != 0)
        stopAction();
      return;
    }
    boolean steered = false;
    if (0 == state) {
      steered = steerByInput(delta);
      // The owner is picked again on each idle tick as the first unit in the list that canTarget
      // accepts.
      owner = null;
      Vector units;
      int size = (units = CampaignCanvas.instance.units).size();
      for (int i = 0; i < size; i++) {
        Unit other;
        if ((other = (Unit) units.elementAt(i)) != this && canTarget(other)) {
          owner = other;
          break;
        }
      }
    }
    if (null != owner)
      updateState(delta);
    if (state == 0) {
      // Moving suppresses shooting but still refreshes targets; with an interactable nearby, act
      // runs without force, so the fire key starts the interaction instead of firing.
      if (steered) {
        updateTargets(true);
        return;
      }
      act(delta, owner == null);
    }
  }

  public final void act(int delta, boolean force) {
    if (CampaignCanvas.instance.isIdle())
      return;
    updateTargets(true);
    if (BaseCanvas.isKeyPressed(42))
      nextTarget();

    if (BaseCanvas.isKeyDown(8) && force) {
      if (null == target) {
        //shoot straight ahead
        scratchF[2] = 0;
        BaseCanvas.fromAngle(scratchF, angle, 65536);
        BaseCanvas.addVec(scratchF, scratchF, position);
      } else {
        BaseCanvas.copyVec(scratchF, target.position);
        // Firing during the last tracker frame marks the target with 0x20000, which onHit turns
        // into a change to the next form, and shoots with no spread.
        if (inLastTrackerFrame())
          target.flags |= 0x20000;
      }
      int spread = inLastTrackerFrame() ? 0 : 6881;
      fireWeaponAt(scratchF, spread);
    }
    if (BaseCanvas.isKeyPressed(35)) {
      // Key 35 switches weapon and shows state 9 unless the unit is in state 11.
      nextWeapon();
      if (getState() != 11)
        setTemporaryState(9);
    }
    updateTracker(delta);
  }

  public final boolean steerByInput(int delta) {
    // Only units with a speed, not frozen by 0x80, and only while the game is not idle.
    if (0 != stats.speed && ((flags | stats.attrFlags) & 0x80) == 0 && !CampaignCanvas.instance.isIdle()) {
      if (BaseCanvas.isNewMove())
        cellAvailable = getState() != 4;
      int d = CampaignCanvas.instance.readDirection();
      if (Integer.MIN_VALUE != d) {
        setAngle(d);
        BaseCanvas.computeOffset(d, stats.speed * delta / 1000);
        setPosition(position[0] + BaseCanvas.offsetX, position[1] + BaseCanvas.offsetY, position[2]);
        setState(2);
        if (cellAvailable && CampaignCanvas.instance.isEnemyProjectileInView()) {
          cellAvailable = false;
          setTemporaryState(4);
        }
        return true;
      }
      setState(1);
      return false;
    }
    return false;
  }

  public final boolean canTarget(Unit other) {
    // Dead targets and those with 0x100 but without 0x400 are never interactable.
    if (((other.flags | other.stats.attrFlags) & 8) != 0)
      return false;

    if (((other.flags | other.stats.attrFlags) & 0x100) != 0 && ((other.flags | other.stats.attrFlags) & 0x400) == 0)
      return false;

    switch (other.stats.kind) {
      case 4:
      case 27:
        // Each kind has its own reach, and kinds 4 and 27 must also have no stateTime. Example for
        // kinds 21 and 36: own radiusX 16384 and other radiusX 32768 require a distance below
        // 65536.
        if (other.stateTime == 0 && distanceTo(other) < 2 * stats.radiusX + other.stats.radiusY)
          return true;
        return false;
      case 12:
        if (distanceTo(other) < 98304)
          return true;
        return false;
      case 21:
        if (distanceTo(other) < 2 * stats.radiusX + other.stats.radiusX)
          return true;
        return false;
      case 36:
        if (distanceTo(other) < 2 * stats.radiusX + other.stats.radiusX)
          return true;
        return false;
      case 52:
        if (distanceTo(other) < 2 * stats.radiusX)
          return true;
        return false;
      case 53:
      case 63:
        return nearby(other);
      default:
        // Generic objects with group bit 0x100 are usable only when their cooldown is 0;
        // activateOwner sets that cooldown.
        if (0 != (other.group & 0x100)) {
          if (0 == other.cooldown && distanceTo(other) < other.stats.radiusX + 98304)
            return true;
          return false;
        }
        return false;
    }
  }

  public final void startAction() {
    switch (owner.stats.kind) {
      case 4:
      case 27:
        beginSeize();
        return;
      case 12:
        syncToOwner();
        return;
      case 21:
        owner.startDriving();
        return;
      case 36:
        beginFlight();
        return;
      case 52: {
        BaseCanvas.playSound(10);
        // The owner plays temporary state 6 and gets 0x100, which makes canTarget reject it from
        // then on. Two events follow after state 6's length, one of them carrying this unit's
        // kind, which is zeroed until then.
        owner.setTemporaryState(6);
        owner.flags |= 0x100;
        owner.kind = 1;
        int delay = owner.getStateDuration(6);
        CampaignCanvas.instance.addTimedEvent(delay, -1, 0, owner.uid, 0);
        CampaignCanvas.instance.addTimedEvent(delay, uid, 13, kind, 0);
        kind = 0;
        state = 1000;
        break;
      }
      default:
        break;
    }
  }

  public final void stopAction() {
    // Kinds with no teardown fall through to the reset of state, stateTime and owner shared by
    // every kind.
    switch (owner.stats.kind) {
      case 4:
      case 27:
        exitSeize();
        break;
      case 12:
        detach();
        break;
      case 21:
        owner.stopDriving();
        break;
      case 36:
        endFlight();
        break;
      default:
        break;
    }
    state = 0;
    stateTime = 0;
    owner = null;
  }

  public final void updateState(int delta) {
    int previous = state;
    // State 1000 is terminal: advanceState is skipped and only the per-kind tick and the stop run.
    if (1000 != state) {
      advanceState(delta);
      state = Math.max(0, Math.min(1000, state));
      // startAction runs once, on the tick state leaves 0; kind 52 sets 1000 there, so it stops in
      // the same call.
      if (state > 0 && previous == 0)
        startAction();
    }
    if (null == owner)
      return;
    switch (owner.stats.kind) {
      case 4:
      case 27:
        soundTick(delta);
        break;
      case 12:
        updateBlink(delta);
        break;
      case 36:
        flightTick(delta);
        break;
      default:
        break;
    }
    // The interaction ends at 1000, or when a phase dropped it back to 0.
    if (state == 1000 || state == 0 && previous > 0)
      stopAction();
  }

  public final void advanceState(int delta) {
    // Starts on release of key 8 while the game is not idle, or at once for owners with 0x10;
    // clearKeys consumes the input.
    if (state == 0 && (isTriggered(8) && !CampaignCanvas.instance.isIdle() || ((owner.flags | owner.stats.attrFlags) & 0x10) != 0)) {
      BaseCanvas.clearKeys();
      state = 1;
      stateTime = 0;
    }

    // Kinds 4, 27, 12, 21 and 36 return early, so only the remaining kinds reach activateOwner.
    switch (owner.stats.kind) {
      case 4:
      case 27:
        seizeTick(delta);
        return;
      case 12:
        updateTick(delta);
        return;
      case 21:
        return;
      case 36:
        stopTick(delta);
        return;
      case 53:
      case 63:
        countDown();
        break;
      default:
        break;
    }
    if (0 != (owner.group & 0x100))
      activateOwner(delta);
  }

  public final void paintTarget(Graphics g, byte layerIndex) {
    // Only layer 4; the tracker is drawn before any interaction HUD.
    if (layerIndex != 4)
      return;
    paintTracker(g);

    if (null == owner)
      return;
    if (1000 == state)
      return;

    getPosition(scratchF, 1);
    int x = scratchF[0];
    int y = scratchF[1];
    switch (owner.stats.kind) {
      case 4:
      case 27:
        paintHud(g, x, y);
        return;
      case 12:
        drawBlink(g, x, y);
        return;
      case 21:
      case 52:
      case 53:
      case 63:
        // These kinds only show a prompt icon while the interaction has not started.
        if (state == 0) {
          paintIcon(g, 4, true);
          return;
        }
        break;
      case 36:
        paintAim(g);
        return;
      default:
        if (0 != (owner.group & 0x100))
          paintDefault(g, x, y);
        break;
    }
  }

  public final void paintIcon(Graphics g, int icon, boolean active) {
    getPosition(scratchF, 1);
    int x = scratchF[0] + 20;
    int y = scratchF[1];
    // Active icons alternate between modes 1 and 0 with the canvas blink; inactive icons use mode
    // 2.
    boolean highlighted = active ? CampaignCanvas.instance.isBlinkOn() : false;
    CampaignCanvas.instance.drawFrame(g, x, y, icon, highlighted ? 1 : active ? 0 : 2);
  }

  public static final void initStatic() {
    iconFrames = BaseCanvas.getAnimation(94)[0];
    // The last animation frame's share of the 1000 ms cycle. Example: 8 frames gives 875, so
    // inLastTrackerFrame is true from tick 876 to 999.
    tickLimit = 1000 - 1000 / iconFrames.length;
  }

  public final void updateTracker(int delta) {
    // The counter only runs while a capturable target is tracked; otherwise it resets, so each new
    // lock starts at frame 0.
    if (tracksCapturableTarget()) {
      tickCounter = (tickCounter + delta) % 1000;
      return;
    }
    tickCounter = 0;
  }

  public final void paintTracker(Graphics g) {
    // Shown when there is no owner or while driving (kind 21) or attached (kind 12); when driving,
    // the vehicle's target is shown instead.
    if (owner != null && owner.stats.kind != 21 && owner.stats.kind != 12)
      return;

    Unit shown;
    if (activeUnit != null)
      shown = activeUnit.target;
    else
      shown = this.target;

    if (shown != null && ((shown.flags | shown.stats.attrFlags) & 0x40000) == 0) {
      shown.getPosition(scratchF, 1);
      int x = scratchF[0];
      int y = scratchF[1] - 20;
      // The frame follows the counter: 8 frames at tick 500 give index 4. iconFrames comes from
      // initStatic.
      BaseCanvas.drawSprite(g, iconFrames[iconFrames.length * tickCounter / 1000], x, y);
    }
  }

  public final boolean tracksCapturableTarget() {
    // True only outside a vehicle, without manual aim, with a weapon of kind 1, and with a target
    // that has a next form.
    if (activeUnit == null && !BaseCanvas.isManualAim() && currentKind() == 1 && target != null && target.stats.nextForm() != -1)
      return true;
    return false;
  }

  public final boolean inLastTrackerFrame() {
    if (tickCounter > tickLimit)
      return true;
    return false;
  }

  public final boolean setStat(int id, int value, int extra) {
    // Dispatches a numbered event to this unit; every branch returns true, and ids without a case
    // go to the door and group 0x10 handlers.
    switch (id) {
      case 2:
        blinkPeriod = value;
        blinkTime = 0;
        return true;
      case 4:
        // The value is a percentage of max health: -25 with max 400 gives -100.
        applyDamage(value * stats.getMaxHealth() / 100, 0 != extra);
        return true;
      case 5:
        flags |= value;
        return true;
      case 6:
        flags &= ~value;
        return true;
      case 7:
        // Dead units ignore state changes; extra chooses a temporary state over a base state.
        if (((flags | stats.attrFlags) & 8) != 0)
          return true;
        if (0 == extra)
          setState(value);
        else
          setTemporaryState(value);
        updateAnim(0);
        return true;
      case 8:
        queueAction(2, value, extra);
        return true;
      case 9:
        setAngle(value);
        return true;
      case 12:
        changeTemplate(value);
        return true;
      case 13:
        kind = (byte) value;
        if (extra > 0)
          CampaignCanvas.instance.requestRedraw();
        return true;
      case 14:
        // value and extra are screen coordinates, converted back to world coordinates with z reset
        // to 0.
        position[0] = CampaignCanvas.unprojectX(value, extra);
        position[1] = CampaignCanvas.unprojectY(value, extra);
        position[2] = 0;
        CampaignCanvas.instance.runTriggersOfType((byte) 5);
        CampaignCanvas.instance.runTriggersOfType((byte) 4);
        // lastPosition is copied so the next resolveCollision does not sweep the jump.
        BaseCanvas.copyVec(lastPosition, position);
        CampaignCanvas.instance.requestRedraw();
        return true;
      case 15:
        revive();
        return true;
      case 16:
        // A nonzero value sets 0x200, which blocks damage in applyDamage and excludes the unit
        // from updateTargets, and blinks it every 100 ms.
        if (value != 0) {
          flags |= 0x200;
          blinkPeriod = 100;
        } else {
          flags &= ~0x200;
          blinkPeriod = 0;
        }
        blinkTime = 0;
        return true;
      case 17:
        setSpeedPercent(value);
        return true;
      case 18:
        // 0x80 freezes steering and path movement; a living unit is also put into state 1.
        if (value != 0) {
          flags |= 0x80;
          if (!testFlag(8)) {
            setState(1);
            updateAnim(0);
          }
        } else {
          flags &= ~0x80;
        }
        return true;
      default:
        if (hasFlag(6) && handleDoorEvent(id, value, extra))
          return true;
        if (0 != (group & 0x10) && handleEvent(id, value, extra))
          return true;
        return true;
    }
  }

  public final void loadPath(DataInputStream dis) throws IOException {
    // Row 0 is the unit's current position; each further row reads a type byte, two screen
    // coordinates and an int that is skipped. A path that already exists is kept, but the stream
    // is still consumed.
    int[][] points = new int[dis.readByte() + 1][5];
    int[] first = points[0];
    first[3] = 1;
    first[0] = position[0];
    first[1] = position[1];
    first[2] = position[2];
    for (int j = 1; j < points.length; j++) {
      int[] point = points[j];
      point[3] = dis.readByte();
      short x = dis.readShort();
      short y = dis.readShort();
      point[0] = CampaignCanvas.unprojectX(x, y);
      point[1] = CampaignCanvas.unprojectY(x, y);
      dis.readInt();
    }
    if (path == null) {
      path = points;
      rebuildPath();
    }
  }

  public final boolean pathFinished() {
    // A path is finished when its speed is 0 or a stop point was reached.
    if (0 != pathSpeed && !pathDone)
      return false;
    return true;
  }

  public final void rebuildPath() {
    // Fills index 4 with cumulative length: segments of 30 and 40 give marks 30 and 70 and
    // pathLength 70. Row 0's mark is not written here, so callers that reorder rows zero it
    // themselves. Position and the done flag are reset too.
    pathLength = 0;
    pathPos = 0;
    pathDone = false;
    for (int i = 1; i < path.length; i++) {
      BaseCanvas.subVec(scratchG, path[i], path[i - 1]);
      pathLength += BaseCanvas.vectorLength(scratchG);
      path[i][4] = pathLength;
    }
  }

  public final boolean pathAtEnd() {
    // The end depends on direction: position 0 when moving backwards, pathLength when moving
    // forwards.
    if (pathSpeed < 0 && pathPos == 0 || pathSpeed > 0 && pathPos == pathLength)
      return true;
    return false;
  }

  //returns the first path point passed when moving from f to t
  public final int[] findSegment(int f, int t) {
    if (null == path)
      return null;

    // Finds the first point whose mark lies in (from, to]: with marks 30 and 70, 20 to 50 gives
    // the point at 30, and 30 to 50 gives null. When to is below from nothing matches, so loop and
    // stop points only act when moving forwards.
    int from = Math.max(f, 0);
    int to = Math.min(t, pathLength);
    for (int i = 1; i < path.length; i++) {
      if (from < path[i][4] && to >= path[i][4])
        return path[i];
      if (to < path[i][4])
        return null;
    }
    return null;
  }

  public final void getPathPoint(int distance, int[] dest) {
    getPathPoint(distance, dest, 0);
  }

  public final void getPathPoint(int distance, int[] dest, int offset) {
    for (int i = 1; i < path.length; i++) {
      // Interpolates on the first segment whose end mark is at or past the distance; past the last
      // mark dest is left unchanged.
      if (distance <= path[i][4]) {
        int[] from = path[i - 1];
        int[] to = path[i];
        BaseCanvas.interpolate(dest, from, to, path[i - 1][4], path[i][4], distance);
        if (offset != 0) {
          //shift sideways from the path
          BaseCanvas.subVec(screenPos, from, to);
          BaseCanvas.perpendicular(scratchD, screenPos);
          // The perpendicular is scaled to length offset, shifting the point sideways from the
          // segment.
          BaseCanvas.scaleVec(scratchD, scratchD, BaseCanvas.divFixed(offset, BaseCanvas.fixedSqrt(BaseCanvas.lengthSquared(scratchD))));
          BaseCanvas.addXY(dest, dest, scratchD);
        }
        return;
      }
    }
  }

  public final int pathAngleAt(int distance) {
    for (int i = 1; i < path.length; i++) {
      if (distance <= path[i][4]) {
        BaseCanvas.subVec(scratchF, path[i], path[i - 1]);
        return BaseCanvas.angleOf(scratchF);
      }
    }
    // Distances past the last mark give this value, which setAngle then normalizes.
    return Integer.MIN_VALUE;
  }

  public final boolean advancePath(int delta) {
    if (pathFinished())
      return false;

    // Example: pathLength 70, pathPos 60, speed 200 and delta 100 give 80. A loop point at 70
    // wraps that to 10; the next search from 70 to 10 finds nothing, so pathPos ends at 10.
    int distanceTarget = pathPos + pathSpeed * delta / 1000;
    for (int[] pathStep = findSegment(pathPos, distanceTarget); null != pathStep && !pathDone; pathStep = findSegment(pathStep[4], distanceTarget)) {
      switch (pathStep[3]) {
        case 2: //loop
          distanceTarget %= pathLength;
          break;
        case 4: //stop here
          // A stop point pins the position to its mark and sets pathDone, which ends the loop and
          // makes pathFinished true.
          pathPos = pathStep[4];
          pathDone = true;
          break;
        default:
          break;
      }
    }
    pathPos = Math.max(0, Math.min(pathLength, distanceTarget));
    getPathPoint(pathPos, position);
    setAngle(pathAngleAt(pathPos));
    return pathAtEnd();
  }

  public final void reversePath() {
    if (null == path)
      return;

    if (1 == path.length)
      return;

    // Whole rows are swapped, so point types move with their points; the marks are then rebuilt
    // from the new order.
    for (int i = 0; i < path.length / 2; i++) {
      int e = path.length - 1 - i;
      for (int k = 0; k < 5; k++) {
        int t = path[i][k];
        path[i][k] = path[e][k];
        path[e][k] = t;
      }
    }
    path[0][4] = 0;
    rebuildPath();
  }

  public final void loadOffsets(DataInputStream dis) throws IOException {
    tData = new int[4];
    tData[0] = dis.readInt();
    tData[1] = dis.readInt();
    tData[2] = dis.readInt();
    tData[3] = dis.readInt();
  }

  public final void addAction(int action) {
    // Action 2 starts walking at once; action 4 makes the unit dormant until it is on screen.
    actionMask |= action;
    switch (action) {
      case 2:
        startPath();
        return;
      case 4:
        markPending();
        break;
      default:
        break;
    }
  }

  public final void queueAction(int action, int x, int y) {
    actionMask |= action;
    // Only when 2 is the sole action does it set a move target. Every other combination goes
    // through addAction.
    switch (actionMask) {
      case 2:
        setTarget(CampaignCanvas.unprojectX(x, y), CampaignCanvas.unprojectY(x, y));
        return;
      default:
        addAction(action);
        return;
    }
  }

  public final void updateActions(int delta) {
    if (((flags | stats.attrFlags) & 8) != 0)
      return;
    // Following needs both 0x10 and 2 and runs before moveTick, so each tick's path endpoints are
    // refreshed before it advances.
    if (18 == (actionMask & 0x12))
      followTick(delta);
    if (2 == (actionMask & 2))
      moveTick(delta);
    if (4 == (actionMask & 4))
      attackTick(delta);
  }

  public final void stopActions() {
    if (0 != (actionMask & 2))
      setState(1);
    if (0 != (actionMask & 4))
      stopAttack();
  }

  public final void retarget(int id) {
    // Only units whose sole action is attacking switch to the unit given by id, as onHit does with
    // the attacker.
    switch (actionMask) {
      case 4:
        selectTarget(id);
        break;
      default:
        break;
    }
  }

  public final void startPath() {
    // Uses moveSpeed, which setSpeedPercent and changeTemplate adjust.
    pathSpeed = moveSpeed;
    setState(2);
  }

  public final void setTarget(int x, int y) {
    buildPath(x, y, false);
  }

  public final void buildPath(int x, int y, boolean returnTrip) {
    // A one-way path goes from here to (x, y). A round trip adds a copy of the start and gives the
    // middle point type 4, which stops the unit there. z is 0 either way.
    path = new int[returnTrip ? 3 : 2][5];
    path[0][0] = position[0];
    path[0][1] = position[1];
    path[0][2] = 0;
    path[0][3] = 1;
    path[1][0] = x;
    path[1][1] = y;
    path[1][2] = 0;
    path[1][3] = returnTrip ? 4 : 1;
    if (returnTrip)
      System.arraycopy(path[0], 0, path[2], 0, path[0].length);

    rebuildPath();
    setAngle(pathAngleAt(0));
    startPath();
  }

  public final void moveTick(int delta) {
    if (((flags | stats.attrFlags) & 0x80) != 0)
      return;
    // With no path the unit idles; units with group bit 0x80 fall back to the attack action.
    if (null == path) {
      setState(1);
      actionMask = 0;
      if (0 != (group & 0x80))
        actionMask = 4;
      return;
    }
    if (advancePath(delta)) {
      // The finished path is dropped, so the next tick takes the idle branch above.
      path = null;
      return;
    }
    setState(pathFinished() ? 1 : 2);
  }

  public final void setFollow(Unit parent, int pathSpeed, int speedTimer) {
    path = new int[2][5];
    this.parent = parent;
    path[0][3] = 1;
    path[1][3] = 1;
    path[0][2] = 0;
    path[1][2] = 0;
    // startPath sets pathSpeed from moveSpeed, so the given speed has to be assigned after it.
    startPath();
    this.pathSpeed = pathSpeed;
    this.speedTimer = speedTimer;
  }

  public final void followTick(int delta) {
    if (null == path) {
      setState(1);
      actionMask &= ~0x12;
      // The array is shared with parent, not copied, so this unit then moves with it; the event
      // carries the value passed to setFollow.
      position = parent.position;
      CampaignCanvas.instance.addTimedEvent(0, -1, 32, speedTimer, 0);
      return;
    }
    path[0][0] = position[0];
    path[0][1] = position[1];
    path[1][0] = parent.position[0];
    path[1][1] = parent.position[1];
    // rebuildPath sets pathPos back to 0, so each tick's move starts again from the current
    // position towards parent's position.
    rebuildPath();
  }

  public final void markPending() {
    dormant = true;
  }

  public final void attackTick(int delta) {
    // The unit waits until it is visible, then starts with phase fireParams[1] and initial cooldown
    // fireParams[3].
    if (dormant) {
      if (CampaignCanvas.instance.overlapsSprite(this)) {
        dormant = false;
        phase = stats.fireParams[1];
        cooldown = stats.fireParams[3];
      }
      return;
    }

    if (0 != cooldown)
      return;

    if (null == target) {
      updateTargets(false);
    } else if (((target.flags | target.stats.attrFlags) & 8) != 0) {
      // Dead targets and those out of sight are dropped and searched for again next time.
      target = null;
    } else if (!targetInSight()) {
      target = null;
    }

    if (null == target)
      return;

    int[] params = stats.fireParams;
    // Fires every tick until phase runs out. Then it plays state 13 if it has an animation and
    // rests for fireParams[2] ms.
    if (phase < 0) {
      int delay;
      if ((delay = getStateDuration(13)) > 0) {
        setState(13);
        CampaignCanvas.instance.addTimedEvent(delay, uid, 7, 1, 0);
      }
      phase = params[1];
      cooldown = params[2];
      return;
    }

    phase -= delta;
    // fireParams[0] is the spread; fireWeapon limits the actual rate through its refire lock and
    // clip.
    fireWeaponAt(target.position, params[0]);
  }

  public final void stopAttack() {
    setState(1);
  }

  public final void selectTarget(int id) {
    setTargetUnit(CampaignCanvas.instance.findUnitById(id));
  }

  public final void initWeapons(int[] order) {
    reserveAmmo = new int[stats.weaponTable.length];
    clipAmmo = new int[stats.weaponTable.length];
    for (int i = 0; i < reserveAmmo.length; i++) {
      // Entry [14] is the reserve and [13] the clip size. fireWeapon draws from clipAmmo, and
      // reloads move reserve into it.
      reserveAmmo[i] = stats.weaponTable[i][14];
      clipAmmo[i] = stats.weaponTable[i][13];
    }
    this.weaponOrder = order;
    // Without an order list the first weapon in the table is selected.
    selectWeapon(null == this.weaponOrder ? 0 : this.weaponOrder[0]);
  }

  public final void selectWeapon(int index) {
    this.weaponIndex = index;
    // Each weapon has its own template, so selecting one resets moveSpeed and pathSpeed through
    // changeTemplate.
    changeTemplate(stats.weaponTable[this.weaponIndex][1]);
  }

  public final void nextWeapon() {
    if (null != weaponOrder) {
      for (int i = 0; i < weaponOrder.length; i++) {
        // A weapon missing from the order list is not changed.
        if (weaponIndex == weaponOrder[i]) {
          selectWeapon(weaponOrder[(i + 1) % weaponOrder.length]);
          break;
        }
      }
      return;
    }
    selectWeapon((weaponIndex + 1) % stats.weaponTable.length);
  }

  public final int currentCount() {
    return clipAmmo[weaponIndex];
  }

  public final int currentAmount() {
    return reserveAmmo[weaponIndex];
  }

  public final int currentKind() {
    return stats.weaponTable[weaponIndex][0];
  }

  public final boolean addAmount(int index, int n) {
    // Reserve is capped at weaponTable[index][14]: reserve 8, cap 10 and n 5 give 10 and true. A
    // weapon with both counts empty gets a reload queued.
    int previous = reserveAmmo[index];
    reserveAmmo[index] = Math.min(reserveAmmo[index] + n, stats.weaponTable[index][14]);

    if (previous == 0 && clipAmmo[index] == 0)
      queueReload(index);

    if (previous != reserveAmmo[index])
      return true;
    return false;
  }

  public final boolean fireWeaponAt(int[] point, int spread) {
    return fireWeapon(point, spread, uid);
  }

  public final boolean fireWeapon(int[] point, int spread, int shooterId) {
    // Refire bit 0x1000 or an empty clip blocks the shot and returns false.
    if (0 == (flags & 0x1000) && 0 != clipAmmo[weaponIndex]) {
      int[] weapon = stats.weaponTable[weaponIndex];
      BaseCanvas.computeAngle(point[0] - position[0], point[1] - position[1]);
      setAngle(BaseCanvas.normalizeAngle(BaseCanvas.resultAngle));
      // The unit turns to the point and plays the weapon's firing state weapon[11].
      setTemporaryState(weapon[11]);
      scratchB[2] = weapon[6];
      //muzzle offset
      BaseCanvas.fromAngle(scratchB, angle + BaseCanvas.QUARTER_TURN, weapon[5]);
      BaseCanvas.addVec(tempVec, scratchB, position);
      // Units with fireParams fire fireParams[4] projectiles per shot; others fire one.
      int shots = null == stats.fireParams ? 1 : stats.fireParams[4];
      for (int i = 0; i < shots; i++) {
        // random(2 * spread) minus spread centres the deviation on zero before weapon[12] / 65536
        // scales it; only the first projectile gets weapon[3].
        int deviation = BaseCanvas.random(2 * spread) - spread;
        CampaignCanvas.instance.spawnProjectile(weapon[2], tempVec, BaseCanvas.normalizeAngle(angle + deviation * weapon[12] / 65536), shooterId, weapon[4], i == 0 ? weapon[3] : -1);
      }
      // The sound plays only when the unit is on screen or the screen id is 42, and not while it
      // is already playing.
      if (weapon[7] != -1 && (CampaignCanvas.instance.overlapsSprite(this) || CampaignCanvas.screenId == 42) && !BaseCanvas.isSoundPlaying(weapon[7]))
        BaseCanvas.playSound(weapon[7]);
      clipAmmo[weaponIndex]--;
      if (weapon[8] > 0) {
        flags |= 0x1000;
        // The delay scales weapon[8] by difficulty value 6. Event 6 carries 4096, which is 0x1000,
        // the same refire bit; setStat's case 6 clears the bits it is given.
        CampaignCanvas.instance.addTimedEvent(BaseCanvas.mulFixed(weapon[8], CampaignCanvas.instance.getDifficultyValue(6)), uid, 6, 4096, 0);
        if (this == activeUnit)
          CampaignCanvas.instance.restoreCharge();
      }
      // An empty clip with reserve left queues a reload after weaponTable[index][9]. Without
      // reserve, the first weapon in weaponOrder (without one, in weaponTable) that still has
      // reserve is selected.
      if (0 == clipAmmo[weaponIndex]) {
        if (reserveAmmo[weaponIndex] == 0) {
          //switch to the next weapon that still has ammo
          for (int i = 0; i < (null == weaponOrder ? reserveAmmo.length : weaponOrder.length); i++) {
            int next = null == weaponOrder ? i : weaponOrder[i];
            if (reserveAmmo[next] != 0) {
              selectWeapon(next);
              return true;
            }
          }
          return true;
        }
        queueReload(weaponIndex);
      }
      return true;
    }
    return false;
  }

  public final void queueReload(int index) {
    // Event 19 after weapon[9] ms; handleEvent performs the reload.
    CampaignCanvas.instance.addTimedEvent(stats.weaponTable[index][9], uid, 19, index, 0);
  }

  public final boolean handleEvent(int type, int value, int extra) {
    if (3 == type) {
      Unit other = CampaignCanvas.instance.findUnitById(value);
      if (null != other) {
        // Type 3 fires at the unit with that id, and extra 1 also makes it flinch with state 4.
        if (1 == extra)
          other.setTemporaryState(4);
        fireWeaponAt(other.position, 0);
        return true;
      }
    } else if (19 == type) {
      // Reserve 25, clip size 10 and clip 0 give clip 10 and reserve 15. Both callers of
      // queueReload do so with an empty clip, so the clip's new count is the amount moved.
      clipAmmo[value] += Math.min(reserveAmmo[value], stats.weaponTable[value][13]);
      reserveAmmo[value] -= clipAmmo[value];
    }
    return false;
  }

  public final void pushVelocity(int[] v) {
    BaseCanvas.addVec(velocity, velocity, v);
  }

  public final void velocityStep(int delta) {
    // A zero delta returns before the divisor below is computed.
    if (0 == delta)
      return;

    int[] physics = stats.spinParams;
    // Velocity is first damped by spinParams[1], then position moves by velocity divided by
    // spinParams[0] / delta * 1000; with spinParams[0] 1000 and delta 50 the divisor is 20000.
    BaseCanvas.scaleVec(scratchF, velocity, -physics[1]);
    BaseCanvas.addVec(velocity, velocity, scratchF);
    BaseCanvas.divVector(scratchF, velocity, physics[0] / delta * 1000);
    BaseCanvas.addVec(position, position, scratchF);
  }

  //explosion: pushes and damages every unit in range
  public final void explode() {
    int[] blast = stats.blastParams;
    // Effect and sound run even when the range is 0, in which case nothing is pushed or damaged.
    if (-1 != blast[3])
      CampaignCanvas.playEffect(blast[3], position, this);

    BaseCanvas.playSound(blast[4]);
    int range = blast[0];
    if (0 == range)
      return;

    Vector units;
    int size = (units = CampaignCanvas.instance.units).size();
    for (int i = 0; i < size; i++) {
      Unit other;
      int dist;
      if ((other = (Unit) units.elementAt(i)) != this && (dist = rangeTo(other)) <= range) {
        scratchF[2] = 0;
        BaseCanvas.subVec(scratchF, other.position, position);
        // The direction is divided by the distance, using 1 for a unit at the centre; the push is
        // blast[1] scaled by the remaining falloff.
        BaseCanvas.divVector(scratchF, scratchF, 0 == dist ? 1 : dist);
        int falloff = range - dist;
        BaseCanvas.scaleVec(scratchF, scratchF, BaseCanvas.mulFixed(blast[1], BaseCanvas.divFixed(falloff, range)));
        other.moveIfFlagged(scratchF);
        // Damage falls off linearly: range 100 and distance 25 give blast[2] * 75 / 100. It goes
        // through the target's resistances with type -1, and the push only moves units with group
        // 0x1000.
        other.applyDamage(-other.scaleValue(-1, blast[2] * falloff / range), true);
      }
    }
  }

  //pool: collect all visible candidates, else pick the best single target
  public final void updateTargets(boolean pool) {
    // Units without targetKinds never get targets.
    if (null == stats.targetKinds)
      return;

    Vector found = null;
    if (pool)
      found = new Vector();
    else
      target = null;

    Vector units;
    int size = (units = CampaignCanvas.instance.units).size();
    int bestDist = Integer.MAX_VALUE;
    int bestPriority = Integer.MAX_VALUE;
    for (int i = 0; i < size; i++) {
      Unit other;
      boolean anyKind;
      int priority;
      // Candidates must not be dead or invulnerable (0x208) and must match targetKinds; a weapon
      // of kind 0 also accepts 0x40000 units and uses a fixed reach of 131072.
      if ((other = (Unit) units.elementAt(i)) != this && ((other.flags | other.stats.attrFlags) & 0x208) == 0
          && ((anyKind = currentKind() == 0) || ((other.flags | other.stats.attrFlags) & 0x40000) == 0)
          && (priority = stats.findMatchingIndex(other.stats)) < bestPriority) {
        int reach = anyKind ? 131072 : stats.targetRange;
        int dist;
        if ((dist = other.distanceToPoint(position)) <= reach && dist < bestDist) {
          BaseCanvas.subtractXY(scratchF, other.position, position);
          // The direction to the candidate must lie within targetArc of the facing, with line of
          // sight.
          if (Math.abs(BaseCanvas.angleDelta(BaseCanvas.angleOf(scratchF), angle)) <= stats.targetArc && hasLineOfSight(other)) {
            // Pool mode collects every qualifying on-screen unit, since the best values never
            // change there. Single mode replaces its choice only when both priority index and
            // distance are lower.
            if (pool) {
              if (CampaignCanvas.instance.containsProjected(other.position))
                found.addElement(other);
            } else {
              target = other;
              bestDist = dist;
              bestPriority = priority;
            }
          }
        }
      }
    }
    if (!pool)
      return;

    // A changed set resets the target to its nearest member; an unchanged set keeps the target
    // chosen by nextTarget.
    if (differs(targets, found)) {
      targets = found;
      target = null;
      int nearest = Integer.MAX_VALUE;
      for (int i = 0; i < targets.size(); i++) {
        Unit candidate = (Unit) targets.elementAt(i);
        int dist;
        if ((dist = distanceToPoint(candidate.position)) < nearest) {
          targetIndex = i;
          target = candidate;
          nearest = dist;
        }
      }
    }
  }

  public final void setTargetUnit(Unit u) {
    // A unit is only accepted when its kind matches targetKinds and is not excluded by
    // isValidTarget.
    if (null != u && this.target != u && stats.findMatchingIndex(u.stats) != Integer.MAX_VALUE && isValidTarget(u))
      this.target = u;
  }

  public final boolean isValidTarget(Unit candidate) {
    if (null != stats.targetKinds && null != candidate) {
      // Kinds not listed are valid; a listed kind is valid only when its second entry is nonzero.
      for (int i = 0; i < stats.targetKinds.length; i++) {
        if (candidate.stats.kind == stats.targetKinds[i][0]) {
          if (stats.targetKinds[i][1] != 0)
            return true;
          return false;
        }
      }
      return true;
    }
    return true;
  }

  public final boolean targetInSight() {
    return hasLineOfSight(target);
  }

  public final boolean hasLineOfSight(Unit other) {
    if (other == null)
      return false;
    // The sight line is clear when the level map reports no intersection between the two
    // positions.
    if (!CampaignCanvas.instance.levelMap.intersects(position, other.position, null, null))
      return true;
    return false;
  }

  public final void nextTarget() {
    if (targets.size() == 0)
      return;

    targetIndex++;
    if (targetIndex >= targets.size())
      targetIndex = 0;
    target = (Unit) targets.elementAt(targetIndex);
  }

  private boolean differs(Vector a, Vector b) {
    // Compares by identity and order, so the same units in another order count as different.
    if (a.size() != b.size())
      return true;

    for (int i = 0; i < a.size(); i++)
      if (a.elementAt(i) != b.elementAt(i))
        return true;

    return false;
  }

  public final void paintStatIcon(Graphics g, byte layerIndex) {
    if (layerIndex == stats.iconLayer && 0 != stats.healthFrames.length) {
      // Lost health picks the frame: 4 frames, max 100 and health 30 give index 2. Health 0 is
      // clamped to 1, so the index stays below the frame count.
      int clamped = Math.max(1, Math.min(health, stats.getMaxHealth()));
      int index = stats.healthFrames.length * (stats.getMaxHealth() - clamped) / stats.getMaxHealth();
      CampaignCanvas.queueDraw(g, stats.healthFrames[index], CampaignCanvas.projectXOf(position), CampaignCanvas.projectYOf(position));
    }
  }

  public final void updateEffect(int delta) {
    // Flag 0x10000 suppresses the looping effect.
    if (0 == (flags & 0x10000))
      bindEffect(delta, stats.loopEffect);
  }

  public final void bindEffect(int delta, int effectId) {
    RenderContext effect = CampaignCanvas.getEffect(effectSlot);
    // The effect slot is only reused while this unit still owns it; otherwise a new effect starts.
    if (null != effect && this == effect.owner) {
      //keep the running effect looping
      if (effect.step + delta >= effect.block.duration)
        effect.step -= (1 + delta / effect.block.duration) * effect.block.duration;
      return;
    }
    effectSlot = CampaignCanvas.playEffect(effectId, position, this);
  }

  public final void doorTick(int delta) {
    // The sign of speedTimer is the direction, ±500 per second, so a full move takes 2 seconds.
    if (0 == speedTimer)
      return;

    if (speedTimer < 0) {
      // Closing waits while flag bit 2 and group bit 1 are set and something overlaps this unit.
      if (0 != (flags & 2) && hasFlag(1) && null != CampaignCanvas.instance.findOverlap(this, -1, 0))
        return;
      flags &= ~2;
    } else if (speedTimer > 0) {
      flags |= 2;
    }

    stateTime += speedTimer * delta / 1000;
    Unit player = CampaignCanvas.instance.playerUnit;
    // At either end the movement stops. A kind above 0 means handleDoorEvent saved the player's
    // kind and flag 3 in statics, and they are restored here.
    if (stateTime <= 0 || stateTime >= 1000) {
      stateTime = Math.min(1000, Math.max(0, stateTime));
      speedTimer = 0;
      if (kind > 0) {
        player.kind = savedPlayerKind;
        player.setFlag(3, savedPlayerFlag);
        // The event is only queued when this door had taken control from the player.
        CampaignCanvas.instance.addTimedEvent(0, -1, 200, uid, uid);
      }
      kind = 0;
    }
  }

  public final void paintPair(Graphics g, byte layerIndex) {
    if (layerIndex != 1)
      return;

    // A fully open pair (1000) is not drawn.
    if (1000 == stateTime)
      return;

    int[] params = stats.pairParams;
    short[][] anim = BaseCanvas.getAnimation(params[2]);
    int offX = 0;
    int offY = 0;
    getPosition(screenPos, 1);
    if (0 != stateTime) {
      // The two halves slide apart in opposite directions by pairParams[0..1] times the progress;
      // the union of the closed halves clips them, so what slides outside it is hidden.
      scratchD[0] = params[0] * stateTime / 1000;
      scratchD[1] = params[1] * stateTime / 1000;
      scratchD[2] = 0;
      offX = CampaignCanvas.projectXOf(scratchD);
      offY = CampaignCanvas.projectYOf(scratchD);
      // The union of both halves at their screen position is computed into clipBox, then used as
      // the clip.
      BaseCanvas.getSpriteBounds(anim[0][0], screenPos[0], screenPos[1], clipBox, 0);
      BaseCanvas.getSpriteBounds(anim[0][1], screenPos[0], screenPos[1], cellBox, 0);
      BaseCanvas.unionRect(clipBox, cellBox);
      BaseCanvas.saveClip(g, cellBox);
      BaseCanvas.setClip(g, clipBox);
    }

    BaseCanvas.drawSprite(g, anim[0][0], screenPos[0] + offX, screenPos[1] + offY);
    BaseCanvas.drawSprite(g, anim[0][1], screenPos[0] - offX, screenPos[1] - offY);

    if (0 != stateTime)
      BaseCanvas.restoreClip(g, cellBox);
  }

  public final boolean handleDoorEvent(int type, int value, int extra) {
    switch (type) {
      case 1:
        // Value 0 opens (+500) and any other value closes (-500). A positive extra takes control
        // from the player until doorTick reaches an end.
        speedTimer = 0 == value ? 500 : -500;
        kind = (byte) extra;
        if (kind > 0) {
          Unit player;
          savedPlayerKind = (player = CampaignCanvas.instance.playerUnit).kind;
          player.kind = 0;
          savedPlayerFlag = player.hasFlag(3);
          player.setFlag(3, false);
        }
        return true;
      default:
        return false;
    }
  }

  public final void hideForRespawn() {
    visible = false;
    // Units with flag 16 wait a random time below 1000 ms in cooldown before updateFall respawns
    // them.
    if (testFlag(16))
      cooldown = BaseCanvas.random(1000);
  }

  public final void respawn() {
    if (testFlag(16)) {
      // Flag-16 units restart at a random x on a random side of the centre and at a fixed y.
      position[0] = (1 - 2 * BaseCanvas.random(2)) * CampaignCanvas.unprojectX(56 + BaseCanvas.random(64), 172);
      position[1] = CampaignCanvas.unprojectY(0, 172);
    }
    position[2] = 216268800;
    visible = true;
  }

  public final void updateFall(int delta) {
    if (cooldown > 0)
      return;

    if (!visible)
      respawn();

    // The unit falls along y at the length of the canvas fall velocity per second; at 11141120 the
    // fall ends.
    position[1] += BaseCanvas.vectorLength(CampaignCanvas.instance.fallVelocity) * delta / 1000;
    if (position[1] >= 11141120)
      endFall();
  }

  public final void paintSprite(Graphics g, byte layerIndex) {
    if (0 != stats.fallSprites.length && visible && layerIndex == layer) {
      // A sprite that no longer overlaps the current clip ends its fall.
      if (!onScreen(g)) {
        endFall();
        return;
      }
      if (!testFlag(8)) {
        getPosition(screenPos, 1);
        BaseCanvas.setDrawPalette(stats.palette);
        CampaignCanvas.queueDraw(g, currentSprite(), screenPos[0], screenPos[1]);
        BaseCanvas.setDrawPalette(-1);
      }
    }
  }

  public final short currentSprite() {
    if (0 == stats.fallSprites.length)
      return -1;

    // The sprite index follows the fall from 0 to fallSpritePercent percent of the 11141120 drop.
    // Example: fallSpritePercent 50 gives limit 5570560.
    int limit = 11141120 * stats.fallSpritePercent / 100;
    int index;
    if (position[1] < 0)
      index = 0;
    else if (position[1] <= limit)
      index = BaseCanvas.interpolate(0, stats.fallSprites.length - 1, 0, limit, position[1]);
    else
      index = stats.fallSprites.length - 1;

    return stats.fallSprites[index];
  }

  public final boolean isAlive() {
    if (!testFlag(8))
      return true;
    return false;
  }

  public final boolean onScreen(Graphics g) {
    getPosition(tempVec, 1);
    // saveClip stores the current clip in cellBoxAlt, which is then compared with the sprite's
    // bounds.
    BaseCanvas.getSpriteBounds(currentSprite(), tempVec[0], tempVec[1], cellBox, 0);
    BaseCanvas.saveClip(g, cellBoxAlt);
    return BaseCanvas.rectsIntersect(cellBox, cellBoxAlt);
  }

  public final void endFall() {
    // Flag-16 units are recycled. Others die once, with 0x80000 so that onRemoved skips its
    // counters.
    if (testFlag(16)) {
      hideForRespawn();
      return;
    }
    if (!testFlag(8)) {
      flags |= 0x80000;
      die();
    }
  }

  public static final void initHelper() {
    activeUnit = null;
    // The helper fires for vehicles with flag 4096 in driveTick, so this must run before any
    // driving.
    helper = CampaignCanvas.instance.spawnUnit(45, false, -1);
  }

  public final void startDriving() {
    BaseCanvas.playSound(23);
    activeUnit = this;
    aimAngle = angle;
    aimTarget = angle;
    stateTimer = 0;
    Unit player = CampaignCanvas.instance.playerUnit;
    // The player rides inside: flag bits 1 and 2 are set, its animation and collision group bits
    // are cleared, it is snapped to the vehicle, and the HUD switches to mode 2.
    player.flags |= 3;
    player.setFlag(0, false);
    player.setFlag(2, false);
    player.setPositionFrom(position);
    player.setAngle(angle);
    CampaignCanvas.instance.hudMode = 2;
    CampaignCanvas.instance.addTimedEvent(0, -1, 17, uid, 1);
  }

  public final void stopDriving() {
    BaseCanvas.playSound(24);
    activeUnit = null;
    // If the unit was turned, it snaps to a multiple of 102944. The player goes to the first side
    // in offsets free of collisions; if none is free, the player stays at the boss position set by
    // driveForward.
    if (aimAngle != angle)
      angle = BaseCanvas.QUARTER_TURN * BaseCanvas.directionIndex(angle, 4, false);

    Unit player = CampaignCanvas.instance.playerUnit;
    //place the player on the first free side
    for (int i = 0; i < offsets.length; i++) {
      BaseCanvas.computeOffset(angle + offsets[i], stats.radiusX + player.stats.radiusX);
      if (CampaignCanvas.instance.findSpriteAt(position[0] + BaseCanvas.offsetX, position[1] + BaseCanvas.offsetY, player.stats.radiusX, true, true, null, -1, player.stats.ignoreFlags) == null) {
        player.setAngle(angle + offsets[i]);
        player.setPosition(position[0] + BaseCanvas.offsetX, position[1] + BaseCanvas.offsetY, position[2]);
        break;
      }
    }
    player.flags &= ~3;
    player.setFlag(0, true);
    player.setFlag(2, true);
    CampaignCanvas.instance.hudMode = 1;
    CampaignCanvas.instance.addTimedEvent(0, -1, 17, uid, 0);
  }

  public final void ejectDriver() {
    flags &= ~2;
    // Only the driven vehicle ejects the player, through stopAction, which calls stopDriving for
    // kind 21.
    if (this != activeUnit)
      return;
    CampaignCanvas.instance.playerUnit.stopAction();
  }

  public final void driveTick(int delta) {
    boolean damaged;
    // Vehicles at or below 33% health emit effect 78 once per second, driven or not: max 300 gives
    // a threshold of 99.
    if (damaged = health <= stats.getMaxHealth() * 33 / 100) {
      fireTimer -= delta;
      if (fireTimer < 0) {
        CampaignCanvas.playEffect(78, position, this);
        fireTimer = 1000;
      }
    }
    if (this != activeUnit)
      return;

    // Key 35 leaves the vehicle.
    if (BaseCanvas.isKeyPressed(35)) {
      CampaignCanvas.instance.playerUnit.stopAction();
      return;
    }

    if (damaged)
      stateTimer = (stateTimer + delta) % 1000;

    int d = CampaignCanvas.instance.readDirection();
    // Steering input sets the wanted heading; the vehicle drives only when facing it and otherwise
    // turns first.
    if (Integer.MIN_VALUE != d && d != angle)
      aimAngle = d;

    if (aimAngle == angle)
      driveForward(delta);
    else
      turnToAim(delta);

    updateTargets(true);
    if (BaseCanvas.isKeyPressed(42))
      nextTarget();

    if (target == null) {
      // The turret aims at the target, or along the facing when there is none.
      aimTarget = angle;
    } else {
      BaseCanvas.subVec(scratchF, target.position, position);
      aimTarget = BaseCanvas.normalizeAngle(BaseCanvas.angleOf(scratchF));
    }

    helper.setPositionFrom(position);
    scratchF[2] = 0;
    BaseCanvas.fromAngle(scratchF, aimTarget, 65536);
    BaseCanvas.addVec(scratchF, scratchF, position);
    if (BaseCanvas.isKeyDown(8)) {
      // Vehicles with flag 4096 fire through the helper unit. Others fire their own weapon and
      // keep their heading, since fireWeapon turns the shooter; a hit starts a 300 ms muzzle
      // flash.
      if (testFlag(4096)) {
        helper.fireWeapon(scratchF, 6881, uid);
      } else {
        int heading = angle;
        if (fireWeaponAt(scratchF, 0))
          flashTimer = 300;
        angle = heading;
      }
    }
    if (flashTimer > 0)
      flashTimer -= delta;
  }

  private void driveForward(int delta) {
    int step = stats.speed * delta / 1000;
    BaseCanvas.computeOffset(angle, step);
    setPosition(position[0] + BaseCanvas.offsetX, position[1] + BaseCanvas.offsetY, position[2]);
    Vector units;
    int size = (units = CampaignCanvas.instance.units).size();
    for (int i = 0; i < size; i++) {
      Unit other;
      // Every living non-player unit in contact is run over, and the player is carried along.
      if ((other = (Unit) units.elementAt(i)) != this && !other.stats.isPlayer() && !other.testFlag(8) && distanceTo(other) <= stats.radiusX + other.stats.radiusX)
        pushAway(other);
    }
    CampaignCanvas.instance.playerUnit.setPositionFrom(position);
  }

  private void pushAway(Unit other) {
    // Damage equal to the unit's health. Units with group bit 7 that died from it drop to layer 1
    // and are pushed away harder the deeper the overlap.
    other.applyDamage(-other.health, false);
    if (other.hasFlag(7) && other.testFlag(8)) {
      other.layer = 1;
      scratchF[2] = 0;
      int dist = rangeTo(other);
      BaseCanvas.subVec(scratchF, other.position, position);
      BaseCanvas.divVector(scratchF, scratchF, dist);
      int force = BaseCanvas.mulFixed(85196800, BaseCanvas.divFixed(stats.radiusX, dist));
      BaseCanvas.scaleVec(scratchF, scratchF, force);
      other.moveIfFlagged(scratchF);
    }
  }

  private void turnToAim(int delta) {
    int diff = BaseCanvas.angleDelta(aimAngle, angle);
    // At most 308674 per second and never past the aim: delta 100 allows 30867.
    int turn = Math.min(308674 * delta / 1000, Math.abs(diff));
    if (diff < 0)
      turn = -turn;
    setAngle(angle + turn);
    CampaignCanvas.instance.playerUnit.setAngle(angle);
  }

  public final void paintFrame(Graphics g, byte layerIndex) {
    if (layerIndex != layer)
      return;

    short[][] anim = BaseCanvas.getAnimation(104);
    // Animation 105 is used while the muzzle flash runs; the driven vehicle faces its turret aim.
    if (flashTimer > 0)
      anim = BaseCanvas.getAnimation(105);
    int index = BaseCanvas.directionIndex(this == activeUnit ? aimTarget : angle, anim.length, false);
    BaseCanvas.setDrawPalette(stats.palette);
    CampaignCanvas.queueDraw(g, anim[index][0], CampaignCanvas.projectXOf(position), CampaignCanvas.projectYOf(position));
    BaseCanvas.setDrawPalette(-1);
  }

  //first path point is the boss home, the rest its patrol route
  public final void initBoss() {
    // The patrol rows are shared with path, so their marks are rebuilt in place before path is
    // cleared; the boss starts with no path and 4 stages.
    if (path != null && path.length != 0) {
      bossStartX = path[0][0];
      bossStartY = path[0][1];
      bossPath = new int[path.length - 1][];
      System.arraycopy(path, 1, bossPath, 0, path.length - 1);
      bossPath[0][4] = 0;
      path = bossPath;
      rebuildPath();
      path = null;
      bossPatrolPos = 0;
      total = 10000;
      bossMode = 0;
      bossStage = 4;
      bossTimer = 2000;
      bossHealth = health;
      bossDamageTaken = 0;
      bossUnit = this;
    }
  }

  public final void bossStageTick(int delta) {
    // 16392 is 0x4008, which includes dead bit 8.
    if (testFlag(16392))
      return;

    // Every stageDamageLimits[bossStage-1] damage taken plays state 14. Stage 4 uses 100 and stage
    // 1 uses 400.
    if (bossHealth > health && bossStage > 0) {
      bossDamageTaken += bossHealth - health;
      bossHealth = health;
      if (bossDamageTaken >= stageDamageLimits[bossStage - 1]) {
        setTemporaryState(14);
        bossDamageTaken = 0;
      }
    }

    switch (bossMode) {
      case 0:
        // Mode 0 is the intro; at its end the markers are released and the boss walks to its
        // patrol point.
        if (bossIntro(delta)) {
          bossEndCycle();
          bossGoPhase3();
        }
        return;
      case 1:
        // Mode 1 patrols until total runs out, then mode 2 walks home.
        if (total == 0) {
          bossGoPhase2();
          return;
        }
        break;
      case 2:
        // Mode 2 waits until the walk home is done (moveTick drops the path) and starts a new
        // cycle.
        if (path == null)
          bossStartCycle();
        return;
      case 3:
        // Mode 3 waits until the patrol point is reached, then resumes patrol.
        if (path == null) {
          bossGoPhase1();
          return;
        }
        break;
      default:
        break;
    }

    if (testFlag(128))
      return;

    // 10000 drains at 500 per second, so a full patrol lasts 20 seconds.
    total = Math.max(0, total - 500 * delta / 1000);
    if (bossMode == 4) {
      //random fire in all directions
      BaseCanvas.fromAngle(tempVec, BaseCanvas.random(BaseCanvas.FULL_TURN), 65536);
      BaseCanvas.addXY(tempVec, tempVec, position);
      fireWeaponAt(tempVec, 0);
      return;
    }
    updateTargets(false);
    if (target == null) {
      pathDone = false;
      return;
    }
    // pathDone makes pathFinished true, so patrol movement pauses while a target is in sight.
    pathDone = true;
    fireWeaponAt(target.position, 6881);
  }

  private boolean bossIntro(int delta) {
    bossTimer = Math.min(bossTimer + delta, 2000);
    // Stage 2 fills to 5000; after 1000 ms total is 2500.
    int full = 10000 * bossStage / 4;
    total = full * bossTimer / 2000;
    if (bossTimer == 2000)
      return true;
    return false;
  }

  private void bossGoPhase3() {
    bossMode = 3;
    path = bossPath;
    getPathPoint(bossPatrolPos, tempVec);
    actionMask |= 2;
    // setTarget replaces path with a fresh two-point path to the saved patrol position.
    setTarget(tempVec[0], tempVec[1]);
  }

  private void bossGoPhase1() {
    bossMode = 1;
    path = bossPath;
    // The length comes from the last stored mark, because rebuildPath would reset pathPos to 0.
    pathLength = bossPath[bossPath.length - 1][4];
    pathPos = bossPatrolPos;
    addAction(2);
  }

  private void bossGoPhase2() {
    bossMode = 2;
    bossPatrolPos = pathPos;
    setTarget(bossStartX, bossStartY);
  }

  private void bossStartCycle() {
    // Bit 1 blocks damage in applyDamage, so the boss can't be hurt from the walk home until the
    // intro ends; the markers are set to state 12 for that time.
    flags |= 1;
    bossMode = 0;
    bossTimer = 0;
    Vector units = CampaignCanvas.instance.units;
    for (int i = 0; i < units.size(); i++) {
      Unit other;
      if ((other = (Unit) units.elementAt(i)).stats.kind == 53 || other.stats.kind == 63)
        other.setState(12);
    }
  }

  private void bossEndCycle() {
    flags &= ~1;
    Vector units = CampaignCanvas.instance.units;
    for (int i = 0; i < units.size(); i++) {
      Unit other;
      if ((other = (Unit) units.elementAt(i)).stats.kind == 53 || other.stats.kind == 63)
        other.setState(1);
    }
  }

  public final void bossHit() {
    bossStage--;
    // Each hit moves to the next template id; at stage 0 the boss stops and fires at random in
    // mode 4 from then on.
    changeTemplate(stats.kind + 1);
    if (bossStage == 0) {
      pathDone = true;
      bossMode = 4;
    }
  }

  public final void paintBar(Graphics g, byte layerIndex) {
    if (layerIndex != 4)
      return;

    int x = CampaignCanvas.projectXOf(position);
    int y = CampaignCanvas.projectYOf(position) - 50;
    BaseCanvas.getSpriteBounds(359, x, y, cellBox, 0);
    // The bar is clipped in proportion to health: 60 pixels wide at health 150 of 300 shows 30.
    CampaignCanvas.instance.drawClipped(g, x, y, cellBox[0], cellBox[1], (cellBox[2] - cellBox[0]) * health / stats.getMaxHealth(), cellBox[3] - cellBox[1], 358, 359);
    paintBossMarkers(g);
  }

  public final void paintBossMarkers(Graphics g) {
    Vector units = CampaignCanvas.instance.units;
    for (int i = 0; i < units.size(); i++) {
      Unit other;
      if ((other = (Unit) units.elementAt(i)).stats.kind == 53 || other.stats.kind == 63) {
        int x = CampaignCanvas.projectXOf(other.position);
        int y = CampaignCanvas.projectYOf(other.position) - 50;
        BaseCanvas.getSpriteBounds(361, x, y, cellBox, 0);
        // Each marker's bar shows moveOrder out of 30.
        CampaignCanvas.instance.drawClipped(g, x, y, cellBox[0], cellBox[1], (cellBox[2] - cellBox[0]) * other.moveOrder / 30, cellBox[3] - cellBox[1], 360, 361);
      }
    }
  }

  public final void updateElapsed(int delta) {
    elapsed += delta;
    switch (getState()) {
      case 1:
        // State 1 trips after popUpTime ms and state 6 finishes after its animation. State 3 calls
        // onUnitCleared on every tick past its length.
        if (elapsed > popUpTime) {
          onTimerTrip();
          return;
        }
        break;
      case 3:
        // Time keeps running in state 3, so onUnitCleared is reported on every later tick.
        if (elapsed > getStateDuration(3))
          reportCleared();
        break;
      case 6:
        if (elapsed > getStateDuration(6)) {
          onTimerDone();
          return;
        }
        break;
      default:
        break;
    }
  }

  public final void paintProgress(Graphics g) {
    if (getState() != 1)
      return;

    if (!getBounds(cellBox))
      return;

    int w = cellBox[2] - cellBox[0];
    int x = cellBox[0] + w / 2;
    int y = cellBox[1] - 7;
    BaseCanvas.getSpriteBounds(1114, x, y, cellBox, 0);
    // The bar above the sprite fills as elapsed approaches popUpTime.
    CampaignCanvas.instance.drawClipped(g, x, y, cellBox[0], cellBox[1], (cellBox[2] - cellBox[0]) * elapsed / popUpTime, cellBox[3] - cellBox[1], 1113, 1114);
  }

  public final void resetTimer() {
    setState(1);
    elapsed = 0;
  }

  public final void takeStrike(int amount) {
    applyDamage(-amount, true);
    // Setting elapsed to popUpTime makes a living unit trip on the next tick with a positive delta.
    elapsed = testFlag(8) ? 0 : popUpTime;
  }

  private void onTimerTrip() {
    setState(6);
    elapsed = 0;
    // The unit showed itself too long: the player loses a life.
    CampaignCanvas.instance.loseLife();
    BaseCanvas.playSound(12);
  }

  private void onTimerDone() {
    setState(11);
    CampaignCanvas.instance.resetIdleTimer();
  }

  private void reportCleared() {
    CampaignCanvas.instance.onUnitCleared(this);
  }

  public Unit() {}

  public Unit(ObjectTemplate template, int uid) {
    init(template, uid);
  }

  public static final short maxEnergy() {
    // Difficulty value 2 scaled by 1000.
    return (short) BaseCanvas.mulFixed(CampaignCanvas.instance.getDifficultyValue(2), 1000);
  }

  public final void init(ObjectTemplate template, int uid) {
    stats = template;
    this.uid = uid;
    // Template values are copied before the group bits below decide which subsystems start: 0
    // animation, 7 attack, 5 with autoMove movement, 11 falling, 4 weapons.
    health = stats.getMaxHealth();
    flags = stats.attrFlags;
    layer = stats.layer;
    moveSpeed = stats.speed;
    group = stats.fieldBits;
    if (hasFlag(0))
      reset();
    if (hasFlag(7))
      addAction(4);
    if (hasFlag(5) && stats.autoMove)
      addAction(2);
    if (hasFlag(11))
      hideForRespawn();
    if (hasFlag(4))
      initWeapons(stats.isPlayer() ? CampaignCanvas.levelWeapons[CampaignCanvas.instance.levelIndex] : null);
  }

  public final String toString() {
    return new StringBuffer().append("m_iUID: ").append(uid).append(" m_stats: ").append(stats.toString()).toString();
  }

  public final boolean isTriggered(int key) {
    // Triggers on release of the key, not on press.
    return BaseCanvas.wasKeyReleased(key);
  }

  public final boolean hasFlag(int bit) {
    // Tests one group bit by index, unlike testFlag, which takes a mask over flags and template
    // attributes.
    if (0 != (group & 1 << bit))
      return true;
    return false;
  }

  public final void setFlag(int bit, boolean enable) {
    if (enable) {
      // Enabling only restores bits the template had. Re-enabling bit 2 copies lastPosition so
      // resolveCollision does not sweep the jump.
      group |= stats.fieldBits & 1 << bit;
      if (bit == 2) {
        CampaignCanvas.instance.runTriggersOfType((byte) 4);
        BaseCanvas.copyVec(lastPosition, position);
        return;
      }
    } else {
      group &= ~(1 << bit);
    }
  }

  public final boolean testFlag(int mask) {
    // A mask of -1 always matches; otherwise any one bit of the mask set at runtime or in the
    // template is enough.
    if (-1 == mask)
      return true;
    if (0 == (flags & mask) && !stats.hasAttrMask(mask))
      return false;
    return true;
  }

  public final void changeTemplate(int id) {
    ObjectTemplate template = CampaignCanvas.instance.getUnitType(id);
    // Unknown ids and the current template are ignored. lastState 0 forces the animation to
    // reload, and speeds are reset, so an earlier setSpeedPercent is lost.
    if (null != template && template != stats) {
      stats = template;
      lastState = 0;
      updateAnim(0);
      moveSpeed = stats.speed;
      pathSpeed = stats.speed;
    }
  }

  public final boolean applyDamage(int amount, boolean showHit) {
    short previous = health;
    if ((stats.attrFlags & 0x800) != 0)
      amount = absorbDamage(amount);
    if (amount >= 0) {
      // Healing is capped at max health. Damage needs a living unit without protection bits 1 or
      // 0x200, shows hit state 5 unless already in it, and calls die at or below 0.
      health = (short) Math.min(health + amount, stats.getMaxHealth());
    } else if (health > 0 && ((flags | stats.attrFlags) & 1) == 0 && ((flags | stats.attrFlags) & 0x200) == 0) {
      if (showHit && 5 != getState())
        setTemporaryState(5);
      health += amount;
      if (health <= 0)
        die();
    }
    if (hasFlag(17) && 0 != amount)
      CampaignCanvas.instance.setShake(500, 16384);
    // Reports whether health actually changed.
    if (previous != health)
      return true;
    return false;
  }

  //part of the damage is taken from the shared shield pool
  public final int absorbDamage(int amount) {
    // While the owner is in a kind 36 interaction, damage is cut to 10%: -50 becomes -5.
    if (owner != null && owner.stats.kind == 36 && state != 0)
      amount = amount * 10 / 100;
    // The shared static pool soaks 66% of incoming damage, as far as it has charge. Example: amount
    // -30 with shieldEnergy 50 gives -19 absorbed, shieldEnergy 31 and -11 returned. Healing is
    // never absorbed, since min(0, positive) is 0.
    int absorbed = Math.min(0, Math.max(-shieldEnergy, amount * 66 / 100));
    shieldEnergy += absorbed;
    return amount - absorbed;
  }

  public final void setSpeedPercent(int percent) {
    // Speed 1000 at 50% gives 500, applied to path speed at once.
    moveSpeed = percent * stats.speed / 100;
    pathSpeed = moveSpeed;
  }

  public final void spawnPendingEffect() {
    if (-1 != pendingEffect) {
      CampaignCanvas.instance.spawnUnitFrom(pendingEffect, false, 0, this);
      // Cleared after spawning, so the effect is spawned at most once.
      pendingEffect = -1;
    }
  }

  public final void revive() {
    health = stats.getMaxHealth();
    setState(1);
    if (!stats.isPlayer())
      return;
    // Type 16 is queued with 1 now and 0 after 2500 ms; in setStat, id 16 with a nonzero value
    // sets 0x200 and blinking, and 0 clears them.
    CampaignCanvas.instance.addTimedEvent(0, uid, 16, 1, 0);
    CampaignCanvas.instance.addTimedEvent(2500, uid, 16, 0, 0);
  }

  public final void die() {
    int delay;
    int fadeDelay = delay = getStateDuration(3);
    // Units with group bit 0x80 start fading at half the death animation.
    if (0 != (group & 0x80))
      fadeDelay /= 2;
    kill(delay, fadeDelay);
  }

  public final void kill(int removeDelay, int fadeDelay) {
    health = 0;
    // forceState locks state 3, so no later state change replaces the death animation; bit 8 marks
    // the unit dead for every other check.
    forceState(3);
    flags |= 8;
    flags |= 2;
    spawnPendingEffect();
    // Event type 2 with 100 starts the fade; setStat's case 2 sets blinkPeriod from its value.
    // Removal follows after removeDelay.
    CampaignCanvas.instance.addTimedEvent(fadeDelay, uid, 2, 100, 0);
    CampaignCanvas.instance.addTimedEvent(removeDelay, -1, 0, uid, 0);
    if (hasFlag(14))
      ejectDriver();
    CampaignCanvas.instance.recordRemovedUnit(this);
  }

  public final void onRemoved() {
    if (0 != (group & 0x2000))
      explode();
    if (((flags | stats.attrFlags) & 0x80000) != 0)
      return;
    if ((stats.flags & 0x100) != 0)
      CampaignCanvas.instance.counters[3]++;
    if ((stats.flags & 0x80) != 0)
      CampaignCanvas.instance.counters[2]++;
  }

  public final void onHit(int attacker) {
    // A unit marked by the tracker changes to its next form, takes damage equal to its health, and
    // is counted.
    if (((flags | stats.attrFlags) & 0x20000) != 0) {
      changeTemplate(stats.nextForm());
      applyDamage(-health, true);
      CampaignCanvas.instance.counters[4]++;
      return;
    }
    retarget(attacker);
    if (hasFlag(19))
      setTemporaryState(5);
  }

  public final void moveIfFlagged(int[] v) {
    // Only units with group bit 0x1000 can be pushed.
    if (0 != (group & 0x1000))
      pushVelocity(v);
  }

  public final void update(int delta) {
    // lastPosition is copied first, so resolveCollision sweeps exactly the movement made during
    // this update.
    BaseCanvas.copyVec(lastPosition, position);
    cooldown = Math.max(0, cooldown - delta);
    // A temporary state from setTemporaryState expires here; getState then falls back to baseState.
    if (stateLeft > 0) {
      stateLeft = Math.max(0, stateLeft - delta);
      if (0 == stateLeft)
        setTemporaryState(0);
    }
    if (0 != blinkPeriod)
      blinkTime += delta;
    // Attribute 0x2000 moves the unit straight ahead at its template speed.
    if (((flags | stats.attrFlags) & 0x2000) != 0) {
      BaseCanvas.computeOffset(angle, stats.speed * delta / 1000);
      setPosition(position[0] + BaseCanvas.offsetX, position[1] + BaseCanvas.offsetY, position[2]);
      setState(2);
    }
    if (0 != (group & 8))
      think(delta);
    if (hasFlag(14))
      driveTick(delta);
    if (hasFlag(19))
      bossStageTick(delta);
    if (0 != (group & 0x10000))
      updateElapsed(delta);
    if (0 != (group & 0xa0))
      updateActions(delta);
    if (0 != (group & 0x1000))
      velocityStep(delta);
    // Collision runs after every step that moves the unit, so it sweeps the whole tick's motion;
    // animation follows so it sees this tick's state.
    if (0 != (group & 4))
      resolveCollision(delta);
    if (hasFlag(6))
      doorTick(delta);
    if (0 != (group & 1))
      updateAnim(delta);
    if (hasFlag(10))
      updateEffect(delta);
    if (hasFlag(11))
      updateFall(delta);
    // Recorded last so the next updateAnim can tell whether the state or angle changed.
    lastState = getState();
    lastAngle = angle;
  }

  public final void paint(Graphics g, byte layerIndex) {
    // Bit 0x20 hides the unit. While blinking, the unit is skipped on even periods: period 100 and
    // blinkTime 250 skip it, 350 draws it.
    if (((flags | stats.attrFlags) & 0x20) != 0)
      return;
    //blinking
    if (0 != blinkPeriod && 0 == blinkTime / blinkPeriod % 2)
      return;
    if (hasFlag(11))
      paintSprite(g, layerIndex);
    if (0 != (group & 1))
      paintAnim(g, layerIndex);
    if (hasFlag(17))
      paintStatIcon(g, layerIndex);
    if (0 != (group & 8))
      paintTarget(g, layerIndex);
    if (hasFlag(6))
      paintPair(g, layerIndex);
    if (hasFlag(14))
      paintFrame(g, layerIndex);
    if (0 != (group & 0x10000))
      paintProgress(g);
    if (hasFlag(19))
      paintBar(g, layerIndex);
  }

  public final int getState() {
    if (0 != currentState)
      return currentState;
    return baseState;
  }

  //sets the state and locks it against further changes
  public final void forceState(int s) {
    // The temporary state is cleared first so getState returns s.
    stateLocked = false;
    setTemporaryState(0);
    setState(s);
    stateLocked = true;
  }

  public final void setState(int s) {
    // The old base state's stateFlags bits are removed before the new ones are added; state 0
    // contributes no bits.
    if (s != baseState && !stateLocked) {
      if (0 != baseState)
        flags &= ~ObjectTemplate.stateFlags[baseState];
      baseState = s;
      if (0 != baseState)
        flags |= ObjectTemplate.stateFlags[baseState];
    }
  }

  //temporary state that lasts as long as its animation
  public final void setTemporaryState(int s) {
    // States without an animation length are ignored and the current one stays; repeating the same
    // state restarts its duration.
    if (stateLocked)
      return;
    if (s != 0) {
      int duration;
      if ((duration = getStateDuration(s)) <= 0)
        return;
      stateLeft = duration;
    }
    if (s != currentState) {
      if (0 != currentState)
        flags &= ~ObjectTemplate.stateFlags[currentState];
      currentState = s;
      if (0 != currentState)
        flags |= ObjectTemplate.stateFlags[currentState];
    }
  }

  public final boolean containsPoint(int x, int y, int z) {
    // Only units with group bit 1 (value 2) collide. The z argument fills the third slot, which
    // holds radiusX for this unit's circle.
    if (0 == (group & 2))
      return false;
    scratchB[0] = x;
    scratchB[1] = y;
    scratchB[2] = z;
    switch (stats.shape) {
      case 0:
        tempVec[0] = position[0];
        tempVec[1] = position[1];
        tempVec[2] = stats.radiusX;
        return BaseCanvas.circlesOverlap(tempVec, scratchB);
      case 1:
      case 2:
        cellBox[0] = position[0] - stats.radiusX;
        cellBox[2] = position[0] + stats.radiusX;
        cellBox[1] = position[1] - stats.radiusY;
        cellBox[3] = position[1] + stats.radiusY;
        return BaseCanvas.rectOverlapsCircle(cellBox, scratchB);
      default:
        return false;
    }
  }

  public final boolean collidesWith(Unit other) {
    if (null == other)
      return false;
    if (0 != (group & 2) && 0 != (other.group & 2)) {
      //bit 2: this unit is a box, bit 1: the other is a box
      int boxMask = 0;
      for (int i = 0; i < 2; i++) {
        Unit unit = 0 == i ? this : other;
        int[] circle = 0 == i ? tempVec : scratchB;
        int[] rect = 0 == i ? cellBox : cellBoxAlt;
        switch (unit.stats.shape) {
          case 0:
            circle[0] = unit.position[0];
            circle[1] = unit.position[1];
            circle[2] = unit.stats.radiusX;
            break;
          case 1:
          case 2:
            rect[0] = unit.position[0] - unit.stats.radiusX;
            rect[2] = unit.position[0] + unit.stats.radiusX;
            rect[1] = unit.position[1] - unit.stats.radiusY;
            rect[3] = unit.position[1] + unit.stats.radiusY;
            boxMask += 0 == i ? 2 : 1;
            break;
          default:
            break;
        }
      }
      switch (boxMask) {
        case 0:
          return BaseCanvas.circlesOverlap(tempVec, scratchB);
        case 1:
          return BaseCanvas.rectOverlapsCircle(cellBoxAlt, tempVec);
        case 2:
          return BaseCanvas.rectOverlapsCircle(cellBox, scratchB);
        case 3:
          return BaseCanvas.rectsIntersect(cellBox, cellBoxAlt);
        default:
          return false;
      }
    }
    return false;
  }

  //segment start..end against this unit's circle; fills the hit point and normal when asked
  public final boolean intersectSegment(int[] start, int[] end, int[] hit, int[] normal) {
    // A zero radius never intersects.
    if (0 == stats.radiusX)
      return false;
    BaseCanvas.subVec(scratchD, end, start);
    BaseCanvas.subVec(screenPos, position, start);
    BaseCanvas.subVec(scratchE, position, end);
    int distStart = BaseCanvas.distance(screenPos[0], screenPos[1]);
    int distEnd = BaseCanvas.distance(scratchE[0], scratchE[1]);
    // Both endpoints must lie within 11862016 of the centre. The sum test then rejects segments
    // that clearly pass outside, and with no outputs requested that coarse test is the answer.
    if (distStart < 11862016 && distEnd < 11862016) {
      int startSq = BaseCanvas.dot(screenPos, screenPos);
      int endSq = BaseCanvas.dot(scratchE, scratchE);
      int lengthSq = BaseCanvas.dot(scratchD, scratchD);
      int radiusSq = BaseCanvas.mulFixed(stats.radiusX, stats.radiusX);
      if (startSq + endSq - 2 * radiusSq > lengthSq)
        return false;
      if (null == normal && null == hit)
        return true;
      if (lengthSq == 0)
        return false;
      // A segment starting inside the circle hits at its start, and normal is left untouched.
      if (startSq < radiusSq) {
        BaseCanvas.copyVec(hit, start);
        return true;
      }
      int projection;
      // A circle behind the start is missed.
      if ((projection = BaseCanvas.dot(screenPos, scratchD)) < 0)
        return false;
      int disc;
      int along;
      // along is where the segment first enters the circle, measured in the squared-length units
      // used to interpolate hit; the normal is scaled by radiusX.
      if ((disc = radiusSq - startSq + BaseCanvas.mulFixed(projection, BaseCanvas.divFixed(projection, lengthSq))) > 0
          && (along = projection - BaseCanvas.mulFixed(BaseCanvas.fixedSqrt(disc), BaseCanvas.fixedSqrt(lengthSq))) >= 0 && along <= lengthSq) {
        if (null != hit) {
          BaseCanvas.interpolate(hit, start, end, 0, lengthSq, along);
          if (null != normal) {
            BaseCanvas.subVec(normal, hit, position);
            BaseCanvas.divVector(normal, normal, stats.radiusX);
          }
        }
        return true;
      }
      return false;
    }
    return false;
  }

  public final int scaleValue(int type, int value) {
    // Units with group bit 0x40000 apply their resistance percentage: 80 turns a value of 50 into
    // 40.
    if (0 != (group & 0x40000))
      return value * stats.lookupResistance(type) / 100;
    return value;
  }
}
