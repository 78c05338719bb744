/*
 * Draws one frame of a level on a MIDP screen that mixes 2D text with Mascot Capsule 3D models,
 * and moves several frame-driven counters forward as it draws. render picks one screen by
 * priority: the intro and loading screen while world.timer is below 101, then the time-over,
 * quit-confirmation and name-entry screens, each of which returns early. Otherwise it draws the
 * scrolling background, binds world.renderer3D, renders the ball, tracks, gates, holes, shadow,
 * bridges, bonuses, flowers and effects, then releases the renderer and paints the 2D overlays on
 * top. Its state lives in the fields below and in the shared GameCanvas world, such as timer,
 * tickCounter, blickFl and levelLoader. render itself advances stepCount, slideX, lives,
 * trackVisible, timeLeft and world.timer, so calling it more or less often changes the pace of
 * those sequences.
 */
package app;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameStage implements Scene
{
    boolean ready;
    boolean ballHeld;
    /**
     * While above zero, render draws bonusSpinner each frame, at the same angle as the other
     * spinning effects.
     */
    int combo = 0;
    int tick = 0;
    long startTime = 0L;
    boolean loaded = false;
    boolean initialized;
    /**
     * When false, and not finishing or in the sound menu, render draws a prompt with an arrow at
     * slideX; the top-left timer is also drawn only while this is true.
     */
    boolean ballInPlay = true;
    /**
     * Horizontal position for sliding text: the slide-in prompt, and the result message lines that
     * stepCount 0 and 1 wait on by comparing slideX with world.centerX.
     */
    int slideX;
    /**
     * Step of the result sequence drawn once elapsedFrames exceeds 2500: 0 and 1 slide in the
     * message lines, 2 counts the time, 3 shows the medal and 4 keeps the medal glow blinking. The
     * timer HUD is drawn only while this is below 2.
     */
    int stepCount;
    /**
     * Set to true on every frame drawn at result step 4.
     */
    boolean resultShown = false;
    /**
     * Blink phase for the HUD icons, flipped when blinkCounter is even.
     */
    boolean blinkOn = false;
    boolean isGoalReached = false;
    boolean controlsEnabled = true;
    /**
     * Shared by both HUD blinks and raised once by each active blink per frame; with one blink
     * active blinkOn flips every second frame, with both active it flips on every frame.
     */
    int blinkCounter = 0;
    int lastKey = 0;
    int frameDelay;
    /**
     * One row of ARGB pixels drawn with drawRGB and processAlpha true across world.w columns, one
     * screen row at a time, to darken bands of the screen; it needs at least world.w entries.
     */
    int[] overlayRow;
    boolean timerRunning = false;
    boolean finishing;
    boolean showSoundMenu;
    boolean confirmQuit;
    /**
     * Used by result step 2 as a five-frame countdown: it drops by one per frame and is put back
     * to 5 when it reaches 0.
     */
    int lives = 5;
    int pickupCount = 0;
    /**
     * Screen position of the flying time bonus; each flight frame moves it 10 left and 8 up, and
     * both are reset from world.centerY and world.centerX on frames without a flight.
     */
    int flyX = 0;
    int flyY = 0;
    template.AudioPlayer audio = null;
    /**
     * Horizontal offset of the background; only its remainder by world.w is used, so any int value
     * works.
     */
    int backgroundScroll;
    template.ModelInstance[] bridgeLeft;
    template.ModelInstance[] bridgeRight;
    template.ModelInstance shadow;
    Obstacle[] obstacles;
    boolean[] bridgeOpen;
    Image background;
    Image loadingBar = null;
    Image medalImage = null;
    Image arrowIcon = null;
    Image flyingBonusImage = null;
    Image hudImage = null;
    Image hudIcon = null;
    Image blinkAltImage = null;
    Image medalGlow = null;
    /**
     * Advances by 16 per intro frame and goes back to 0 on reaching 96, so it cycles through 0,
     * 16, 32, 48, 64 and 80; render reads it nowhere else.
     */
    int loadingPhase = 0;
    boolean enteringName = false;
    boolean saved;
    boolean[] keyFlags;
    double maxDistance = 5E06;
    Image splashImage = null;
    int selectedIndex = -1;
    /**
     * Shared canvas state: screen size, timers, key states, level loader, 3D renderer, models and
     * images.
     */
    GameCanvas world;
    public static Vector3D cameraTarget;
    public static Vector3D cameraPos;
    public boolean running;
    public int cameraOffset = -137;
    /**
     * Level number within the current colour scheme, set on the intro screen and reused for the
     * pause panel heading.
     */
    int labelsFromString = 0;
    boolean lightOn;
    Vector3D anchor = new Vector3D(0, 0, 0);
    int trackTarget;
    boolean showLayout = false;
    int layoutPage = 0;
    boolean firstRun = true;
    /**
     * Per-track draw flag indexed by track; render clears entries for tracks of passed boxes and
     * enemies, inactive flags and drawn holes, and sets every entry back to true on the frame
     * world.timer is 102.
     */
    boolean[] trackVisible;
    int layoutTimer;
    boolean[] enemyAlive;
    boolean[] boxActive;
    /**
     * Hundredths part of the remaining time, shown as two digits after timeLeft and also read for
     * the result time text.
     */
    int hundredths = 99;
    String hundredthsText = "";
    /**
     * Whole seconds of remaining time; below 10 the HUD icon blinks, and a landed time bonus adds
     * 20 to it.
     */
    int timeLeft;
    /**
     * Seconds value used for the result: the time text, the count-up and the medal ratio bonus *
     * 100 / elapsed2.
     */
    int bonus = 0;
    /**
     * Compared with the time part of world.levelRecord on the intro screen; it also caps timeLeft
     * when a time bonus lands and divides bonus for the medal ratio.
     */
    float elapsed2;
    ActorBody player;
    ScrollMenu hud;
    template.ModelInstance[] bonusOpenModels;
    template.ModelInstance[] bonusClosedModels;
    boolean[] bonusToggle;
    boolean[] bonusPresent;
    int elapsedFrames;
    /**
     * Heading in units of 4096 per full turn, offset by 1024; render turns it into degrees for the
     * spinning effects.
     */
    int yawAngle;
    /**
     * Together with turnState equal to -1, a value of 0 makes every spinning effect use angle 0
     * instead of the yawAngle conversion.
     */
    public static int facing;
    int turnState;
    public int levelIndex = 0;
    boolean hintShown = false;
    AffineTrans transform = new AffineTrans();
    public template.Stage levelData;
    template.ModelInstance activeBlock;
    int animStep = 0;
    template.ModelInstance[] gateModelsA;
    template.ModelInstance[] gateModelsB;
    template.ModelInstance[] triggerModels;
    boolean[] holeSealed;
    template.ModelInstance holeModel;
    public boolean[] activeFlags;
    /**
     * Index into world.ballModels of the model drawn for the ball.
     */
    int ballIndex;
    SpinningSprite[] bonusEffects;
    SpinningSprite effectSix;
    SpinningSprite effectFive;
    SpinningSprite effectFour;
    SpinningSprite effectThree;
    SpinningSprite effectSecond;
    SpinningSprite effectMain;
    SpinningSprite bonusSpinner;
    /**
     * Passed to every updateTransform call; when true, holes and triggers are drawn whatever the
     * track visibility, and the hint or soft key texts are shown.
     */
    boolean disabled;
    /**
     * True while a collected time bonus flies toward the timer; render clears it once the flight
     * is over.
     */
    boolean bonusFlying;
    template.ModelInstance[] flowerModels;
    boolean[] flowerActive;
    boolean[] flowerInView;
    /**
     * Rotation angle in degrees, advanced by 2 each gameplay frame and wrapped at 360, so one full
     * turn takes 180 frames; it spins the current track and the flowers.
     */
    int obstacleCount = 0;
    /**
     * When true, render draws only the time-over screen with a zero timer.
     */
    boolean timeOver;
    /**
     * While true the ball model is not drawn.
     */
    boolean cameraMoving = false;

    /**
     * Draws the current frame on g and advances the frame-driven state as it goes. The early
     * returns mean at most one of the intro, time-over, quit or name-entry screens is drawn, and
     * that the pause panel hides the layout strip.
     */
    public final void render(Graphics g) 
    {
        // world.timer from 0 to 100 is load progress; at 100 the intro waits for a key, and 101 is
        // its last frame before gameplay.
        if (world.timer < 101)
        {
            // Level intro screen, shown while the level is loading
            g.setColor(0x37708d);
            g.fillRect(0, 0, world.w, world.h);

            loadingPhase += 16;
            if (loadingPhase == 96)
            {
                loadingPhase = 0;
            }
            g.setColor(255, 255, 0);

            String levelText = " ";
            // Levels are numbered within each colour scheme and each scheme has its own block of
            // name strings: levelIndex 13 with scheme 1 gives number 3 and name string 3 + 105 =
            // 108. A scheme other than 0 to 2 keeps the blank name and the previous number.
            switch(world.colorScheme)
            {
            case 0:
                labelsFromString=levelIndex;
                levelText=FontRenderer.getString(labelsFromString + 9);
                break;
            case 1:
                labelsFromString=levelIndex-10;
                levelText=FontRenderer.getString(labelsFromString + 105);
                break;
            case 2:
                labelsFromString=levelIndex-20;
                levelText=FontRenderer.getString(labelsFromString + 115);
                break;
            }
            
            // Texts here are centred by subtracting half their measured width from world.centerX.
            FontRenderer.drawString(FontRenderer.getString(55)+" #"+labelsFromString, (world.centerX - (FontRenderer.measureSmall(FontRenderer.getString(55)+" #"+labelsFromString) / 2)), 20, 1, g);
            //Render name of the level 
            FontRenderer.drawString(levelText, (world.centerX - (FontRenderer.measureSmall(levelText) / 2)), 60, 1, g);
            FontRenderer.drawString(FontRenderer.getString(92)+" : "+elapsed2, (world.centerX - (FontRenderer.measureSmall(FontRenderer.getString(92)+" : "+elapsed2) / 2)), 100, 1, g);
            // The stored record holds the medal type above 100000 and the time below it
            if (world.levelRecord % 100000L / 100L == elapsed2) {
                // When the stored time part equals elapsed2, the bronze medal is shown with the
                // whole elapsed2.
                FontRenderer.drawString(FontRenderer.getString(104), (world.centerX - (FontRenderer.measureSmall(FontRenderer.getString(104)) / 2)), 130, 1, g);
                g.drawImage(world.bronzeMedal, 80, 160, 20);
                FontRenderer.drawString("  "+(int)elapsed2, 130, 170, 1, g);
            } else {
                int medalType;
                // Example: a record of 304500 gives medal type 3 and a time part of 4500 / 100 =
                // 45; if 45 differs from elapsed2, type 3 draws silver with 0.65 of elapsed2,
                // types 1 and 2 draw gold with half of it, and any other type draws no medal.
                // String 104 is skipped only for type 1.
                if ((medalType = (int) (world.levelRecord / 100000L)) != 1) {
                    FontRenderer.drawString(FontRenderer.getString(104), (world.centerX - (FontRenderer.measureSmall(FontRenderer.getString(104)) / 2)), 120, 1, g);
                }

                switch (medalType) {
                    case 1:
                    case 2:
                        g.drawImage(world.goldMedal, 80, 160, 20);
                        FontRenderer.drawString("  "+(int)(elapsed2*.5), 130, 170, 1, g);
                        break;
                    case 3:                    
                        g.drawImage(world.silverMedal, 80, 160, 20);
                        FontRenderer.drawString("  "+(int)(elapsed2*.65), 130, 170, 1, g);
                        break;
                }
            }
            
            // Drawn only while loading, below 100.
            if(world.timer < 100) {
                FontRenderer.drawString(FontRenderer.getString(98), (world.centerX - (FontRenderer.measureSmall(FontRenderer.getString(98)) / 2)), (world.h - 73), 1, g);
            }

            // Loading progress bar
            g.drawImage(loadingBar, (world.centerX - (world.w / 4)) - 8, world.h - 40, 20);
            g.setColor(0xff0000);
            // The bar grows to 140 pixels at timer 100; at timer 50 it is 70 pixels wide.
            g.fillRoundRect((world.centerX - (world.w / 4)) - 8, world.h - 35, ((140 * world.timer) / 100), 2, 7, 7);

            // Waiting for a key: every frame clears the key states so no press carries into play,
            // and a held key moves the timer to 101. The prompt flips world.blickFl each 10 ticks,
            // and repaint asks for the next frame so the blink keeps running.
            if (world.timer == 100) {
                if (world.renderer3D != null) {
                    world.tickCounter++;
                    if (world.tickCounter % 10 == 0) {
                        world.blickFl = !world.blickFl;
                    }
                    for(int i=0;i<world.keyStates.length;i++) {
                        world.keyStates[i] = false;
                    }
                    if(world.anyKeyHeld) {
                        world.anyKeyHeld = false;
                        for(int i=0;i<world.keyStates.length;i++) {
                            world.keyStates[i] = false;
                        }
                        world.timer = 101;
                    }
                    if(world.blickFl) {
                        FontRenderer.drawString(FontRenderer.getString(59), (world.centerX - (FontRenderer.measureSmall(FontRenderer.getString(59)) / 2)), (world.h - 73), 1, g);
                    }
                }
                world.repaint();
            }
            // The 101 frame still draws the intro; it drops the loading bar image and sets 102, so
            // the next call takes the gameplay path, whose end handles 102.
            if (world.timer == 101){
                loadingBar = null;
                world.timer = 102;
            }
            return;
        }
        // Expects string 94 to wrap into at least two lines at width 7, as both splitStr[0] and
        // splitStr[1] are drawn.
        if (timeOver) {
            g.drawImage(hudImage, 0, 0, 20);            
            g.drawImage(hudIcon, 5, 4, 20);
            FontRenderer.drawString(" 0.00", 21, 20, 1, g);
            String splitStr[] = FontRenderer.wrapText(FontRenderer.getString(94), 7);
            FontRenderer.drawString(splitStr[0], (world.centerX - (FontRenderer.measureLarge(FontRenderer.translate(splitStr[0])) / 2)), ((world.h / 3) - (FontRenderer.charHeight / 3)) - 15, 2, g);
            FontRenderer.drawString(splitStr[1], (world.centerX - (FontRenderer.measureLarge(FontRenderer.translate(splitStr[1])) / 2)), ((world.h / 3) - (FontRenderer.charHeight / 3)) + 15, 2, g);
            FontRenderer.drawString(FontRenderer.getString(60), 5, (world.h - FontRenderer.charHeight) - 6, 1, g);
            splitStr[0] = null;            
            splitStr[1] = null;
            return;
        }
        // Quit prompt centred on the left part of the screen at world.w / 3 + 5, with the two soft
        // key labels along the bottom.
        if (confirmQuit) {
            world.drawSidePanel(g);
            FontRenderer.drawString(FontRenderer.getString(99),(((world.w / 3) + 5) - (FontRenderer.measureSmall(FontRenderer.getString(99)) / 2)), world.centerY, 1, g);
            FontRenderer.drawString(FontRenderer.getString(52), 5, (world.h - FontRenderer.charHeight) - 5, 1, g);            
            FontRenderer.drawString(FontRenderer.getString(53), world.w - FontRenderer.measureSmall(FontRenderer.getString(53)) -80, (world.h - FontRenderer.charHeight) - 5, 1, g);            
            return;
        }
        // Each wrapped text is drawn as one or two lines; if wrapText returns more, only the first
        // two are drawn.
        if (enteringName) {
            world.drawSidePanel(g);
            FontRenderer.drawString(FontRenderer.getString(57), (((world.w / 3) + 5) - (FontRenderer.measureSmall(FontRenderer.getString(57)) / 2)), 60, 1, g);
            String[] splitStr=null;
            splitStr = FontRenderer.wrapText(FontRenderer.getString(133), 19);
            
            // A single line sits at 110, between the 100 and 130 of the two-line case.
            if (splitStr.length > 1) {
                FontRenderer.drawString(splitStr[0], (((world.w / 3) + 5) - (FontRenderer.measureSmall(FontRenderer.translate(splitStr[0])) / 2)), 100, 1, g);
                FontRenderer.drawString(splitStr[1], (((world.w / 3) + 5) - (FontRenderer.measureSmall(FontRenderer.translate(splitStr[1])) / 2)), 130, 1, g);
                splitStr[0] = null;
                splitStr[1] = null;
            } else {                
                FontRenderer.drawString(splitStr[0], (((world.w / 3) + 5) - (FontRenderer.measureSmall(FontRenderer.translate(splitStr[0])) / 2)), 110, 1, g);
                splitStr[0] = null;
            } 

            splitStr = FontRenderer.wrapText(FontRenderer.getString(58), 19);

            if (splitStr.length > 1) {
                FontRenderer.drawString(splitStr[0], (((world.w / 3) + 5) - (FontRenderer.measureSmall(FontRenderer.translate(splitStr[0])) / 2)), (world.centerY + 20), 1, g);
                FontRenderer.drawString(splitStr[1], (((world.w / 3) + 5) - (FontRenderer.measureSmall(FontRenderer.translate(splitStr[1])) / 2)), (world.centerY + 40), 1, g);
                splitStr[0] = null;
                splitStr[1] = null;
            } else {                
                FontRenderer.drawString(splitStr[0], (((world.w / 3) + 5) - (FontRenderer.measureSmall(FontRenderer.translate(splitStr[0])) / 2)), (world.centerY + 20), 1, g);
                splitStr[0] = null;
            }            

            try {
                // Example: with screenWidth 240 and a 40-pixel "MMMM", x = (240 - 40 + 8) / 3 - 8
                // = 61, and each letter sits measureSmall("M") + 2 pixels right of the one before.
                int x = (((FontRenderer.screenWidth - FontRenderer.measureSmall("MMMM")) + 8) / 3) - 8, w = 0;

                // Four name letters, the one under the cursor gets a blinking marker
                for (int i = 0; i < 4; i++) {
                    // tickCounter advances only while the cursor letter is drawn; the marker sits
                    // 2 px left and 4 px below the letter. defaultName must hold at least four
                    // characters, otherwise the catch below logs the exception and the remaining
                    // letters are not drawn.
                    if (world.nameCursor == i) {                        
                        world.tickCounter++;
                        if (world.tickCounter % 10 == 0) {
                            world.blickFl = !world.blickFl;
                        }
                        if (world.blickFl) {
                            FontRenderer.drawString("}", x + (i * (FontRenderer.measureSmall("M") + 2)) - 2, 234, 1, g);                            
                        }
                        FontRenderer.drawString(""+world.defaultName.charAt(i), x + (i * (FontRenderer.measureSmall("M") + 2)), 230, 1, g);
                    } else {
                        FontRenderer.drawString(""+world.defaultName.charAt(i), x + (i * (FontRenderer.measureSmall("M") + 2)), 230, 1, g);
                    }
                }
            } catch (Exception se) {

                System.out.println("MMMMMMMM" + se.toString());

            }
            FontRenderer.drawString(FontRenderer.getString(60), 5, (world.h - FontRenderer.charHeight) - 6, 1, g);            

            return;
        }
        // Gameplay path: clear to black, then background, 3D scene and 2D overlays in that order.
        g.setColor(0, 0, 0);
       
        g.fillRect(0, 0, world.w, world.h);

        // Scrolling background, drawn twice to wrap around
        if ((backgroundScroll % world.w) >= 0)
        {
            g.drawImage(background, backgroundScroll % world.w , 0, 20);
            g.drawImage(background, ((backgroundScroll % world.w) - background.getWidth()), 0, 20);
        } else {
            g.drawImage(background, backgroundScroll % world.w , 0, 20);
            g.drawImage(background, ((backgroundScroll % world.w) + background.getWidth()), 0, 20);
        }
        obstacleCount=(obstacleCount+2)%360;
        // Every 3D render must happen between bind and the flush and release below; the catch
        // below does not rethrow, so an Exception inside still reaches them.
        world.renderer3D.bind(g);
        try    {
            if (!cameraMoving)
                world.ballModels[ballIndex].render(world.renderer3D, 0, 0, world.sceneEffect);

            // Tracks whose boxes or enemies are left far behind are no longer drawn
            for(int i=0;i<world.levelLoader.boxCount;i++)
            {
                // Boxes more than 10000 and enemies more than 15000 behind
                // world.levelLoader.progress stop being drawn along with their tracks; nothing in
                // render sets boxActive or enemyAlive back to true.
                if(world.levelLoader.boxes[i].body.position.y < (world.levelLoader.progress - 10000)){
                    boxActive[i]=false;
                    trackVisible[world.levelLoader.boxTracks[i]]=false;                    
                }
            }
            
            for(int i=0;i<world.levelLoader.enemyCount;i++)
            {
                if(world.levelLoader.enemies[i].body.position.y < (world.levelLoader.progress - 15000)){
                    enemyAlive[i]=false;
                    trackVisible[world.levelLoader.enemyTracks[i]]=false;                    
                }
            }
                
            // For each track: hide it for an inactive flag, draw its gates, handle its holes, then
            // draw the track model if it is still visible. The hole step can hide the track, which
            // drops the track model on this same frame.
            for(int index = 0; index < TrackData.trackCount; index++){
                for(int i =0; i < world.levelLoader.flagCount;i++)
                {
                    if(index==world.levelLoader.flagTracks[i] && !activeFlags[i]) {
                        trackVisible[index]=false;
                    }
                }

                for(int i =0; i < world.levelLoader.gateCount;i++)
                {
                    if(index==world.levelLoader.gateTracks[i] && trackVisible[index]) {
                        gateModelsA[i].updateTransform(transform, 0, disabled);
                        gateModelsB[i].updateTransform(transform, 0, disabled);
                        gateModelsA[i].render(world.renderer3D, 0, 0, world.sceneEffect);
                        gateModelsB[i].render(world.renderer3D, 0, 0, world.sceneEffect);
                    }
                }
                // Holes on this track: draw the open hole or its trigger
                for(int i =0; i < world.levelLoader.holeCount;i++)
                {
                    // A sealed hole on a visible track ends the hole scan for this track and
                    // leaves it visible. Otherwise the hole is unsealed: its open hole model or
                    // its trigger is drawn, by levelData.holes[i].triggered, when the track is
                    // visible or disabled is set, and then the track is hidden, so the track model
                    // and later holes on it see it as hidden.
                    if(index==world.levelLoader.holeTracks[i])
                    {
                        if(!holeSealed[i] ||  trackVisible[index]) {
                            if(holeSealed[i] && trackVisible[index]) {
                                trackVisible[index]=true;
                                break;
                            } else {
                                if(levelData.holes[i].triggered && trackVisible[index] && !disabled) {
                                    // Draw open hole
                                    holeModel.updateTransform(transform, 0, disabled);
                                    holeModel.render(world.renderer3D, 0, 0, world.sceneEffect);
                                } else if(levelData.holes[i].triggered && disabled) {
                                    holeModel.updateTransform(transform, 0, disabled);
                                    holeModel.render(world.renderer3D, 0, 0, world.sceneEffect);
                                }
                                if(!disabled && trackVisible[index] && !levelData.holes[i].triggered) {
                                    // Draw the trigger
                                    triggerModels[i].updateTransform(transform, 0, disabled);
                                    triggerModels[i].render(world.renderer3D, 0, 0, world.sceneEffect);
                                } else if(disabled && !levelData.holes[i].triggered) {
                                    triggerModels[i].updateTransform(transform, 0, disabled);
                                    triggerModels[i].render(world.renderer3D, 0, 0, world.sceneEffect);
                                }
                                trackVisible[index]=false;
                            }
                        }
                    }
                }

                // The current track spins by obstacleCount unless finishing or the hint is shown;
                // the rotation is set before its transform is updated below.
                if(index==world.levelLoader.currentTrack && !finishing && !hintShown){
                    world.trackModels[index].setRotationY(obstacleCount);
                }
                if(trackVisible[index]) {
                    // Track types 21 and 22 use the oriented transform and 16 and 17 the yaw
                    // transform, but only while not disabled; every other case uses the plain
                    // transform.
                    if (TrackData.trackTypes[index] == 21 || TrackData.trackTypes[index] == 22) {
                        if(disabled) {
                            world.trackModels[index].updateTransform(transform, 0, disabled);
                        } else {
                            world.trackModels[index].updateOrientedTransform(transform, 0);
                        }
                    } else {
                        if (TrackData.trackTypes[index] == 16 || TrackData.trackTypes[index] == 17) {
                            if(disabled) {
                                world.trackModels[index].updateTransform(transform, 0, disabled);
                            } else {
                                world.trackModels[index].updateYawTransform(transform, 0);
                            }
                        } else {
                            world.trackModels[index].updateTransform(transform, 0, disabled);
                        }
                    }
                    world.trackModels[index].render(world.renderer3D, 0, 0, world.sceneEffect);
                }

            }

            // The shadow is drawn only while player.reversing and controlsEnabled, and not while
            // airborne. Tilt: flat when neither heavy nor braking, else 30 degrees about Z by the
            // sign of extraA, else 30 degrees about X by the sign of extraB, with zero extraB
            // taking the negative side.
            if ((player.reversing) && controlsEnabled) {
                // Tilt the shadow in the direction the player is moving
                if(!player.isHeavy() && !player.braking) {
                    shadow.setRotationZ(0);
                    shadow.setRotationX(0);
                } else if(player.extraA != 0) {
                    if(player.extraA > 0) {
                        shadow.setRotationZ(30);
                    } else {
                        shadow.setRotationZ(-30);
                    }
                } else if(player.extraB > 0) {
                    shadow.setRotationX(30);
                } else {
                    shadow.setRotationX(-30);
                }
                // Before the goal, a sliding player passes 0 as the last screen-transform value;
                // otherwise the magnitude of player.counter is passed.
                if(!isGoalReached && player.sliding) {
                    shadow.updateScreenTransform(transform, disabled, 0);
                } else {
                    shadow.updateScreenTransform(transform, disabled, Math.abs(player.counter));
                }

                // The shadow and the active block are drawn with no light; sceneLight is set back
                // before the bridges and all later models.
                world.sceneEffect.setLight(null);
                if(!player.airborne) {
                    shadow.render(world.renderer3D, 0, 0, world.sceneEffect);
                }
            }
            world.sceneEffect.setLight(null);
            
            activeBlock.updateTransform(transform, 0, disabled);
            
            // The active block's transform is updated every frame, but it is drawn only while the
            // current track is visible.
            if(trackVisible[world.levelLoader.currentTrack]) {
                activeBlock.render(world.renderer3D, 0, 0, world.sceneEffect);
            }

            world.sceneEffect.setLight(world.sceneLight);

            // Left and right parts of the open bridges
            for(int i=0;i<levelData.bridgeCount;i++) {
                if(bridgeOpen[i]) {
                    bridgeLeft[i].updateTransform(transform, 0, disabled);
                    bridgeRight[i].updateTransform(transform, 0, disabled);
                    bridgeLeft[i].render(world.renderer3D, 0, 0, world.sceneEffect);
                    bridgeRight[i].render(world.renderer3D, 0, 0, world.sceneEffect);

                }
            }

            // Render bonuses, alternating between the two models while open
            for (int i = 0; i < world.levelLoader.bonusCount; i++) {
                // An open bonus alternates between its open and closed model on each frame through
                // bonusToggle, with its effect drawn too; when finishing or closed, only the
                // closed model is drawn while both transforms stay updated.
                if (world.levelLoader.bonuses[i].open && !finishing) {
                    if(!bonusToggle[i] && bonusPresent[i]) {

                        bonusOpenModels[i].updateTransform(transform, 0, disabled);
                        bonusOpenModels[i].render(world.renderer3D, 0, 0, world.sceneEffect);
                    
                        bonusToggle[i] = true;
                        if(facing == 0 && turnState == -1) {
                            bonusEffects[i].render(0, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
                        } else {
                            // Converts yawAngle to degrees. Example: 2048 gives 1024 * 360 / 4096
                            // = 90, 1024 gives 0, and 0 gives -90, since Java's % keeps the sign.
                            bonusEffects[i].render((((yawAngle - 1024) * 360) / 4096) % 360, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
                        }

                    } else if(bonusPresent[i]){
                    
                        bonusClosedModels[i].updateTransform(transform, 0, disabled);
                        bonusClosedModels[i].render(world.renderer3D, 0, 0, world.sceneEffect);
                        bonusToggle[i] = false;

                        if(facing == 0 && turnState == -1) {
                            bonusEffects[i].render(0, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
                        } else {
                            bonusEffects[i].render((((yawAngle - 1024) * 360) / 4096) % 360, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
                        }
                    } 
                    
                } else if(bonusPresent[i]){
                    bonusClosedModels[i].updateTransform(transform, 0, disabled);
                    bonusOpenModels[i].updateTransform(transform, 0, disabled);                        
                    bonusClosedModels[i].render(world.renderer3D, 0, 0, world.sceneEffect);
                }
            }

            if ( combo>0) {
                if(facing == 0 && turnState == -1) {
                    bonusSpinner.render(0, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
                } else {
                    bonusSpinner.render((((yawAngle - 1024) * 360) / 4096) % 360, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
                }
            }

            for (int i = 0; i < levelData.flowerCount; i++) {
                if (flowerActive[i] && flowerInView[i]) {
                    flowerModels[i].setRotationY(obstacleCount);
                    flowerModels[i].updateTransform(transform, 0, disabled);
                    flowerModels[i].render(world.renderer3D, 0, 0, world.sceneEffect);
                }
            }

            // All six effects get the same angle as the bonus effects above.
            if (facing == 0 && turnState == -1) {
                effectSix.render(0, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
                effectFive.render(0, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
                effectFour.render(0, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
                effectThree.render(0, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
                effectSecond.render(0, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
                effectMain.render(0, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
            } else {
                effectSix.render((((yawAngle - 1024) * 360) / 4096) % 360, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
                effectFive.render((((yawAngle - 1024) * 360) / 4096) % 360, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
                effectFour.render((((yawAngle - 1024) * 360) / 4096) % 360, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
                effectThree.render((((yawAngle - 1024) * 360) / 4096) % 360, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
                effectSecond.render((((yawAngle - 1024) * 360) / 4096) % 360, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
                effectMain.render((((yawAngle - 1024) * 360) / 4096) % 360, disabled, finishing, transform, world.renderer3D, world.sceneEffect);
            }

        }catch(Exception ex) {
            System.out.println("Exception in Render loop ");
            world.statusMessage = " 15 " + ex.toString();
            ex.printStackTrace();
        }

        // Releasing the renderer before the text calls puts all 2D overlays on top of the 3D
        // scene.
        world.renderer3D.flush();
        world.renderer3D.release(g);
        
        // The prompt ends where the arrow starts, both at slideX, so they move together.
        if(!ballInPlay && !finishing && !showSoundMenu) {
            FontRenderer.drawString(FontRenderer.getString(22), slideX - FontRenderer.measureLarge(FontRenderer.getString(22)), world.centerY  , 2, g);
            g.drawImage(arrowIcon, slideX , world.centerY+1, 20);
        }
        // Result screen: the message slides in, then the time and medal are shown
        if(elapsedFrames > 2500) {
            String[] splitStr;
            if(levelIndex==7 || levelIndex==17) {
                splitStr = FontRenderer.wrapText(FontRenderer.getString(56), 12);
            } else if(levelIndex==27) {
                 splitStr = FontRenderer.wrapText(FontRenderer.getString(100), 12);
            }
            else {
                splitStr = FontRenderer.wrapText(FontRenderer.getString(54), 12);
            }
            // From step 2 the rows from 160 to world.h - 80 are darkened behind the time and
            // medal.
            if(!ballHeld && stepCount>=2) {
                for (int i = 160; i < (world.h - 80); i++) {
                    g.drawRGB(overlayRow, 0, world.w, 0, i, world.w, 1, true);
                }
            }
            if(!ballHeld) {
                // Step 0 slides the first line; once slideX passes the centre, a one-line message
                // goes straight to step 2, while a two-line one goes to step 1 with slideX put
                // back to world.w + 30 so the second line starts off screen on the right.
                if(stepCount==0) {
                    FontRenderer.drawString(splitStr[0], slideX - (FontRenderer.measureLarge(FontRenderer.translate(splitStr[0])) / 2), ((world.h / 3) - (FontRenderer.charHeight / 3)) - 15, 2, g);
                    if (slideX > world.centerX) {
                        if(splitStr.length==1) {
                            stepCount=2;
                        } else {
                            stepCount = 1;
                            slideX = world.w + 30;
                        }
                    }
                } else if ( stepCount== 1) {
                    FontRenderer.drawString(splitStr[0], (world.centerX - (FontRenderer.measureLarge(FontRenderer.translate(splitStr[0])) / 2)), ((world.h / 3) - (FontRenderer.charHeight / 3)) - 15, 2, g);
                    FontRenderer.drawString(splitStr[1], slideX - (FontRenderer.measureLarge(FontRenderer.translate(splitStr[1])) / 2), ((world.h / 3) - (FontRenderer.charHeight / 3)) + 15, 2, g);
                    // Step 1 ends once the second line has moved left of the centre.
                    if (slideX < world.centerX) {
                        stepCount = 2;                    
                    }
                } else {
                    FontRenderer.drawString(splitStr[0], (world.centerX - (FontRenderer.measureLarge(FontRenderer.translate(splitStr[0])) / 2)), ((world.h / 3) - (FontRenderer.charHeight / 3)) - 15, 2, g);
                    if(splitStr.length>1) {
                        FontRenderer.drawString(splitStr[1], (world.centerX - (FontRenderer.measureLarge(FontRenderer.translate(splitStr[1])) / 2)), ((world.h / 3) - (FontRenderer.charHeight / 3)) + 15, 2, g);
                        splitStr[1] = null;
                    }
                }
            }
            
            // Time text for steps 3 and 4. Example: bonus 12 with hundredths 75 gives 11.25, with
            // hundredths 95 gives 11.05 through the zero pad, and hundredths 0 gives 12.0.
            if (hundredths == 0) {
                splitStr[0]=FontRenderer.getString(92)+"  : "+bonus+"."+0;
            } else {
                if((100-hundredths)<10)
                    splitStr[0]=FontRenderer.getString(92)+"  : "+(bonus-1)+".0"+(100-hundredths);
                else
                    splitStr[0]=FontRenderer.getString(92)+"  : "+(bonus-1)+"."+(100-hundredths);
            }
            
            float timeBonus = 0f;
            // Medal ratio as a percentage of elapsed2: gold up to 50, silver above 50 up to 65,
            // bronze above 65. Example with elapsed2 60: bonus 30 gives 50 and gold, 36 gives 60
            // and silver, 40 gives about 66.7 and bronze. Float division turns an elapsed2 of 0
            // into infinity or NaN, and NaN keeps the previous medalImage.
            float manaBonus=bonus*100/(float)elapsed2;
            try {
                
                if(manaBonus<=50) {
                      medalImage = world.goldMedal;
                } else  if(manaBonus >50 && manaBonus <=65) {
                      medalImage = world.silverMedal;
                }
                else if(manaBonus >65) {
                      medalImage = world.bronzeMedal;
                }

            } catch(Exception e) {
                System.out.println("Check for medal Image"+e.toString());
            }
            if(!ballHeld && stepCount>=2) {
                 if(stepCount==2) {
                     // Count the time up over a few frames
                     splitStr[0]=FontRenderer.getString(92)+"  : "+(bonus-1-lives); 
                     FontRenderer.drawString(splitStr[0], world.centerX - (FontRenderer.measureSmall(splitStr[0])) / 2, ((world.h / 3) - (FontRenderer.charHeight / 3)) + 73, 1, g);
                     // lives runs from 5 down to 1 across the step-2 frames, so the shown value
                     // goes from bonus - 6 to bonus - 2 over five frames before step 3.
                     lives--;
                     if(lives ==0){  
                         lives=5;
                         stepCount=3;
                     }
                 }
                 else if(stepCount==3) {
                     FontRenderer.drawString(splitStr[0], world.centerX - (FontRenderer.measureSmall(splitStr[0])) / 2, ((world.h / 3) - (FontRenderer.charHeight / 3)) + 73, 1, g);
                     // MIDP treats anchor 0 as TOP | LEFT, the same as the 20 used elsewhere; the
                     // medal sits 13 px left of the centre.
                     if(medalImage!=null)
                         g.drawImage(medalImage,(world.centerX-13), ((world.h / 3) - (FontRenderer.charHeight / 3)) + 99, 0);
                     
                     // Step 3 lasts one frame; step 4 then repeats on every frame.
                     stepCount=4;
                     
                 }
                 else if(stepCount==4) {
                    FontRenderer.drawString(splitStr[0], world.centerX - (FontRenderer.measureSmall(splitStr[0])) / 2, ((world.h / 3) - (FontRenderer.charHeight / 3)) + 73, 1, g);            
                    if(medalImage!=null) {
                        world.tickCounter++;
                        if (world.tickCounter % 10 == 0) {
                            world.blickFl = !world.blickFl;
                        }
                        if (world.blickFl) {
                            // The glow sits 6 px left of and 6 px above the medal and is drawn
                            // first, so the medal covers its middle.
                            g.drawImage(medalGlow, (world.centerX - 19), ((world.h / 3) - (FontRenderer.charHeight / 3)) + 93, 0);
                        }
                                  
                        g.drawImage(medalImage,world.centerX-13, ((world.h / 3) - (FontRenderer.charHeight / 3)) + 99, 0);                
                    }
                    resultShown=true;
                }
            }
            if(!ballHeld) {
                FontRenderer.drawString(FontRenderer.getString(88), 5, (world.h - FontRenderer.charHeight) - 5, 1, g);
            }
            splitStr[0]=null;
            
        }
        if (disabled && !finishing && !hintShown && !showSoundMenu) {
            FontRenderer.drawString(FontRenderer.getString(90), 5, (world.h - FontRenderer.charHeight) - 5, 1, g);
        }
        // With the hint shown, string 20 is wrapped at width 25 and a band of 30 rows, or 52 for
        // two lines, is darkened behind it at the top.
        if(disabled && !finishing && hintShown && !showSoundMenu) {
            String[] splitStr;
            splitStr = FontRenderer.wrapText(FontRenderer.getString(20), 25);
            if(splitStr.length == 1) {
                for (int i = 0; i < 30; i++) {
                    g.drawRGB(overlayRow, 0, world.w, 0, i, world.w, 1, true);
                }
                FontRenderer.drawString(FontRenderer.translate(splitStr[0]), (world.centerX - (FontRenderer.measureSmall(FontRenderer.translate(splitStr[0])) / 2)), 7, 1, g);
                splitStr[0] = null;
            } else {
                for (int i = 0; i < 52; i++) {
                    g.drawRGB(overlayRow, 0, world.w, 0, i, world.w, 1, true);
                }
                FontRenderer.drawString(FontRenderer.translate(splitStr[0]), (world.centerX - (FontRenderer.measureSmall(FontRenderer.translate(splitStr[0])) / 2)), 5, 1, g);
                FontRenderer.drawString(FontRenderer.translate(splitStr[1]), (world.centerX - (FontRenderer.measureSmall(FontRenderer.translate(splitStr[1])) / 2)), 30, 1, g);
                splitStr[0] = null;
                splitStr[1] = null;
            }
            FontRenderer.drawString(FontRenderer.getString(24), world.w - FontRenderer.measureSmall(FontRenderer.getString(24)) - 5, (world.h - FontRenderer.charHeight) - 5, 1, g);

        }

        if (animStep != 0 && !finishing) {
            if(!hintShown && !showSoundMenu)
                FontRenderer.drawString(FontRenderer.getString(90), 5, (world.h - FontRenderer.charHeight)-5, 1, g);
        }

        // Remaining time in the top left corner
        if(stepCount < 2 && ballInPlay && !disabled) {
            g.drawImage(hudImage, 0, 0, 20);
            // Both blinks share blinkOn and blinkCounter, so their phases are linked.
            if (effectSix.shown && !finishing) {
                if (blinkOn) {
                    g.drawImage(blinkAltImage, 5, 4, 20);
                }


                if (blinkCounter % 2 == 0) {
                    blinkOn = !blinkOn;
                }
                blinkCounter++;
            }

            if (timeLeft < 10 && !finishing) {
                if (blinkOn) {
                    g.drawImage(hudIcon, 5, 8, 20);
                }


                if (blinkCounter % 2 == 0) {
                    blinkOn = !blinkOn;
                }
                blinkCounter++;
            }

            // Example while running: timeLeft 9 with hundredths 5 prints " 9.05" at x 21; from 10
            // seconds on, the text starts at x 14 to fit the extra digit.
            if (!timerRunning) {
                FontRenderer.drawString(" " + timeLeft + ".00", 14, 20, 1, g);
            } else {
                if(hundredths < 10)
                    hundredthsText="0"+hundredths;
                else
                    hundredthsText=""+hundredths;

                if(timeLeft >= 10)
                    FontRenderer.drawString(" " + timeLeft + "."+hundredthsText, 14, 20, 1, g);
                else
                    FontRenderer.drawString(" " + timeLeft + "."+hundredthsText, 21, 20, 1, g);
            } 
        }
        
        // First frame after loading: show all tracks and start the music
        if(world.timer==102) {
            world.timer=103;            
            for(int i=0;i<TrackData.trackCount;i++)
                 trackVisible[i]=true;
            if (world.sfxOff && !world.musicOff) {
                audio = new template.AudioPlayer(world.currentMusic);
                audio.setLoopCount(-1);
                audio.looping = true;
                audio.play();
            }
                                    
        }
        // Collected time bonus flies to the timer and adds 20 seconds
        if(flyX >= 20 && bonusFlying){
            flyX-=10;
            flyY-=8;
            if(!timeOver) {
                g.drawImage(flyingBonusImage,flyX, flyY, 20);
            }
            if(flyX==20) {
                if((timeLeft+20)>elapsed2)
                timeLeft=(int)(elapsed2-1);
                else
                   timeLeft=timeLeft+20; 
            }
        } else {

            // Reset on every frame without a flight, so a new flight starts from x world.centerY
            // and y world.centerX - 20.
            flyX = world.centerY;
            flyY = world.centerX-20;

            bonusFlying = false;

        }
        // Pause or end panel: shown while finishing once anchor.y is within 13000 of
        // world.levelLoader.progress, or while the sound menu is open; it darkens rows 55 up to
        // world.centerY + 100, frames them, and returns so the layout strip is not drawn.
        if(( finishing && anchor.y>=world.levelLoader.progress-13000 ) || showSoundMenu) {

                g.setClip(world.w/7-5,55, (world.w/7-5)+world.centerX+32, 75 + (world.centerY + 25));
                for (int i = 55; i < (75 + (world.centerY + 25)); i++) {
                    g.drawRGB(overlayRow, 0, world.w, 0, i, world.w, 1, true);
                }
                g.setColor(0x000000);
                // Box around the heading from y 63 to 83, sized from the measured width of the
                // level number text.
                g.drawLine(world.centerX - (FontRenderer.measureSmall("Level " + labelsFromString) / 2) - 21, 63, world.centerX + (FontRenderer.measureSmall("Level " + labelsFromString) / 2) + 15, 63);
                g.drawLine(world.centerX - (FontRenderer.measureSmall("Level " + labelsFromString) / 2) - 21, 83, world.centerX + (FontRenderer.measureSmall("Level " + labelsFromString) / 2) + 15, 83);
                g.drawLine(world.centerX - (FontRenderer.measureSmall("Level " + labelsFromString) / 2) - 21, 63, world.centerX - (FontRenderer.measureSmall("Level " + labelsFromString) / 2) - 21, 83);
                g.drawLine(world.centerX + (FontRenderer.measureSmall("Level " + labelsFromString) / 2) + 15, 63, world.centerX + (FontRenderer.measureSmall("Level " + labelsFromString) / 2) + 15, 83);
                g.drawLine(world.w/7 - 5, 55, (world.w/7 - 5) + world.centerX + 60, 55);
                g.drawLine(world.w/7 - 5, 75 + world.centerY + 25, (world.w/7 - 5) + world.centerX + 60, 75 + world.centerY + 25);
                g.drawLine(world.w/7 - 5, 55, world.w/7 - 5, 75 + world.centerY + 25);
                g.drawLine((world.w/7 - 5) + world.centerX + 60, 55, (world.w/7 - 5) + world.centerX + 60, 75 + world.centerY + 25);

                FontRenderer.drawString(FontRenderer.getString(55)+" " + labelsFromString, (world.centerX - (FontRenderer.measureSmall(FontRenderer.getString(55)+" " + labelsFromString) / 2)), ((55) + 10), 1, g);
                // Outside the sound menu the hud menu is painted inside the panel.
                if (!showSoundMenu) {
                    hud.paintCentered(g);

                } else {
                    world.drawSoundMenu(g);
                }
            return;
        }
        // Darkens rows from world.centerY + 50 to the bottom, then draws layout levelIndex - 1 for
        // levels 1 to 7; any other level shows only the dark band.
        if (showLayout && !disabled && world.soundOn) {
            for (int i = (world.centerY  + 50); i < (world.h); i++) {
                g.drawRGB(overlayRow, 0, world.w, 0, i, world.w, 1, true);
            }
            switch (levelIndex) {
                case 1:

                    world.levelLayout.drawLayout(0, layoutPage, 30, world.centerY + 50, 20,g);
                    break;
                case 2:

                    world.levelLayout.drawLayout(1, layoutPage, 30, world.centerY + 50, 20,g);
                    break;
                case 3:

                    world.levelLayout.drawLayout(2, layoutPage, 30, world.centerY + 50, 20,g);
                    break;
                case 4:

                    world.levelLayout.drawLayout(3, layoutPage, 30, world.centerY + 50, 20,g);
                    break;
                case 5:

                    world.levelLayout.drawLayout(4, layoutPage, 30, world.centerY + 50, 20,g);
                    break;
                case 6:

                    world.levelLayout.drawLayout(5, layoutPage, 30, world.centerY + 50, 20,g);
                    break;
                case 7:

                    world.levelLayout.drawLayout(6, layoutPage, 30, world.centerY + 50, 20,g);
                    break;
            }
        }


    }
}
