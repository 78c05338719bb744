package app;

import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.lcdui.Image;

/**
 * Per-frame contact and force handling for the player, boxes, switches, chain segments, doors,
 * lifts, triggers and launchpads of one level.
 */
public class CrateSimulator implements Screen
{
    int frameCount = 0;
    boolean fadingOut;
    boolean bumped = false;
    boolean paused2;
    int frameLimit = 5;
    template.MidiPlayer hintBox = null;
    Image bgImage;
    Image overlayImage = null;
    Image hintImage = null;
    boolean loaded;
    boolean[] suspendedFlags;
    MainGame game;
    Vector3D playerPos = new Vector3D(0, 0, 0);
    Vector3D[] anchors;
    /**
     * holdTimes has one entry per switch and holds the time spent falling while active.
     */
    int[] holdTimes;
    boolean changed = false;
    /**
     * edgeFlags has one entry per launchpad and stays set while the player remains on it.
     */
    boolean[] edgeFlags;
    int cornerSpan;
    boolean[] crateActive;
    boolean[] visibleFlags;
    boolean[] armedFlags;
    PhysicsBody audioPlayer;
    boolean[] barrierPassed;
    int frameTick;
    int bulletSpeed;
    public int level = 0;
    template.Camera3D camera;
    boolean ended = false;
    public template.StageData stageData;
    /**
     * normalsA holds each chain segment's center from the previous updateActors pass, and deltas
     * holds the movement since then.
     */
    Vector3D[] normalsA;
    Vector3D[] deltas;
    SegmentChain chain;
    Vehicle ballBounds;
    Level dataReader = new Level();
    int activeGroup = 0;
    int bonusCount = 0;
    int stepCount = 0;
    boolean[] triggeredFlags;
    public boolean atRest;
    int mode;
    ParticleEmitter[] animators;
    ParticleEmitter animClose;
    ParticleEmitter animOpen;
    ParticleEmitter animHit;
    ParticleEmitter animDone;
    boolean levelValid;
    Vehicle[] doorProbes;
    boolean dead;

    /**
     * hintBox is started as music only in easyMode without mediumMode, when not paused2, once
     * playTicks reaches 101 and frameCount is 0. Other game sounds are stopped first. The same
     * player is reused and is created only when null.
     */
    public void pauseAudio()
    {
        if (game.easyMode && (!game.mediumMode) && !paused2)
        {
            if (MainGame.playTicks >= 101 && frameCount == 0)
            {
                game.lifecycleLog = game.lifecycleLog + " 2R";
                game.stopSounds();
                if (hintBox != null)
                {
                    hintBox.stop();
                }
                if (hintBox == null)
                {
                    hintBox = new template.MidiPlayer(game.midiSource);
                    hintBox.setLoopCount(-1);
                }
                hintBox.setPlaying(true);
                hintBox.play();
            }
        }
    }

