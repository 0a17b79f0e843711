import com.qq.sms.QQSMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class CampaignCanvas extends BaseCanvas
{
    public static int[] primaryTriple = new int[3];
    public static int[] secondaryTriple = new int[3];
    public static int[] quadValues = new int[4];
    public int frame;
    public int stage;

    // flags
    public static boolean active;

    public Unit board;
    private GameObject primaryObject;
    public GameObject secondaryObject;
    public boolean dirty;

    public int[][] columnTable;
    public static int[][] levelItems;
    public static int[] gameMenuIds = { 20, 38 };

    // goal + counters
    public int curCol = 0;
    public int attempts = -1;
    public int needMenu = 0;
    public int shakeTimer;
    public int[] counters = new int[7];
    public int damageTaken;
    public int damageDone;
    public int bossKills;
    public int spins;
    public int comboCount;
    public int bestCombo;
    public long coins;
    public byte purchaseCount;

    // resource ids / data
    private static final short[] shortIdsA = { 699, 697, 701 };
    private static final short[] shortIdsB = { 676, 674, 675 };
    private static final int[] ratios = { 3, 6, 12 };

    public int resultCode;
    public int[][][] goals;
    public long frameTick;
    public byte[][] goalThresholds;
    public short[][] levelColors;
    public int lvlIdx;
    private int skyMode;
    private int skyTimer;
    private int scrollOffset;

    // per slot: cursor x, cursor y, cursor swing, spawn x, spawn y, item id,
    // frame x, frame y, frame sprite, hint sprite
    private static final short[][] sizeRows = {
        { 144, 118, 20, 145, 157, 67, 142, 165, 1110, 1105 },
        { 60, 109, 30, 61, 198, 33, 43, 213, 1107, 1103 },
        { 208, 126, 40, 209, 217, 33, 203, 230, 1108, 1104 },
        { 122, 182, 40, 121, 294, 44, 112, 285, 1109, 1102 }
    };

    // runtime counters / timers
    private int difficulty;
    private int skin;
    private int roundTime;
    private int cursorSlot;
    private int power;
    private int lives;
    private int lifeLostTime;
    private int idleTimer;
    private boolean targetActive;
    private Unit[] units;
    private int shakeX;
    private int shakeY;
    private int hitEffectTimer;
    private int hitEffectX;
    private int hitEffectY;
    private int blinkTimer;

    /**
     * Starts at 3, which neither handleAutoSave nor handlePendingInput acts on.
     */
    private static int phase = 3;
    private Vector dialogLines;
    private static String dialogText = "";
    private static int dialogKind = 0;
    /**
     * A single element holding how many messages have been sent in the two-message fee mode.
     */
    public static int[] smsCounts = { 0 };
    public static String recordName = "smsCount_res";
    public static QQSMS smsService = null;
    public static boolean debug = false;

    private void drawSky( Graphics graphics )
    {
        // offset shifts the first segment every tick, and the band parity flips every 12 ticks, so
        // the alternating stripes appear to move toward the viewer.
        int offset = (int) ( frameTick % 12L );
        int band = (int) ( frameTick / 12L % 2L );
        BaseCanvas.bandFromA[0] = levelColors[lvlIdx][1];
        BaseCanvas.bandFromA[1] = levelColors[lvlIdx][2];
        BaseCanvas.bandFromA[2] = levelColors[lvlIdx][3];
        BaseCanvas.bandToA[0] = levelColors[lvlIdx][4];
        BaseCanvas.bandToA[1] = levelColors[lvlIdx][5];
        BaseCanvas.bandToA[2] = levelColors[lvlIdx][6];
        BaseCanvas.bandFromB[0] = levelColors[lvlIdx][7];
        BaseCanvas.bandFromB[1] = levelColors[lvlIdx][8];
        BaseCanvas.bandFromB[2] = levelColors[lvlIdx][9];
        BaseCanvas.bandToB[0] = levelColors[lvlIdx][10];
        BaseCanvas.bandToB[1] = levelColors[lvlIdx][11];
        BaseCanvas.bandToB[2] = levelColors[lvlIdx][12];
        int top = projectY( 0, 0, 0 );
        int depth = BaseCanvas.segmentDepth( 12 + offset );
        int bottom;
        // Stops at the screen bottom (320) or at the depth limit, whichever comes first. Each band
        // is centred on x = 120.
        for ( ;
              ( top < 320 ) && ( depth < 11141120 );
              top = bottom, depth += BaseCanvas.segmentDepth( 12 ) )
        {
            int width = projectX( 491520, depth, 0 )
                        - projectX( -491520, depth, 0 );
            bottom = projectY( 0, depth, 0 );

            graphics.setColor( ( 0 == band++ % 2 )
                               ? combineChannels( BaseCanvas.bandFromA,
                                                  BaseCanvas.bandToA, 0, 11141120,
                                                  depth )
                               : combineChannels( BaseCanvas.bandFromB,
                                                  BaseCanvas.bandToB, 0, 11141120,
                                                  depth ) );
            graphics.fillRect( 120 - width / 2, top,
                               width, bottom - top );
        }
        short sprite = shortIdsA[skyMode];
        // In the first and last 200 ms of a 5000 ms mode, the sprite one id below is shown
        // instead.
        if ( ( skyMode != 1 )
             && ( ( skyTimer < 200 ) || ( skyTimer > 4800 ) ) )
        {
            sprite--;
        }
        BaseCanvas.drawSprite( graphics, sprite, 120, 160 );
    }

    private void drawStripes( Graphics graphics )
    {
        for ( int layer = 0; layer < 3; layer++ )
        {
            short width = BaseCanvas.spriteWidth( shortIdsB[layer] );
            int count = 260 / width + 2;
            // Parallax: layers move at 3, 6 and 12 thousandths of scrollOffset. The next lines
            // fold x into (-width, 0] and shift it 10 more left. Enough copies are drawn to span
            // 260 pixels plus two spares; a 100-pixel sprite needs 4.
            int shift = ratios[layer] * scrollOffset / 1000;
            int x = shift % width;
            if ( x > 0 )
            {
                x -= width;
            }
            x -= 10;
            int index = 0;
            while ( index < count )
            {
                BaseCanvas.drawSprite( graphics, shortIdsB[layer], x + width * index, 160 );
                index++;
            }
        }
    }

    private void updateMode( int delta )
    {
        // The factor is 1 in mode 0, 0 in mode 1 and -1 in mode 2, so the stripes scroll forward,
        // stop, or scroll back.
        scrollOffset += delta * ( 1 - skyMode );
        if ( ( skyTimer -= delta ) > 0 )
        {
            return;
        }
        if ( skyMode == 1 )
        {
            // Modes 0 and 2 last 5000 ms and always alternate with a 2500 ms mode 1.
            skyMode = ( BaseCanvas.random( 2 ) == 0 ) ? 0 : 2;
            skyTimer = 5000;
        }
        else
        {
            skyMode = 1;
            skyTimer = 2500;
        }
    }

    public final int combineChannels( int[] from, int[] to, int min, int max, int value )
    {
        int color = 0;
        for ( int channel = 0; channel < 3; channel++ )
        {
            // Channel 0 goes to bits 16-23, channel 1 to bits 8-15 and channel 2 to bits 0-7. Each
            // interpolated value must fit in 0..255, or it spills into the neighbouring channel.
            color |= BaseCanvas.interpolate( from[channel], to[channel], min, max, value ) << 8 * ( 2 - channel );
        }
        return color;
    }

    private boolean goalsMet( boolean upperTier )
    {
        // Index 0 and 2 are the lower tier (cleared percent, health percent); index 1 and 3 are
        // the upper tier.
        byte clearedGoal = upperTier ? goalThresholds[lvlIdx][1] : goalThresholds[lvlIdx][0];
        byte healthGoal = upperTier ? goalThresholds[lvlIdx][3] : goalThresholds[lvlIdx][2];
        int flaggedCount = 0;
        for ( int index = 0; index < goals[lvlIdx].length; index++ )
        {
            Item item;
            if ( ( ( item = getItem( goals[lvlIdx][index][2] ) ) != null ) && item.hasFlag( 128 ) )
            {
                flaggedCount++;
            }
        }
        // Requires at least one goal item carrying flag 128. Example: counters[2] = 3 cleared with
        // 4 flagged gives 75.
        int clearedPercent = 100 * counters[2] / flaggedCount;
        int healthPercent = 100 * board.health / board.stats.getMaxHealth();
        if ( ( clearedPercent >= clearedGoal ) && ( healthPercent >= healthGoal ) )
        {
            return true;
        }
        return false;
    }

    public final void startRound( int difficulty, int skin )
    {
        this.difficulty = difficulty;
        this.skin = skin;
        roundTime = 0;
        cursorSlot = BaseCanvas.random( 4 );
        lives = 4;
        lifeLostTime = Integer.MAX_VALUE;
        idleTimer = 1000;
        targetActive = false;
        createUnits();
        // Starting at 200 keeps the hit effect hidden until the first strike.
        hitEffectTimer = 200;
        // Each difficulty level shortens pop-up time by 700.
        Unit.popUpTime = BaseCanvas.limit( getStat( 5 ), 4500 ) - 700 * difficulty;
        setSoftKeys( 12, -1 );
        enterState( 5, (Object[]) null );
    }

    public final void endRound()
    {
        units = null;
        // units is dropped before onDefeat; defeat is reported only when lives ran out, not when
        // all units were cleared.
        if ( lives <= 0 )
        {
            board.onDefeat();
        }
        BaseCanvas.resetKeys();
        resetSoftKeys();
        doneState();
    }

    public final void updateRound( int delta )
    {
        roundTime += delta;
        hitEffectTimer += delta;
        // blinkTimer cycles through 0..499; the hint in drawCursor shows during the first 250 ms.
        blinkTimer = ( blinkTimer + delta ) % 500;
        boolean allCleared = true;
        for ( int slot = 0; slot < 4; slot++ )
        {
            if ( units[slot] != null )
            {
                allCleared = false;
                break;
            }
        }
        // lifeLostTime starts at Integer.MAX_VALUE, so this difference stays negative until a life
        // is lost. The round then ends 500 ms after the last life, letting the shake play out.
        boolean gameOver = ( lives <= 0 ) && ( roundTime - lifeLostTime > 500 );
        if ( !allCleared && !gameOver )
        {
            int period = 1200 - 200 * difficulty;
            // Triangle wave over one full period of 2*period ms, giving power in 20..120. With
            // difficulty 0 (period 1200), power is 20 at 0 and 2400 ms and 120 at 1200 ms.
            // Difficulty must stay below 6 so that period stays positive.
            power = Math.abs( roundTime % ( period * 2 ) - period ) * 100 / period + 20;
            // Opening the menu returns at once, so units, idle timer and shake are not advanced in
            // that frame.
            if ( BaseCanvas.wasKeyPressed( -7 ) )
            {
                openMenu();
                return;
            }
            // Keys map to slots as 1 to slot 0, 2 to slot 1, 5 to slot 2 and 6 to slot 3, matching
            // the row order of sizeRows.
            if ( BaseCanvas.wasActionPressed( 8 ) )
            {
                strike();
            }
            else if ( BaseCanvas.wasActionPressed( 1 ) )
            {
                cursorSlot = 0;
            }
            else if ( BaseCanvas.wasActionPressed( 6 ) )
            {
                cursorSlot = 3;
            }
            else if ( BaseCanvas.wasActionPressed( 2 ) )
            {
                cursorSlot = 1;
            }
            // This is not part of the else-if chain, so key 5 still applies after a strike or
            // another move in the same frame and wins over them. A strike always uses the slot
            // from before the move.
            if ( BaseCanvas.wasActionPressed( 5 ) )
            {
                cursorSlot = 2;
            }
            for ( int slot = 0; slot < 4; slot++ )
            {
                if ( units[slot] != null )
                {
                    units[slot].update( delta );
                }
            }
            if ( !targetActive )
            {
                idleTimer -= delta;
                if ( idleTimer < 0 )
                {
                    // At least one unit is non-null here, because allCleared was false;
                    // activateRandomUnit needs a non-empty list to pick from.
                    activateRandomUnit();
                }
            }
            if ( shakeTimer > 0 )
            {
                shakeX = BaseCanvas.random( 10 ) - 5;
                shakeY = BaseCanvas.random( 10 ) - 5;
                shakeTimer -= delta;
                return;
            }
            shakeX = 0;
            shakeY = 0;
            return;
        }
        endRound();
    }

    public final void resetIdleTimer()
    {
        idleTimer = 1000;
        targetActive = false;
    }

    public final void loseLife()
    {
        lives--;
        lifeLostTime = roundTime;
        shakeTimer = 500;
    }

    public final void onUnitCleared( Unit unit )
    {
        // counters[2] is the cleared count that goalsMet measures.
        counters[2]++;
        for ( int slot = 0; slot < 4; slot++ )
        {
            if ( units[slot] == unit )
            {
                units[slot] = null;
                break;
            }
        }
        // The next pop-up waits another 1000 ms from now.
        idleTimer = 1000;
        targetActive = false;
    }

    public final void drawRound( Graphics graphics )
    {
        // Only the board, the units and the hit effect are shaken. The translation is undone
        // before the cursor and life icons, so those stay still.
        graphics.translate( shakeX, shakeY );
        BaseCanvas.drawSprite( graphics, 1106 + skin, 120, 160 );
        for ( int slot = 0; slot < 4; slot++ )
        {
            if ( units[slot] != null )
            {
                units[slot].draw( graphics, (byte) 1 );
            }
            // The frame sprite is drawn after the unit so that it overlaps it.
            BaseCanvas.drawSprite( graphics, sizeRows[slot][8] + skin, sizeRows[slot][6], sizeRows[slot][7] );
        }
        if ( hitEffectTimer < 200 )
        {
            short[] frames = BaseCanvas.animationFrames( 91 )[0];
            // hitEffectTimer is below 200 here, so the frame index stays below frames.length.
            BaseCanvas.drawSprite( graphics, frames[frames.length * hitEffectTimer / 200], hitEffectX, hitEffectY );
        }
        graphics.translate( -shakeX, -shakeY );
        drawCursor( graphics );
        for ( int life = 0; life < 4; life++ )
        {
            // Remaining lives use sprite 1116 and lost ones 1115; icons run right to left from x =
            // 223 in 12-pixel steps.
            BaseCanvas.drawSprite( graphics, 1115 + ( life >= lives ? 0 : 1 ), 223 - 12 * life, 302 );
        }
    }

    private void createUnits()
    {
        units = new Unit[4];
        for ( int slot = 0; slot < 4; slot++ )
        {
            createUnit( slot );
        }
    }

    private void createUnit( int slot )
    {
        Item item = getItem( sizeRows[slot][5] );
        Unit unit = new Unit( item, -1 );
        unproject( sizeRows[slot][3], sizeRows[slot][4], unit.position );
        unit.setAnimation( 11 );
        unit.setFrame( 0 );
        units[slot] = unit;
    }

    private void activateRandomUnit()
    {
        Vector vector = new Vector();
        for ( int slot = 0; slot < 4; slot++ )
        {
            if ( units[slot] != null )
            {
                vector.addElement( units[slot] );
            }
        }
        ( (Unit) vector.elementAt( BaseCanvas.random( vector.size() ) ) ).popUp();
        targetActive = true;
    }

    private void strike()
    {
        // Only a unit in state 1 can be hit; strikes on empty or lowered slots do nothing.
        if ( ( units[cursorSlot] != null ) && ( units[cursorSlot].getState() == 1 ) )
        {
            units[cursorSlot].hit( power );
            // A strike at full power (100 or more) is tallied in counters[4].
            if ( power >= 100 )
            {
                counters[4]++;
            }
            hitEffectTimer = 0;
            hitEffectX = cursorX();
            hitEffectY = cursorY();
            BaseCanvas.playSound( 12 );
            return;
        }
    }

    private void drawCursor( Graphics graphics )
    {
        int readySlot;
        // first slot whose unit is up
        for ( readySlot = 0;
              readySlot < 4 && ( units[readySlot] == null || units[readySlot].getState() != 1 );
              readySlot++ )
        {
        }
        int x = cursorX();
        int y = cursorY();
        int sprite = 1117;
        // The highlighted cursor shows only at full power over the slot whose unit is up.
        if ( ( power >= 100 ) && ( cursorSlot == readySlot ) )
        {
            sprite++;
        }
        BaseCanvas.drawSprite( graphics, sprite, x, y );
        if ( ( readySlot < 4 ) && ( cursorSlot != readySlot ) && ( blinkTimer < 250 ) )
        {
            BaseCanvas.drawSprite( graphics, sizeRows[readySlot][9], x, y );
        }
    }

    private int cursorX()
    {
        return sizeRows[cursorSlot][0];
    }

    private int cursorY()
    {
        // The cursor drops by the full swing at minimum power and sits at its base at maximum. For
        // slot 0: power 20 gives 118 + 20*100/100 = 138, and power 120 gives 118.
        return sizeRows[cursorSlot][1] + sizeRows[cursorSlot][2] * ( 120 - power ) / 100;
    }

    public final void enterNotice()
    {
        setSoftKeys( -1, -1 );
    }

    public final void exitNotice()
    {
        resetSoftKeys();
        BaseCanvas.setPaused( false );
    }

    public final void updateNotice()
    {
        if ( !BaseCanvas.wasActionPressed( 8 ) )
        {
            return;
        }
        doneState();
        BaseCanvas.resetKeys();
    }

    public final void drawNotice( Graphics graphics )
    {
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 240, 320 );
        BaseCanvas.drawTextLines( graphics, BaseCanvas.wrapText( getText( 152 ), 2, 240 ), 2, 120, 160, 3, 16777215 );
    }

    private final String getIllusDescript( int kind )
    {
        String string = "";
        switch ( kind )
        {
        case 0:
            string = ( new StringBuffer() ).append( "不想循规蹈矩？想领略后面的精彩？选择关卡功能，你不容错过！" ).append( "\n只需信息费2元\n需发送一条短信\n2元/条（不含通信费）" ).toString();
            break;
        case 1:
            string = "干的漂亮，我们决定全力的支持你。激活正版游戏，你将书写新的传奇";
            // Fee mode 1 needs one message; fee mode 0 needs two, tracked in smsCounts.
            if ( smsService.getFeeMode() == 1 )
            {
                string = ( new StringBuffer() ).append( string ).append( "\n只需信息费4元\n需发送一条短信\n4元/条（不含通信费）" ).toString();
            }
            if ( smsService.getFeeMode() == 0 )
            {
                loadSmsCounts();
                // Once a message has been sent, only the remaining count is shown, for example 1
                // sent and 1 still needed. The break skips the price text.
                if ( smsCounts[0] != 0 )
                {
                    string = ( new StringBuffer() ).append( "已发送" ).append( smsCounts[0] ).append( "条短信，还需发送" ).append( 2 - smsCounts[0] ).append( "条" ).toString();
                    break;
                }
                string = ( new StringBuffer() ).append( string ).append( "\n只需信息费4元\n需发送两条短信\n2元/条（不含通信费）" ).toString();
            }
            break;
        default:
            break;
        }
        return string;
    }

    private void handleImageSend( Object[] objects )
    {
        dialogKind = ( (Integer) objects[0] ).intValue();
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append( getIllusDescript( dialogKind ) );
        replaceFirst( stringBuffer, 2, "2" );
        replaceFirst( stringBuffer, 1, "1" );
        replaceFirst( stringBuffer, 2, "2" );
        dialogText = stringBuffer.toString();
        setSoftKeys( 3, 10 );
        dialogLines = BaseCanvas.wrapText( dialogText, 2, 240 );
    }

    private final void sendingText()
    {
        System.gc();
        StringBuffer stringBuffer = new StringBuffer();
        if ( dialogKind == 1 )
        {
            if ( smsService.getFeeMode() == 0 )
            {
                loadSmsCounts();
                stringBuffer.append( "发送短信中" );
            }
            else
            {
                stringBuffer.append( "发送短信中" );
            }
        }
        else
        {
            stringBuffer.append( "发送短信中" );
        }
        setSoftKeys( -1, -1 );
        dialogText = stringBuffer.toString();
        dialogLines = BaseCanvas.wrapText( dialogText, 2, 240 );
    }

    private final void drawSmsPrompt( Graphics graphics )
    {
        BaseCanvas.drawSprite( graphics, 405, 120, 160 );
        BaseCanvas.drawTextLines( graphics, dialogLines, 2, 120, 90, 3, 16291075 );
    }

    private final void finishSending()
    {
        // Only debug mode yields result 1; otherwise the send is reported as failed with result 2.
        // phase mirrors the result for handleAutoSave and handlePendingInput.
        int result = debug ? 1 : 2;
        phase = result == 1 ? 1 : 2;
        try
        {
            // Blocks the calling thread for one second.
            Thread.sleep( 1000L );
        }
        catch ( InterruptedException interruptedException )
        {
            interruptedException.printStackTrace();
        }
        doneState();
        if ( debug )
        {
            // The count is raised and persisted only on success.
            smsCounts[0]++;
            saveSmsCounts();
        }
        enterState( 8, new Object[] { new Integer( result ) } );
    }

    private final void handleSmsResult( Object[] objects )
    {
        System.gc();
        StringBuffer stringBuffer = new StringBuffer();
        switch ( ( (Integer) objects[0] ).intValue() )
        {
        case 1:
            if ( dialogKind == 1 )
            {
                if ( smsService.getFeeMode() == 0 )
                {
                    loadSmsCounts();
                    // In fee mode 0, activation completes only when two messages have been
                    // counted.
                    if ( smsCounts[0] < 2 )
                    {
                        stringBuffer.append( "已成功发送" + smsCounts[0]
                                             + "条短信\n还需发送" + ( 2 - smsCounts[0] ) + "条才可以进行游戏\n点击确定发送第二条短信" );
                        setSoftKeys( 3, 10 );
                    }
                    else
                    {
                        stringBuffer.append( "激活成功，谢谢使用" );
                        setSoftKeys( 3, -1 );
                    }
                }
                else
                {
                    stringBuffer.append( "激活成功，谢谢使用" );
                    setSoftKeys( 3, -1 );
                }
            }
            else
            {
                stringBuffer.append( "激活成功，谢谢使用" );
                setSoftKeys( 3, -1 );
            }
            break;
        case 2:
            stringBuffer.append( "发送失败，重新发送" );
            setSoftKeys( 3, 10 );
            break;
        default:
            break;
        }
        dialogText = stringBuffer.toString();
        dialogLines = BaseCanvas.wrapText( dialogText, 2, 240 );
    }

    private final void drawWinState( Graphics graphics )
    {
        BaseCanvas.drawSprite( graphics, 405, 120, 160 );
        BaseCanvas.drawTextLines( graphics, dialogLines, 2, 120, 90, 3, 16291075 );
    }

    private final void handleAutoSave()
    {
        switch ( phase )
        {
        case 2:
            // On failure, key -7 retries via state 7 with phase 4, and key -6 backs out.
            if ( BaseCanvas.wasKeyPressed( -7 ) )
            {
                doneState();
                phase = 4;
                enterState( 7, new Object[] { new Integer( dialogKind ) } );
            }
            else
            {
                if ( BaseCanvas.wasKeyPressed( -6 ) )
                {
                    doneState();
                }
            }
            break;
        case 1:
            if ( dialogKind == 1 )
            {
                if ( smsService.getFeeMode() == 0 )
                {
                    loadSmsCounts();
                    // With fewer than two messages in fee mode 0, key -7 goes on to send another
                    // message instead of advancing the level.
                    if ( smsCounts[0] < 2 )
                    {
                        if ( BaseCanvas.wasKeyPressed( -7 ) )
                        {
                            doneState();
                            doneState();
                            phase = 4;
                            enterState( 7, new Object[] { new Integer( dialogKind ) } );
                        }
                        else
                        {
                            if ( BaseCanvas.wasKeyPressed( -6 ) )
                            {
                                doneState();
                            }
                        }
                    }
                    else if ( BaseCanvas.wasKeyPressed( -7 ) )
                    {
                        doneState();
                        doneState();
                        advanceLevel();
                        startGame();
                        saveRecord();
                    }
                }
                else if ( BaseCanvas.wasKeyPressed( -7 ) )
                {
                    doneState();
                    doneState();
                    advanceLevel();
                    startGame();
                    saveRecord();
                }
            }
            else if ( BaseCanvas.wasKeyPressed( -7 ) )
            {
                BaseCanvas.resetKeys();
                doneState();
                doneState();
                enterKeypadState();
                saveRecord();
            }
            else if ( BaseCanvas.wasKeyPressed( -6 ) )
            {
                doneState();
            }
            break;
        default:
            break;
        }
    }

    private void drawSendingState( Graphics graphics )
    {
        BaseCanvas.drawSprite( graphics, 405, 120, 160 );
        BaseCanvas.drawTextLines( graphics, dialogLines, 2, 120, 90, 3, 16291075 );
    }

    public static final void saveSmsCounts()
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream( byteArrayOutputStream );
        RecordStore recordStore = null;
        try
        {
            BaseCanvas.writeInts( dataOutputStream, smsCounts );
        }
        catch ( IOException ioexception )
        {
            ioexception.printStackTrace();
        }
        try
        {
            // The store is deleted and rebuilt so the counts always sit in record 1, where
            // loadSmsCounts reads them. A failed delete, such as when no store exists yet, is
            // ignored.
            RecordStore.deleteRecordStore( recordName );
        }
        catch ( Exception exception )
        {
        }
        byte[] bs = byteArrayOutputStream.toByteArray();
        try
        {
            recordStore = RecordStore.openRecordStore( recordName, true );
            recordStore.addRecord( bs, 0, bs.length );
            recordStore.closeRecordStore();
        }
        catch ( Exception exception )
        {
            return;
        }
        finally
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch ( RecordStoreNotOpenException recordstorenotopenexception )
            {
                recordstorenotopenexception.printStackTrace();
            }
            catch ( RecordStoreException recordstoreexception )
            {
                recordstoreexception.printStackTrace();
            }
        }
    }

    public static final void loadSmsCounts()
    {
        try
        {
            // Passing true creates an empty store if none exists. Every failure in this method is
            // swallowed, keeping the previous counts.
            RecordStore recordStore = RecordStore.openRecordStore( recordName, true );
            byte[] bs = null;
            try
            {
                // A missing record leaves smsCounts unchanged.
                bs = recordStore.getRecord( 1 );
            }
            catch ( Exception exception )
            {
            }
            recordStore.closeRecordStore();
            if ( null != bs )
            {
                DataInputStream datainputstream = new DataInputStream( new ByteArrayInputStream( bs ) );
                smsCounts = BaseCanvas.readInts( datainputstream );
                datainputstream.close();
            }
        }
        catch ( Exception exception )
        {
        }
    }

    private void handlePendingInput()
    {
        switch ( phase )
        {
        case 1:
            doneState();
            doneState();
            enterState( 8, new Object[] { new Integer( 1 ) } );
            saveRecord();
            startGame();
            // purchaseCount is a byte, so it wraps to -128 after 127.
            purchaseCount++;
            return;
        case 2:
            doneState();
            doneState();
            enterState( 8, new Object[] { new Integer( 2 ) } );
            return;
        case 4:
            // In phase 4, key -7 sends the message and shows state 9.
            if ( BaseCanvas.wasKeyPressed( -7 ) )
            {
                sendMessage();
                doneState();
                enterState( 9, new Object[] { new Integer( 2 ) } );
                return;
            }
            if ( BaseCanvas.wasKeyPressed( -6 ) )
            {
                doneState();
            }
            break;
        default:
            break;
        }
    }
}