    public void updateActors()
    {
        int i;
        boolean hitFlag;
        int contactCount = 0;

        Vector3D combined = new Vector3D(0, 0, 0);
        for (i = 0; i < game.world.ballCount; i++)
        {
            game.tileModels[game.world.ballTileIndices[i]].setX(chain.segments[i].center.x);
            game.tileModels[game.world.ballTileIndices[i]].setY(chain.segments[i].center.y);
            game.tileModels[game.world.ballTileIndices[i]].setZ(chain.segments[i].center.z);
            dataReader.buildItemQuad(chain.segments[i].center, i);
            deltas[i].x = (chain.segments[i].center.x - normalsA[i].x);
            deltas[i].y = (chain.segments[i].center.y - normalsA[i].y);
            deltas[i].z = (chain.segments[i].center.z - normalsA[i].z);
            if (chain.segments[i].bounds.intersectsBox(ballBounds) && !levelValid && !ended)
            {
                // Any horizontal movement of a touching segment counts against contactCount.
                // Vertical-only movement counts the same as a still contact.
                if (deltas[i].x != 0 || deltas[i].z != 0)
                {
                    contactCount--;
                }
                else
                {
                    contactCount++;
                }
                audioPlayer.resetTimer();
                audioPlayer.blocked = true;
                // combined is the player's position moved by the segment's horizontal movement
                // only; y is kept, so a carried player never rises or sinks with the segment. For
                // a center.y of 2000, a player at y 1000 gives 1000 + 1005 - 2000 = 5 and is
                // carried, while one at y 995 gives 0 and is pushed aside.
                combined.x = (playerPos.x + deltas[i].x);
                combined.y = playerPos.y;
                combined.z = (playerPos.z + deltas[i].z);
                // player stands on top of the segment: carry it along, otherwise push it aside
                if ((playerPos.y + 1005 - chain.segments[i].center.y) > 0)
                {
                    // Carrying is skipped on a slope and whenever any door probe touches the
                    // player. The probe loop runs to stageData.spawnCount, so doorProbes needs at
                    // least that many entries.
                    if (!audioPlayer.onSlope)
                    {
                        hitFlag = false;
                        for (int a = 0; a < stageData.spawnCount; a++)
                        {
                            if (doorProbes[a].intersectsBox(ballBounds))
                            {
                                hitFlag = true;
                            }
                        }
                        if (!hitFlag)
                        {
                            audioPlayer.setPosition(combined);
                        }
                    }
                }
                else
                {
                    int direction = chain.segments[i].bounds.nearestSide(ballBounds);
                    audioPlayer.push(computeOffset(audioPlayer.velocity, deltas[i], direction));
                }
            }
            else
            {
                contactCount++;
                if (audioPlayer.grounded)
                {
                    audioPlayer.blocked = false;
                }
            }
            // This is rewritten on every pass of the segment loop, so only the last pass counts. A
            // touching segment that moves lowers contactCount by one, and every other segment
            // raises it. With 3 segments and one moving contact the count ends at 1 and finished
            // is true; with none it ends at 3 and finished is false.
            if (contactCount < game.world.ballCount)
            {
                ballBounds.finished = true;
            }
            else
            {
                ballBounds.finished = false;
            }
            for (int j = 0; j < game.world.boxCount; j++)
            {
                if ((game.world.boxes[j].bounds.intersectsBox(chain.segments[i].bounds)) && !levelValid)
                {
                    Vector3D tangent = new Vector3D(0, 0, 0);

                    game.world.boxes[j].bounds.finished = true;
                    game.world.boxes[j].body.resetTimer();
                    game.world.boxes[j].body.blocked = true;
                    tangent = game.world.boxes[j].body.getPosition();

                    combined.x = tangent.x + deltas[i].x;
                    combined.y = tangent.y;
                    combined.z = tangent.z + deltas[i].z;

                    if ((combined.y + 1005 - chain.segments[i].center.y) > 0)
                    {
                        game.world.boxes[j].body.setPosition(combined);
                    }
                    else
                    {
                        int direction = chain.segments[i].bounds.nearestSide(game.world.boxes[j].bounds);

                        game.world.boxes[j].body.push(computeOffset(game.world.boxes[j].body.velocity, deltas[i], direction));
                    }
                }
                else
                {
                    game.world.boxes[j].bounds.finished = false;
                    if (game.world.boxes[j].body.grounded)
                    {
                        game.world.boxes[j].body.blocked = false;
                    }
                }
            }
            for (int j = 0; j < game.world.switchCount; j++)
            {
                if (game.world.switches[j].bounds.intersectsBox(chain.segments[i].bounds) && !levelValid)
                {
                    game.world.switches[j].bounds.finished = true;
                    Vector3D tangent = new Vector3D(0, 0, 0);
                    game.world.switches[j].body.resetTimer();
                    game.world.switches[j].body.blocked = true;
                    tangent = game.world.switches[j].body.getPosition();

                    combined.x = tangent.x + deltas[i].x;
                    combined.y = tangent.y;
                    combined.z = tangent.z + deltas[i].z;

                    if ((combined.y + 1005 - chain.segments[i].center.y) > 0)
                    {
                        game.world.switches[j].body.setPosition(combined);
                    }
                    else
                    {
                        int direction = chain.segments[i].bounds.nearestSide(game.world.switches[j].bounds);

                        game.world.switches[j].body.push(computeOffset(game.world.switches[j].body.velocity, deltas[i], direction));
                    }
                }
                else
                {
                    game.world.switches[j].bounds.finished = false;
                    if (game.world.switches[j].body.grounded)
                    {
                        game.world.switches[j].body.blocked = false;
                    }
                }
            }
            // The center is stored only after the player, boxes and switches have been handled, so
            // next frame's deltas are exactly the movement between two frames. Storing it before
            // deltas is computed would make every delta zero.
            normalsA[i].x = chain.segments[i].center.x;
            normalsA[i].y = chain.segments[i].center.y;
            normalsA[i].z = chain.segments[i].center.z;
        }
    }


    public void rotateCrates()
    {
        try
        {
            for (int a = 0; a < game.world.boxCount; a++)
            {
                boolean boxRolling = true;
                if (visibleFlags[a])
                {
                    Vector3D propVel2 = new Vector3D();

                    copyVector(propVel2, game.world.boxes[a].body.velocity);
                    int velocityFactor = 0;
                    // Vertical speed is zeroed so that falling or rising never spins a crate.
                    propVel2.y = 0;
                    double magnitude2 = Math.sqrt((propVel2.x) * (propVel2.x) + (propVel2.y) * (propVel2.y) + (propVel2.z) * (propVel2.z));
                    if (magnitude2 > 0)
                    {
                        // The roll step is horizontal speed divided by 30, 60 or 90 depending on
                        // its band, truncated. For example 35 gives 1, 100 gives 1, 130 gives 2
                        // and 270 gives 3. Below 30 the step is 0 and the crate does not turn.
                        if (magnitude2 <= 40.0)
                        {
                            double changeInDistance = magnitude2 / 30.0;
                            velocityFactor = (int) changeInDistance;
                        }
                        else if (magnitude2 > 40.0 && magnitude2 <= 140.0)
                        {
                            double changeInDistance = magnitude2 / 60.0;
                            velocityFactor = (int) changeInDistance;
                        }
                        else if (magnitude2 > 140.0)
                        {
                            double changeInDistance = magnitude2 / 90.0;
                            velocityFactor = (int) changeInDistance;
                        }
                    }
                    else
                    {
                        velocityFactor = 0;
                    }
                    if (velocityFactor == 0)
                    {
                        boxRolling = false;
                    }
                    if (boxRolling)
                    {
                        int amount;

                        amount = 0;

                        if (game.world.boxes[a].bounds.isForward())
                        {
                            game.tileModels[game.world.boxTileIndices[a]].x += velocityFactor;
                            // The angle wraps once per step, so it stays between -360 and 360
                            // while each step is smaller than 360.
                            if (game.tileModels[game.world.boxTileIndices[a]].x > 360)
                            {
                                game.tileModels[game.world.boxTileIndices[a]].x -= 360;
                            }
                        }
                        else
                        {
                            game.tileModels[game.world.boxTileIndices[a]].x -= velocityFactor;
                            if (game.tileModels[game.world.boxTileIndices[a]].x < -360)
                            {
                                game.tileModels[game.world.boxTileIndices[a]].x += 360;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // An exception ends rotation for the remaining boxes this frame and leaves its text in
            // statusText after the " 16 " tag.
            System.out.println(" Exception in Crate Rotation" + e);
            game.statusText = " 16 " + e.toString();
            return;
        }
    }

    public void applyForces()
    {
        int j;
        for (j = 0; j < game.world.liftCount; j++)
        {
            // Only lifts with barrierPassed set act on the player. suspendedFlags[j] records
            // whether lift j pushed the player this frame, and is left untouched for the other
            // lifts.
            if (barrierPassed[j])
            {
                // forceAt is called again for the push, so the test and the applied force come
                // from two separate calls. The player passes mode == 1 as the flag, where crates
                // pass their own wide flag.
                if (length(game.world.lifts[j].forceAt(playerPos, mode == 1)) > 0)
                {
                    audioPlayer.pivoting = true;
                    suspendedFlags[j] = true;
                    bumped = false;
                    audioPlayer.push(game.world.lifts[j].forceAt(playerPos, mode == 1));
                }
                else
                {
                    suspendedFlags[j] = false;
                }
            }
        }
        for (j = 0; j < game.world.liftCount; j++)
        {
            for (int b = 0; b < game.world.boxCount; b++)
            {
                if (visibleFlags[b])
                {
                    if (length(game.world.lifts[j].forceAt(game.world.boxes[b].body.position, game.world.boxes[b].wide)) > 0)
                    {
                        game.world.boxes[b].body.pivoting = true;
                        game.world.boxes[b].body.push(game.world.lifts[j].forceAt(game.world.boxes[b].body.position, game.world.boxes[b].wide));
                    }
                }
            }
        }
        for (j = 0; j < game.world.liftCount; j++)
        {
            for (int s = 0; s < game.world.switchCount; s++)
            {
                if (crateActive[s])
                {
                    if (length(game.world.lifts[j].forceAt(game.world.switches[s].body.position, game.world.switches[s].wide)) > 0)
                    {
                        game.world.switches[s].body.pivoting = true;
                        game.world.switches[s].body.push(game.world.lifts[j].forceAt(game.world.switches[s].body.position, game.world.switches[s].wide));
                    }
                }
            }
        }
    }

    public void updateTriggers()
    {
        int contactId, t;
        boolean rollBall = false, roll2 = false;

        // A checkpoint counts as occupied when the player, any visible box or any active switch is
        // inside its zone. Each crate search stops at its first hit.
        for (contactId = 0; contactId < game.world.checkpointCount; contactId++)
        {
            roll2 = false;
            boolean rolling = false;
            for (t = 0; t < game.world.boxCount; t++)
            {
                if (visibleFlags[t])
                {
                    rolling = game.world.triggerZones[contactId].checkTrigger(game.world.boxes[t].bounds);
                    if (rolling)
                    {
                        break;
                    }
                }
            }

            for (t = 0; t < game.world.switchCount; t++)
            {
                if (crateActive[t])
                {
                    roll2 = game.world.triggerZones[contactId].checkTrigger(game.world.switches[t].bounds);
                    if (roll2)
                    {
                        break;
                    }
                }
            }
            rollBall = game.world.triggerZones[contactId].checkTrigger(ballBounds);
            if (rollBall || roll2 || rolling)
            {
                // Toggleable triggers fire once per press and re-arm through pressed on release.
                // Others fire only the first time, and triggered is never cleared here.
                if (stageData.actors[contactId].toggleable)
                {
                    if (!stageData.actors[contactId].pressed)
                    {
                        activateGroup(contactId);
                        if (game.mediumMode)
                        {
                            // Every one-shot sound here follows the same order: setPlaying(true),
                            // play(), then setPlaying(false). Each sounds only in mediumMode.
                            game.sounds[9].setPlaying(true);
                            game.sounds[9].play();
                            game.sounds[9].setPlaying(false);
                        }
                        stageData.actors[contactId].pressed = true;
                    }
                }
                else
                {
                    if (!stageData.actors[contactId].triggered)
                    {
                        activateGroup(contactId);
                        if (game.mediumMode)
                        {
                            game.sounds[9].setPlaying(true);
                            game.sounds[9].play();
                            game.sounds[9].setPlaying(false);
                        }
                        stageData.actors[contactId].triggered = true;
                    }
                }
            }
            // a toggleable trigger releases its group once nothing rests on it
            if (!rollBall && !roll2 && !rolling)
            {
                if (stageData.actors[contactId].toggleable)
                {
                    if (stageData.actors[contactId].pressed)
                    {
                        deactivateGroup(contactId);
                        stageData.actors[contactId].pressed = false;
                    }
                }
            }
        }
    }

    /**
     * This undoes activateGroup's chain and lift settings for one trigger. Only the first matching
     * category is handled: doors before chain before lifts. Doors are toggled with no state check,
     * unlike in activateGroup. activeGroup, bonusCount and fadingOut are left as they are.
     */
    public void deactivateGroup(int contactId)
    {
        int ga = 0;
        triggeredFlags[contactId] = false;
        if (stageData.actors[contactId].controlsDoors)
        {
            for (ga = 0; ga < stageData.actors[contactId].doorIndices.length; ga++)
            {
                game.world.doors[stageData.actors[contactId].doorIndices[ga]].toggle();
            }
        }
        else if (stageData.actors[contactId].controlsChain)
        {
            for (ga = 0; ga < stageData.actors[contactId].segmentIndices.length; ga++)
            {
                chain.setFixed(stageData.actors[contactId].segmentIndices[ga], false);
            }
        }
        else if (stageData.actors[contactId].controlsLifts)
        {
            for (ga = 0; ga < stageData.actors[contactId].liftIndices.length; ga++)
            {
                game.world.lifts[stageData.actors[contactId].liftIndices[ga]].setScale(false);
            }
        }
    }

    /**
     * Categories take the same precedence as in deactivateGroup. A door is toggled only when it is
     * not open and is either lowered or raised.
     */
    public void activateGroup(int contactId)
    {
        int ga = 0;
        triggeredFlags[contactId] = true;
        changed = false;
        if (stageData.actors[contactId].controlsDoors)
        {
            for (ga = 0; ga < stageData.actors[contactId].doorIndices.length; ga++)
            {
                if (!game.world.doors[stageData.actors[contactId].doorIndices[ga]].open)
                {
                    if (game.world.doors[stageData.actors[contactId].doorIndices[ga]].lowered || game.world.doors[stageData.actors[contactId].doorIndices[ga]].raised)
                    {
                        game.world.doors[stageData.actors[contactId].doorIndices[ga]].toggle();
                    }
                }
            }
        }
        else
            if (stageData.actors[contactId].controlsChain)
            {
                for (ga = 0; ga < stageData.actors[contactId].segmentIndices.length; ga++)
                {
                    chain.setFixed(stageData.actors[contactId].segmentIndices[ga], true);
                }
            }
            else if (stageData.actors[contactId].controlsLifts)
            {
                for (ga = 0; ga < stageData.actors[contactId].liftIndices.length; ga++)
                {
                    game.world.lifts[stageData.actors[contactId].liftIndices[ga]].setScale(true);
                }
            }
        activeGroup = contactId;
        // bulletSpeed decides the result of any activation: -1 sets bonusCount, anything else sets
        // fadingOut. deactivateGroup clears neither.
        if (bulletSpeed == -1)
        {
            bonusCount = 1;
        }
        else
        {
            fadingOut = true;
        }
    }

    public void updateDoors()
    {
        try
        {
            Vector3D attraction;
            for (int a = 0; a < game.world.doorCount; a++)
            {
                if (game.world.doors[a].bounds.intersectsBox(ballBounds))
                {
                    if (game.mediumMode)
                    {
                        game.sounds[3].setPlaying(true);
                        game.sounds[3].play();
                        game.sounds[3].setPlaying(false);
                    }

                    // On level 26 the door's horizontal push on the player is halved. Integer
                    // division truncates toward zero, so 7 becomes 3 and -7 becomes -3.
                    if (level != 26)
                    {
                        audioPlayer.push(game.world.doors[a].bounds.computeSpeed(ballBounds, audioPlayer.velocity, false, game.world.doors[a].open));
                    }
                    else
                    {
                        attraction = new Vector3D(0, 0, 0);
                        attraction = game.world.doors[a].bounds.computeSpeed(ballBounds, audioPlayer.velocity, false, game.world.doors[a].open);

                        attraction.x = attraction.x * 1 / 2;
                        attraction.y = attraction.y;
                        attraction.z = attraction.z * 1 / 2;

                        audioPlayer.push(attraction);
                    }
                }
                else
                {
                    // A door the player is not touching resets its phase only while it is open.
                    if (game.world.doors[a].open)
                    {
                        game.world.doors[a].bounds.resetPhase();
                    }
                }

                // Boxes and switches pass true as computeSpeed's third argument where the player
                // passes false.
                for (int h = 0; h < game.world.boxCount; h++)
                {
                    if (game.world.doors[a].bounds.intersectsBox(game.world.boxes[h].bounds))
                    {
                        game.world.boxes[h].body.push(game.world.doors[a].bounds.computeSpeed(game.world.boxes[h].bounds, game.world.boxes[h].body.velocity, true, game.world.doors[a].open));
                    }
                }
                for (int h = 0; h < game.world.switchCount; h++)
                {
                    if (game.world.doors[a].bounds.intersectsBox(game.world.switches[h].bounds))
                    {
                        game.world.switches[h].body.push(game.world.doors[a].bounds.computeSpeed(game.world.switches[h].bounds, game.world.switches[h].body.velocity, true, game.world.doors[a].open));
                    }
                }
            }
        }
        catch (Exception e)
        {
            // An exception skips the remaining doors this frame and leaves its text in statusText
            // after the " 17 " tag.
            System.out.println("door exception" + e);
            game.statusText = " 17 " + e.toString();
            return;
        }
    }

    public void updateSwitches()
    {
        int pad;
        boolean hit;
        for (pad = 0; pad < game.world.launchpadCount; pad++)
        {
            hit = game.world.launchpads[pad].checkBounds(ballBounds);
            // Mode flips only on the frame the player first touches a pad. edgeFlags[pad] re-arms
            // once the player leaves, so standing on a pad flips the mode only once.
            if (hit && !edgeFlags[pad])
            {
                toggleMode();
                animOpen.selectTexture(false);
                animOpen.emit(game.world.launchpads[pad].position);
                animHit.selectTexture(false);
                animHit.emit(game.world.launchpads[pad].position);
                animDone.selectTexture(false);
                animDone.emit(game.world.launchpads[pad].position);
                edgeFlags[pad] = true;
            }
            if (!hit)
            {
                edgeFlags[pad] = false;
            }
        }
    }

    public void toggleMode()
    {
        if (game.mediumMode)
        {
            game.sounds[1].setPlaying(true);
            game.sounds[1].play();
            game.sounds[1].setPlaying(false);
        }
        // mode alternates between 0 and 1: 1 clears the airborne state and 0 sets it.
        // ballBounds.type is kept equal to mode.
        if (mode == 0)
        {
            mode = 1;
            audioPlayer.clearAirborne();
        }
        else
        {
            mode = 0;
            audioPlayer.setAirborne();
        }
        ballBounds.type = (short) mode;
    }

    public void updateCrates()
    {
        int w;
        // Only visible boxes and active switches are synced; all others are skipped.
        for (w = 0; w < game.world.boxCount; w++)
        {
            if (visibleFlags[w])
            {
                game.world.boxes[w].sync();
            }
        }
        for (w = 0; w < game.world.switchCount; w++)
        {
            if (crateActive[w])
            {
                game.world.switches[w].sync();
            }
        }
    }

    /**
     * Contacts are resolved in a fixed order: player-box, player-switch, box-box, switch-switch,
     * then switch-box. Later passes see velocities already changed by earlier ones.
     */
    public void resolveStacking()
    {
        int j;
        for (j = 0; j < game.world.boxCount; j++)
        {
            // method stays 0 when the box touches only the player. It becomes 2 when the box also
            // overlaps another crate, and 1 when it touches any door. The door loop runs last, so
            // 1 wins over 2.
            int method = 0;
            if (visibleFlags[j] && ballBounds.intersectsBox(game.world.boxes[j].bounds))
            {
                armedFlags[j] = true;
                for (int k = 0; k < game.world.switchCount; k++)
                {
                    if (k != j)
                    {
                        if (game.world.boxes[j].bounds.intersectsBox(game.world.switches[k].bounds))
                        {
                            method = 2;
                        }
                    }
                }
                for (int k = 0; k < game.world.boxCount; k++)
                {
                    if (k != j)
                    {
                        if (game.world.boxes[j].bounds.intersectsBox(game.world.boxes[k].bounds))
                        {
                            method = 2;
                        }
                    }
                }
                for (int k = 0; k < game.world.doorCount; k++)
                {
                    if (game.world.doors[k].bounds.intersectsBox(game.world.boxes[j].bounds))
                    {
                        method = 1;
                    }
                }

                // the faster of player and box pushes the other
                int vy, vy2;
                vy = Math.abs(audioPlayer.velocity.x) + Math.abs(audioPlayer.velocity.z);
                vy2 = Math.abs(game.world.boxes[j].body.velocity.x) + Math.abs(game.world.boxes[j].body.velocity.z);
                // Speed here is |x| + |z| of the horizontal velocity. The faster body is stepped
                // by the slower one's computeStep, and on a tie the player is the one stepped.
                if (vy >= vy2)
                {
                    audioPlayer.push(game.world.boxes[j].computeStep(ballBounds, audioPlayer.getVelocity(), method, mode == 1));
                }
                if (vy2 > vy)
                {
                    game.world.boxes[j].body.push(ballBounds.computeAvoidance(game.world.boxes[j].bounds, game.world.boxes[j].body.getVelocity(), method));
                    // The player takes the offset that computeAvoidance left in ballBounds. It is
                    // then zeroed so the next contact does not apply it again.
                    audioPlayer.push(ballBounds.offset);
                    ballBounds.offset.x = 0;
                    ballBounds.offset.y = 0;
                    ballBounds.offset.z = 0;
                }
                // Boxes with collisionType 1, 2 and 3 play sounds 6, 7 and 8, while switches play
                // 6, 8 and 7. Outside mediumMode the type is not cleared here and stays set.
                if (game.world.boxes[j].collisionType != 0)
                {
                    if (game.mediumMode)
                    {
                        if (game.world.boxes[j].collisionType == 1)
                        {
                            game.sounds[6].setPlaying(true);
                            game.sounds[6].play();
                            game.sounds[6].setPlaying(false);
                            game.world.boxes[j].collisionType = 0;
                        }
                        if (game.world.boxes[j].collisionType == 2)
                        {
                            game.sounds[7].setPlaying(true);
                            game.sounds[7].play();
                            game.sounds[7].setPlaying(false);
                            game.world.boxes[j].collisionType = 0;
                        }
                        if (game.world.boxes[j].collisionType == 3)
                        {
                            game.sounds[8].setPlaying(true);
                            game.sounds[8].play();
                            game.sounds[8].setPlaying(false);
                            game.world.boxes[j].collisionType = 0;
                        }
                    }
                }
            }
            else
            {
                armedFlags[j] = false;
            }
        }
        for (j = 0; j < game.world.switchCount; j++)
        {
            int method = 0;
            // holdTimes sums frameDelta only while an active switch is falling. Any frame without
            // falling resets it to 0.
            if (game.world.switches[j].body.isFalling() && crateActive[j])
            {
                holdTimes[j] += game.frameDelta;
            }
            else
            {
                holdTimes[j] = 0;
            }
            // falling for a second or more deactivates the crate
            if (holdTimes[j] >= 1000 && crateActive[j])
            {
                game.world.switches[j].body.setActive(false);
            }
            if (crateActive[j])
            {
                // Switches use sphere tests against the player and other switches, and box tests
                // against boxes and doors.
                if (ballBounds.intersectsSphere(game.world.switches[j].bounds))
                {
                    for (int k = 0; k < game.world.switchCount; k++)
                    {
                        if (k != j)
                        {
                            if (game.world.switches[j].bounds.intersectsSphere(game.world.switches[k].bounds))
                            {
                                method = 2;
                            }
                        }
                    }
                    for (int k = 0; k < game.world.boxCount; k++)
                    {
                        if (k != j)
                        {
                            if (game.world.switches[j].bounds.intersectsBox(game.world.boxes[k].bounds))
                            {
                                method = 2;
                            }
                        }
                    }
                    for (int k = 0; k < game.world.doorCount; k++)
                    {
                        if (game.world.doors[k].bounds.intersectsBox(game.world.switches[j].bounds))
                        {
                            method = 1;
                        }
                    }

                    int vy, vy2;
                    vy = Math.abs(audioPlayer.velocity.x) + Math.abs(audioPlayer.velocity.z);
                    vy2 = Math.abs(game.world.switches[j].body.velocity.x) + Math.abs(game.world.switches[j].body.velocity.z);
                    if (vy >= vy2)
                    {
                        audioPlayer.push(game.world.switches[j].computeStep(ballBounds, audioPlayer.getVelocity(), method));
                    }
                    if (vy2 > vy)
                    {
                        game.world.switches[j].body.push(ballBounds.computeAvoidance(game.world.switches[j].bounds, game.world.switches[j].body.getVelocity(), method));
                        audioPlayer.push(ballBounds.offset);
                        ballBounds.offset.x = 0;
                        ballBounds.offset.y = 0;
                        ballBounds.offset.z = 0;
                    }

                    if (game.world.switches[j].collisionType != 0)
                    {
                        if (game.mediumMode)
                        {
                            if (game.world.switches[j].collisionType == 1)
                            {
                                game.sounds[6].setPlaying(true);
                                game.sounds[6].play();
                                game.sounds[6].setPlaying(false);
                                game.world.switches[j].collisionType = 0;
                            }
                            if (game.world.switches[j].collisionType == 2)
                            {
                                game.sounds[8].setPlaying(true);
                                game.sounds[8].play();
                                game.sounds[8].setPlaying(false);
                                game.world.switches[j].collisionType = 0;
                            }
                            if (game.world.switches[j].collisionType == 3)
                            {
                                game.sounds[7].setPlaying(true);
                                game.sounds[7].play();
                                game.sounds[7].setPlaying(false);
                                game.world.switches[j].collisionType = 0;
                            }
                        }
                    }
                }
            }
        }
        // This is reset once, after all player contacts and before crate-to-crate contacts.
        ballBounds.resetPhase();
        // Each pair is visited once (k > j), so the last box needs no pass of its own. When both
        // speeds are equal, neither box is pushed.
        for (j = 0; j < game.world.boxCount - 1; j++)
        {
            // method is set once per j. After a door is found it stays 1 for every later k of that
            // box.
            int method = 0;
            if (visibleFlags[j])
            {
                for (int k = j + 1; k < game.world.boxCount; k++)
                {
                    if (game.world.boxes[j].bounds.intersectsBox(game.world.boxes[k].bounds))
                    {
                        int speed1 = Math.abs(game.world.boxes[j].body.velocity.x) + Math.abs(game.world.boxes[j].body.velocity.z);
                        int speed2 = Math.abs(game.world.boxes[k].body.velocity.x) + Math.abs(game.world.boxes[k].body.velocity.z);
                        if (speed1 > speed2)
                        {
                            for (int h = 0; h < game.world.doorCount; h++)
                            {
                                if (game.world.doors[h].bounds.intersectsBox(game.world.boxes[k].bounds))
                                {
                                    method = 1;
                                }
                            }
                            game.world.boxes[j].body.push(game.world.boxes[k].computeStep(game.world.boxes[j].bounds, game.world.boxes[j].body.getVelocity(), method, game.world.boxes[j].wide));
                        }
                        else if (speed2 > speed1)
                        {
                            for (int h = 0; h < game.world.doorCount; h++)
                            {
                                if (game.world.doors[h].bounds.intersectsBox(game.world.boxes[j].bounds))
                                {
                                    method = 1;
                                }
                            }
                            game.world.boxes[k].body.push(game.world.boxes[j].computeStep(game.world.boxes[k].bounds, game.world.boxes[k].body.getVelocity(), method, game.world.boxes[k].wide));
                        }
                    }
                }
            }
        }
        // Switch pairs follow the same rules, using sphere overlap.
        for (j = 0; j < game.world.switchCount - 1; j++)
        {
            int method = 0;

            if (crateActive[j])
            {
                for (int k = j + 1; k < game.world.switchCount; k++)
                {
                    if (game.world.switches[j].bounds.intersectsSphere(game.world.switches[k].bounds))
                    {
                        int speed1 = Math.abs(game.world.switches[j].body.velocity.x) + Math.abs(game.world.switches[j].body.velocity.z);
                        int speed2 = Math.abs(game.world.switches[k].body.velocity.x) + Math.abs(game.world.switches[k].body.velocity.z);
                        if (speed1 > speed2)
                        {
                            for (int h = 0; h < game.world.doorCount; h++)
                            {
                                if (game.world.doors[h].bounds.intersectsBox(game.world.switches[k].bounds))
                                {
                                    method = 1;
                                }
                            }
                            game.world.switches[j].body.push(game.world.switches[k].computeStep(game.world.switches[j].bounds, game.world.switches[j].body.getVelocity(), method));
                        }
                        else if (speed2 > speed1)
                        {
                            for (int h = 0; h < game.world.doorCount; h++)
                            {
                                if (game.world.doors[h].bounds.intersectsBox(game.world.switches[j].bounds))
                                {
                                    method = 1;
                                }
                            }

                            game.world.switches[k].body.push(game.world.switches[j].computeStep(game.world.switches[k].bounds, game.world.switches[k].body.getVelocity(), method));
                        }
                    }
                }
            }
        }

        for (j = 0; j < game.world.switchCount; j++)
        {
            // Switch-box contacts always use method 0. The last argument is true when the switch
            // is stepped and false when the box is.
            int method = 0;
            if (crateActive[j])
            {
                for (int k = 0; k < game.world.boxCount; k++)
                {
                    if (game.world.switches[j].bounds.intersectsBox(game.world.boxes[k].bounds))
                    {
                        int speed1 = Math.abs(game.world.switches[j].body.velocity.x) + Math.abs(game.world.switches[j].body.velocity.z);
                        int speed2 = Math.abs(game.world.boxes[k].body.velocity.x) + Math.abs(game.world.boxes[k].body.velocity.z);
                        if (speed1 > speed2)
                        {
                            game.world.switches[j].body.push(game.world.boxes[k].computeStep(game.world.switches[j].bounds, game.world.switches[j].body.getVelocity(), method, true));
                        }
                        else if (speed2 > speed1)
                        {
                            game.world.boxes[k].body.push(game.world.switches[j].computeStep(game.world.boxes[k].bounds, game.world.boxes[k].body.getVelocity(), method, false));
                        }
                    }
                }
            }
        }
    }
}
