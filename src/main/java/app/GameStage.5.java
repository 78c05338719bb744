/*
 * Runs the per-frame interaction between the player and the stage objects. Chain links carry or
 * shove the player, boxes and crates. Pushers add forces. Switches fire and release rules that
 * toggle doors, pin chain links or enable pushers. Door frames and lifts react to contact, and
 * overlapping bodies are separated by comparing their horizontal speeds. The player is driven
 * through the player body and its collider activeEnemy, while canvas.levelLoader and levelData
 * hold the object arrays that the per-object flag arrays here are indexed alongside. Every effect
 * sound in this code plays only while canvas.musicOff is true. submitScore separately restarts the
 * looping background music.
 */
package app;
import com.mascotcapsule.micro3d.v3.Vector3D;

import template.AudioPlayer;
import template.LevelData;

// Per-frame logic that moves crates, boxes, switches, doors and lifts, and resolves collisions
// between the player and the stage objects.
public final class GameStage implements Scene {
  boolean enabled;
  int phase = 0;
  boolean switchPending;
  int elapsed;
  int duration;
  boolean finished = false;
  boolean failed = false;
  boolean isGoalReached = false;
  boolean firstFrame = true;
  int score = 0;
  int bestScore = 0;
  int lives;
  boolean hudVisible;
  boolean cameraLocked = false;
  boolean isMenuOpen;
  boolean inputLocked;
  int attemptsLeft = 5;
  /**
   * Created lazily by submitScore and then reused, so only one background player exists at a time.
   */
  AudioPlayer bgmReader = null;
  /**
   * Indexed by pusher; set while that pusher gives the player a non-zero push and cleared when it
   * gives none.
   */
  boolean[] charSelected;
  GameCanvas canvas;
  /**
   * Player position fed to pushers and used as the base point when a chain link carries the
   * player.
   */
  Vector3D anchor = new Vector3D(0, 0, 0);
  /**
   * Per-crate time spent idle, summed from canvas.frameDelta, and reset to zero whenever the crate
   * moves or is inactive.
   */
  int[] crateTimers;
  boolean dropping = false;
  /**
   * Indexed by lift; remembers that the player is already standing on a lift, so a mode toggle
   * fires once per contact instead of every frame.
   */
  boolean[] keyHeld;
  boolean[] crateActive;
  boolean[] boxActive;
  /**
   * Indexed by box; true for each frame in which the player collider touches that active box.
   */
  boolean[] bumpers;
  ActorBody player;
  /**
   * Indexed by pusher; only pushers whose flag is set can push the player, although boxes and
   * crates are pushed by every pusher.
   */
  boolean[] downFlags;
  int playPhase;
  public int stageNumber = 0;
  boolean altView = false;
  public LevelData levelData;
  /**
   * Chain-link positions from the previous frame, one vector per link, rewritten at the end of
   * each syncCrates iteration.
   */
  Vector3D[] ballDisplacementA;
  /**
   * Per-frame movement of each chain link: the current position minus the previous one in
   * ballDisplacementA.
   */
  Vector3D[] ballDisplacementB;
  ChainSimulator body;
  /**
   * Collider standing in for the player in every contact test, with its own pushback vector,
   * contact state and mode.
   */
  CollisionBox activeEnemy;
  PositionTracker maxPositions = new PositionTracker();
  int activeSwitch = 0;
  int flashEffect = 0;
  /**
   * Indexed by switch; set true when a rule fires and false when a momentary rule is released.
   */
  boolean[] explosionActive;
  /**
   * Player physics mode, flipped between 0 and 1 by toggleMode; a value of 1 is passed as a flag
   * to pushers and box collisions.
   */
  int actorPhysics;
  SoundChannel soundFourth;
  SoundChannel soundFifth;
  SoundChannel soundSixth;
  boolean disabled;
  /**
   * Only the first levelData.altAnchorCount entries are tested, and a hit stops a chain link from
   * carrying the grounded player.
   */
  CollisionBox[] obstacles;

  /**
   * Restarts background music from the beginning, looping with a loop count of -1, when sound is
   * enabled, music is not off, no menu is open, GameCanvas.playTime has reached at least 101, and
   * phase is 0.
   */
  public final void submitScore() {
    if (this.canvas.soundEnabled
        && !this.canvas.musicOff
        && !this.isMenuOpen
        && GameCanvas.playTime >= 101
        && this.phase == 0) {
      GameCanvas canvas = this.canvas;
      // Appends a marker to the canvas lifecycle log before any audio change, so the log records
      // each restart.
      canvas.lifecycleLog = new StringBuffer().append(canvas.lifecycleLog).append(" 2R").toString();
      // Other canvas sounds are stopped first so the music does not overlap them.
      this.canvas.stopSounds();
      if (this.bgmReader != null) {
        this.bgmReader.stop();
      }
      // The player is built from canvas.currentMusic only once, so a later change to currentMusic
      // is not picked up while bgmReader is non-null.
      if (this.bgmReader == null) {
        this.bgmReader = new AudioPlayer(this.canvas.currentMusic);
        this.bgmReader.setLoopCount(-1);
      }
      this.bgmReader.restart = true;
      this.bgmReader.play();
    }
  }

  /**
   * For each chain link, copies its position to its track model, then carries or shoves the
   * player, boxes and crates that touch it. Touching bodies are paused and their air time is
   * reset. A body whose y plus 1005 exceeds the link's y is moved by the link's horizontal
   * displacement. Any other body gets a sideways push from computeOffsetVector using the contact
   * side. Untouched bodies that are sliding are unpaused.
   */
  private void syncCrates() {
    // Counts links that leave the player alone, or touch the player without horizontal movement,
    // and subtracts links that touch while moving; it accumulates across links and is not reset
    // per link.
    int c = 0;
    // Reused as a scratch target position for the player, boxes and crates, so each use rewrites
    // all three components.
    Vector3D impactForce = new Vector3D(0, 0, 0);
    for (int j = 0; j < canvas.levelLoader.chainLinkCount; j++) {
      canvas.trackModels[canvas.levelLoader.chainModelIndex[j]].posX = body.chains[j].position.x;
      canvas.trackModels[canvas.levelLoader.chainModelIndex[j]].posY = body.chains[j].position.y;
      canvas.trackModels[canvas.levelLoader.chainModelIndex[j]].posZ = body.chains[j].position.z;
      this.maxPositions.update(body.chains[j].position, j);
      // Example: a link that was at x 100 last frame and is at 130 now gives a displacement x of
      // 30, which is added to whatever rides on it.
      this.ballDisplacementB[j].x = body.chains[j].position.x - this.ballDisplacementA[j].x;
      this.ballDisplacementB[j].y = body.chains[j].position.y - this.ballDisplacementA[j].y;
      this.ballDisplacementB[j].z = body.chains[j].position.z - this.ballDisplacementA[j].z;
      if (body.chains[j].collider.intersects(this.activeEnemy) && !this.disabled && !this.altView) {
        if (this.ballDisplacementB[j].x == 0 && this.ballDisplacementB[j].z == 0) {
          c++;
        } else {
          c--;
        }
        player.resetAirTime();
        player.paused = true;
        impactForce.x = this.anchor.x + this.ballDisplacementB[j].x;
        impactForce.y = this.anchor.y;
        impactForce.z = this.anchor.z + this.ballDisplacementB[j].z;
        // Example: with anchor.y 0, a link at y 900 gives 105 (> 0), so the player is carried; a
        // link at y 1200 gives -195, so the sideways push branch runs instead.
        if (this.anchor.y + 1005 - body.chains[j].position.y > 0) {
          // Only a grounded player is carried, and the carry is cancelled if any of the listed
          // obstacles already overlaps the player collider.
          if (!player.airborne) {
            boolean srcCollide = false;
            for (int j2 = 0; j2 < this.levelData.altAnchorCount; j2++) {
              if (this.obstacles[j2].intersects(this.activeEnemy)) {
                srcCollide = true;
              }
            }
            if (!srcCollide) {
              player.setPosition(impactForce);
            }
          }
        } else {
          int CDindex = body.chains[j].collider.contactSide(this.activeEnemy);
          player.applyInput(
              computeOffsetVector(player.velocity, this.ballDisplacementB[j], CDindex));
        }
      } else {
        c++;
        if (player.sliding) {
          player.paused = false;
        }
      }
      // The flag is rewritten on every link iteration, so the value left after the loop comes from
      // the count reached at the last link.
      if (c < canvas.levelLoader.chainLinkCount) {
        this.activeEnemy.onChain = true;
      } else {
        this.activeEnemy.onChain = false;
      }
      // Boxes are carried the same way as the player, but without the altView or grounded checks,
      // and the height test uses the box's own y.
      for (int numBox = 0; numBox < canvas.levelLoader.boxCount; numBox++) {
        if (canvas.levelLoader.boxes[numBox].collider.intersects(body.chains[j].collider)
            && !this.disabled) {
          Vector3D axis = new Vector3D(0, 0, 0),
              impactForce2 = null;
          canvas.levelLoader.boxes[numBox].collider.onChain = true;
          canvas.levelLoader.boxes[numBox].body.resetAirTime();
          canvas.levelLoader.boxes[numBox].body.paused = true;
          Vector3D boxPos = canvas.levelLoader.boxes[numBox].body.position;
          impactForce.x = boxPos.x + this.ballDisplacementB[j].x;
          impactForce.y = boxPos.y;
          impactForce.z = boxPos.z + this.ballDisplacementB[j].z;
          if (impactForce.y + 1005 - body.chains[j].position.y > 0) {
            canvas.levelLoader.boxes[numBox].body.setPosition(impactForce);

          } else {

            int CDindex =
                body.chains[j].collider.contactSide(canvas.levelLoader.boxes[numBox].collider);
            canvas.levelLoader.boxes[numBox].body.applyInput(
                computeOffsetVector(
                    canvas.levelLoader.boxes[numBox].body.velocity,
                    this.ballDisplacementB[j],
                    CDindex));
          }
        } else {
          canvas.levelLoader.boxes[numBox].collider.onChain = false;
          if (canvas.levelLoader.boxes[numBox].body.sliding) {
            canvas.levelLoader.boxes[numBox].body.paused = false;
          }
        }
      }
      // Crates follow the same carry-or-push rule as boxes.
      for (int numCrate = 0; numCrate < canvas.levelLoader.crateCount; numCrate++) {
        if (canvas.levelLoader.crates[numCrate].collider.intersects(body.chains[j].collider)
            && !this.disabled) {
          canvas.levelLoader.crates[numCrate].collider.onChain = true;
          Vector3D impactForce3 = new Vector3D(0, 0, 0);
          Vector3D axis3 = null;
          canvas.levelLoader.crates[numCrate].body.resetAirTime();
          canvas.levelLoader.crates[numCrate].body.paused = true;
          Vector3D boxPos2 = canvas.levelLoader.crates[numCrate].body.position;
          impactForce.x = boxPos2.x + this.ballDisplacementB[j].x;
          impactForce.y = boxPos2.y;
          impactForce.z = boxPos2.z + this.ballDisplacementB[j].z;
          if (impactForce.y + 1005 - body.chains[j].position.y > 0) {
            canvas.levelLoader.crates[numCrate].body.setPosition(impactForce);
          } else {
            int CDindex =
                body.chains[j].collider.contactSide(canvas.levelLoader.crates[numCrate].collider);
            canvas.levelLoader.crates[numCrate].body.applyInput(
                computeOffsetVector(
                    canvas.levelLoader.crates[numCrate].body.velocity,
                    this.ballDisplacementB[j],
                    CDindex));
          }
        } else {
          canvas.levelLoader.crates[numCrate].collider.onChain = false;
          if (canvas.levelLoader.crates[numCrate].body.sliding) {
            canvas.levelLoader.crates[numCrate].body.paused = false;
          }
        }
      }
      // Saving the current position last makes the next frame's displacement measure exactly one
      // frame of movement.
      this.ballDisplacementA[j].x = body.chains[j].position.x;
      this.ballDisplacementA[j].y = body.chains[j].position.y;
      this.ballDisplacementA[j].z = body.chains[j].position.z;
    }
  }

  /**
   * Spins each active box's track model in proportion to the box's horizontal speed, in the
   * direction its collider reports. Any exception is printed and recorded in canvas.statusMessage
   * with the prefix 16.
   */
  private void rotateCrates() {
    try {
      for (int numBox = 0; numBox < canvas.levelLoader.boxCount; numBox++) {
        if (this.boxActive[numBox]) {
          Vector3D dir31 = new Vector3D();
          copyVector(dir31, canvas.levelLoader.boxes[numBox].body.velocity);
          // Vertical speed is dropped, so falling alone never spins a box.
          dir31.y = 0;
          int temp = 0;
          int rotate = 1;
          double length1 = 0;
          length1 = Math.sqrt(dir31.x * dir31.x + dir31.y * dir31.y + dir31.z * dir31.z);
          // Faster boxes turn by a larger step per frame
          if (length1 > 0) {
            // Worked steps: speed 25 gives 0 (no spin), 35 gives 1, 100 gives max(1, 1) = 1, 130
            // gives 2, and 200 gives 2 from 200 / 90.
            if (length1 <= 40) {
              temp = (int) ((length1 / 30));
            } else if (length1 > 40 && length1 <= 140) {
              temp = Math.max(1, (int) ((length1 / 60)));
            } else if (length1 > 140) {
              temp = (int) ((length1 / 90));
            }
          } else {
            temp = 0;
          }
          if (temp == 0) {
            rotate = 0;
          }

          if (rotate != 0) {

            int c11 = 0;
            if ((canvas.levelLoader.boxes[numBox].collider.isClockwise())) {
              canvas.trackModels[canvas.levelLoader.boxModelIndex[numBox]].rotation += temp;
              // Wraps the angle back by a full turn once it passes 360; the counter-clockwise
              // branch wraps once it drops below -360.
              if (canvas.trackModels[canvas.levelLoader.boxModelIndex[numBox]].rotation > 360) {
                canvas.trackModels[canvas.levelLoader.boxModelIndex[numBox]].rotation -= 360;
              }

            } else {
              canvas.trackModels[canvas.levelLoader.boxModelIndex[numBox]].rotation -= temp;
              if (canvas.trackModels[canvas.levelLoader.boxModelIndex[numBox]].rotation < -360) {
                canvas.trackModels[canvas.levelLoader.boxModelIndex[numBox]].rotation += 360;
              }
            }
          }
        }
      }
    } catch (Exception e) {
      System.out.println(" Exception in Crate Rotation" + e);
      canvas.statusMessage = new StringBuffer().append(" 16 ").append(e.toString()).toString();
    }
  }

  /**
   * Applies pusher forces in three passes: to the player (only through pushers flagged in
   * downFlags), then to every active box, then to every active crate. Each pass calls pushFor once
   * to test for a non-zero length and again to get the vector it applies. Bodies that receive a
   * push are marked as moved.
   */
  private void applyPushForces() {
    for (int numPush = 0; numPush < canvas.levelLoader.pusherCount; numPush++) {
      if (this.downFlags[numPush]) {
        if (length(
                canvas.levelLoader.pushers[numPush].pushFor(
                    this.anchor, this.actorPhysics == 1))
            > 0) {
          player.moved = true;
          this.charSelected[numPush] = true;
          // Any push on the player clears the goal-reached flag.
          this.isGoalReached = false;
          player.applyInput(
              canvas.levelLoader.pushers[numPush].pushFor(
                  this.anchor, this.actorPhysics == 1));
        } else {
          // Recorded only for flagged pushers; charSelected stays unchanged for pushers whose
          // downFlags entry is false.
          this.charSelected[numPush] = false;
        }
      }
    }
    for (int numPush = 0; numPush < canvas.levelLoader.pusherCount; numPush++) {
      for (int numBox = 0; numBox < canvas.levelLoader.boxCount; numBox++) {
        if (this.boxActive[numBox]) {
          if (length(
                  canvas.levelLoader.pushers[numPush].pushFor(
                      canvas.levelLoader.boxes[numBox].body.position,
                      canvas.levelLoader.boxes[numBox].altMode))
              > 0) {
            canvas.levelLoader.boxes[numBox].body.moved = true;
            canvas.levelLoader.boxes[numBox].body.applyInput(
                canvas.levelLoader.pushers[numPush].pushFor(
                    canvas.levelLoader.boxes[numBox].body.position,
                    canvas.levelLoader.boxes[numBox].altMode));
          }
        }
      }
    }
    for (int numPush = 0; numPush < canvas.levelLoader.pusherCount; numPush++) {
      for (int numCrate = 0; numCrate < canvas.levelLoader.crateCount; numCrate++) {
        if (this.crateActive[numCrate]) {
          if (length(
                  canvas.levelLoader.pushers[numPush].pushFor(
                      canvas.levelLoader.crates[numCrate].body.position,
                      canvas.levelLoader.crates[numCrate].altMode))
              > 0) {
            canvas.levelLoader.crates[numCrate].body.moved = true;
            canvas.levelLoader.crates[numCrate].body.applyInput(
                canvas.levelLoader.pushers[numPush].pushFor(
                    canvas.levelLoader.crates[numCrate].body.position,
                    canvas.levelLoader.crates[numCrate].altMode));
          }
        }
      }
    }
  }

  /**
   * For each switch, decides whether an active box, an active crate or the player collider rests
   * on it. On contact it fires the switch's rule once: momentary rules are latched with held, and
   * other rules are latched permanently with fired. When nothing rests on a momentary switch that
   * is held, its rule is released.
   */
  private void updateSwitches() {
    for (int numSW = 0; numSW < canvas.levelLoader.switchCount; numSW++) {
      boolean isPressedByCrate = false;
      boolean isPressedByBox = false;
      for (int numBox = 0; numBox < canvas.levelLoader.boxCount; numBox++) {
        if (this.boxActive[numBox]) {
          // The flag is overwritten for each active box and the loop stops at the first hit, so it
          // ends true if any active box touches the switch.
          isPressedByBox =
              canvas.levelLoader.switches[numSW].intersects(canvas.levelLoader.boxes[numBox].collider);
          if (isPressedByBox) {
            break;
          }
        }
      }

      for (int numCrate = 0; numCrate < canvas.levelLoader.crateCount; numCrate++) {
        if (this.crateActive[numCrate]) {

          isPressedByCrate =
              canvas.levelLoader.switches[numSW].intersects(
                  canvas.levelLoader.crates[numCrate].collider);
          if (isPressedByCrate) {
            break;
          }
        }
      }
      boolean isPressedByActor =
          canvas.levelLoader.switches[numSW].intersects(this.activeEnemy);
      if (isPressedByActor || isPressedByCrate || isPressedByBox) {
        // Momentary switches can fire again after release, because held is cleared below;
        // non-momentary switches fire only once, because fired is never cleared here.
        if (this.levelData.spawners[numSW].momentary) {
          if (!this.levelData.spawners[numSW].held) {
            activateRule(numSW);
            if (canvas.musicOff) {
              canvas.soundPlayers[9].restart = true;
              canvas.soundPlayers[9].play();
              canvas.soundPlayers[9].restart = false;
            }
            this.levelData.spawners[numSW].held = true;
          }
        } else {
          if (!this.levelData.spawners[numSW].fired) {
            activateRule(numSW);
            if (canvas.musicOff) {
              canvas.soundPlayers[9].restart = true;
              canvas.soundPlayers[9].play();
              canvas.soundPlayers[9].restart = false;
            }
            this.levelData.spawners[numSW].fired = true;
          }
        }
      }
      // RELEASE RULE
      if (!isPressedByActor && !isPressedByCrate && !isPressedByBox) {
        if (this.levelData.spawners[numSW].momentary) {
          if (this.levelData.spawners[numSW].held) {

            releaseRule(numSW);
            this.levelData.spawners[numSW].held = false;
          }
        }
      }
    }
  }

  /**
   * Reverses a switch's effect on the first matching target kind only (doors, then chain links,
   * then pushers). Doors are toggled again, links are unpinned and pushers are disabled. Unlike
   * activateRule, door toggling here does not check locked, openable or closable.
   */
  private void releaseRule(int sw) {
    int targetIndex = 0;
    int switchIdx = sw;
    this.explosionActive[sw] = false;
    if (this.levelData.spawners[switchIdx].targetsDoors) {
      for (int j = 0; j < this.levelData.spawners[switchIdx].doorIndices.length; j++) {
        canvas.levelLoader.doors[this.levelData.spawners[switchIdx].doorIndices[j]].toggle();
      }
    } else if (this.levelData.spawners[switchIdx].targetsChains) {
      for (int j = 0; j < this.levelData.spawners[switchIdx].chainIndices.length; j++) {
        body.setPinned(
            this.levelData.spawners[switchIdx].chainIndices[j], false);
      }
    } else if (this.levelData.spawners[switchIdx].targetsPushers) {
      for (int j = 0; j < this.levelData.spawners[switchIdx].pusherIndices.length; j++) {
        canvas.levelLoader.pushers[this.levelData.spawners[switchIdx].pusherIndices[j]].enabled =
            false;
      }
    }
  }

  /**
   * Applies a switch's effect to the first matching target kind only. Doors that are unlocked and
   * either openable or closable are toggled, chain links are pinned, and pushers are enabled. The
   * switch index is then recorded as activeSwitch. When playPhase is -1, flashEffect is set to 1
   * and switchPending is left untouched; otherwise switchPending is set.
   */
  private void activateRule(int switchIndex) {
    int targetIndex = 0;
    int switchIdx = switchIndex;
    this.explosionActive[switchIndex] = true;
    // Every activation clears dropping, whatever the target kind.
    dropping = false;
    if (this.levelData.spawners[switchIdx].targetsDoors) {
      for (int j = 0; j < this.levelData.spawners[switchIdx].doorIndices.length; j++) {
        if (!canvas.levelLoader.doors[this.levelData.spawners[switchIdx].doorIndices[j]].locked)
          if (canvas.levelLoader.doors[this.levelData.spawners[switchIdx].doorIndices[j]].openable
              || canvas.levelLoader.doors[this.levelData.spawners[switchIdx].doorIndices[j]].closable) {
            canvas.levelLoader.doors[this.levelData.spawners[switchIdx].doorIndices[j]].toggle();
          }
      }
    } else if (this.levelData.spawners[switchIdx].targetsChains) {
      for (int j = 0; j < this.levelData.spawners[switchIdx].chainIndices.length; j++) {
        body.setPinned(
            this.levelData.spawners[switchIdx].chainIndices[j], true);
      }
    } else if (this.levelData.spawners[switchIdx].targetsPushers) {
      for (int j = 0; j < this.levelData.spawners[switchIdx].pusherIndices.length; j++) {
        canvas.levelLoader.pushers[this.levelData.spawners[switchIdx].pusherIndices[j]].enabled =
            true;
      }
    }
    this.activeSwitch = switchIndex;
    if (this.playPhase == -1) {
      this.flashEffect = 1;
      return;
    }
    this.switchPending = true;
  }

  /**
   * Pushes the player, then every box and crate, out of each door frame they intersect. The door's
   * locked state is passed to pushOut. Boxes and crates pass true as the third argument, where the
   * player passes false. Any exception is printed and recorded in canvas.statusMessage with the
   * prefix 17.
   */
  private void updateDoors() {
    try {
      for (int numDoor = 0; numDoor < canvas.levelLoader.doorCount; numDoor++) {
        if (canvas.levelLoader.doors[numDoor].frame.intersects(
            this.activeEnemy)) {
          if (canvas.musicOff) {
            canvas.soundPlayers[3].restart = true;
            canvas.soundPlayers[3].play();
            canvas.soundPlayers[3].restart = false;
          }
          // On stage 26 the horizontal part of the pushout is halved with integer division: x = 7
          // becomes 3 and -7 becomes -3, while y is kept as it is.
          if (this.stageNumber != 26) {
            player.applyInput(
                canvas.levelLoader.doors[numDoor].frame.pushOut(
                    this.activeEnemy, player.velocity, false, canvas.levelLoader.doors[numDoor].locked));
          } else {
            Vector3D dir22 = new Vector3D(0, 0, 0);
            Vector3D dir2 = null;
            dir22 =
                canvas.levelLoader.doors[numDoor].frame.pushOut(
                    this.activeEnemy, player.velocity, false, canvas.levelLoader.doors[numDoor].locked);
            dir22.x = (dir22.x) * 1 / 2;
            dir22.y = (dir22.y);
            dir22.z = (dir22.z) * 1 / 2;
            player.applyInput(dir22);
          }
        } else if (canvas.levelLoader.doors[numDoor].locked) {
          canvas.levelLoader.doors[numDoor].frame.resetContacts();
        }
        for (int numBox = 0; numBox < canvas.levelLoader.boxCount; numBox++) {
          if (canvas.levelLoader.doors[numDoor].frame.intersects(
              canvas.levelLoader.boxes[numBox].collider)) {
            canvas.levelLoader.boxes[numBox].body.applyInput(
                canvas.levelLoader.doors[numDoor].frame.pushOut(
                    canvas.levelLoader.boxes[numBox].collider,
                    canvas.levelLoader.boxes[numBox].body.velocity,
                    true,
                    canvas.levelLoader.doors[numDoor].locked));
          }
        }
        for (int numCrate = 0; numCrate < canvas.levelLoader.crateCount; numCrate++) {
          if (canvas.levelLoader.doors[numDoor].frame.intersects(
              canvas.levelLoader.crates[numCrate].collider)) {
            canvas.levelLoader.crates[numCrate].body.applyInput(
                canvas.levelLoader.doors[numDoor].frame.pushOut(
                    canvas.levelLoader.crates[numCrate].collider,
                    canvas.levelLoader.crates[numCrate].body.velocity,
                    true,
                    canvas.levelLoader.doors[numDoor].locked));
          }
        }
      }
    } catch (Exception e) {
      System.out.println("door exception" + e);
      canvas.statusMessage = new StringBuffer().append(" 17 ").append(e.toString()).toString();
    }
  }

  /**
   * Edge-triggers lifts: the first frame the player collider touches a lift toggles the physics
   * mode and points all three sound channels at that lift's target, inactive. keyHeld then blocks
   * repeats until the player leaves the lift.
   */
  private void updateLifts() {
    for (int numLift = 0; numLift < canvas.levelLoader.liftCount; numLift++) {
      boolean isPressed =
          canvas.levelLoader.lifts[numLift].intersects(
              this.activeEnemy);
      if (isPressed && !this.keyHeld[numLift]) {
        toggleMode();
        this.soundFourth.setActive(false);
        this.soundFourth.setTarget(canvas.levelLoader.lifts[numLift].target);
        this.soundFifth.setActive(false);
        this.soundFifth.setTarget(canvas.levelLoader.lifts[numLift].target);
        this.soundSixth.setActive(false);
        this.soundSixth.setTarget(canvas.levelLoader.lifts[numLift].target);
        this.keyHeld[numLift] = true;
      } else if (!isPressed) {
        this.keyHeld[numLift] = false;
      }
    }
  }

  /**
   * Flips actorPhysics and adjusts the player boost: 0 becomes 1 and clears the boost, and any
   * other value becomes 0 and sets the boost. The result is copied into the collider's mode so
   * that collider-based tests see the same state.
   */
  private void toggleMode() {
    if (canvas.musicOff) {
      canvas.soundPlayers[1].restart = true;
      canvas.soundPlayers[1].play();
      canvas.soundPlayers[1].restart = false;
    }
    if (this.actorPhysics == 0) {
      this.actorPhysics = 1;
      player.clearBoost();
    } else {
      this.actorPhysics = 0;
      player.setBoost();
    }
    this.activeEnemy.mode =
        (short) (this.actorPhysics);
  }

  /**
   * Advances the simulation of active boxes and crates only; inactive ones keep their state.
   */
  private void stepCrates() {
    for (int numBox = 0; numBox < canvas.levelLoader.boxCount; numBox++) {
      if (this.boxActive[numBox]) {
        canvas.levelLoader.boxes[numBox].update();
      }
    }
    for (int numCrate = 0; numCrate < canvas.levelLoader.crateCount; numCrate++) {
      if (this.crateActive[numCrate]) {
        canvas.levelLoader.crates[numCrate].update();
      }
    }
  }

  /**
   * Resolves dynamic collisions for stage objects and the player.
   */
  private void resolveCollisions() {
    // Player against each active box. offsetDir becomes 2 if the box also touches a crate or
    // another box, and 1 if it touches a door frame; the door loop runs last, so a door contact
    // overrides 2.
    for (int numBox = 0; numBox < canvas.levelLoader.boxCount; numBox++) {
      int offsetDir = 0;
      if (this.boxActive[numBox]
          && this.activeEnemy.intersects(
              canvas.levelLoader.boxes[numBox].collider)) {
        this.bumpers[numBox] = true;
        for (int numCrate = 0; numCrate < canvas.levelLoader.crateCount; numCrate++) {
          if (canvas.levelLoader.boxes[numBox].collider.intersects(
              canvas.levelLoader.crates[numCrate].collider)) {
            offsetDir = 2;
          }
        }
        for (int numBox2 = 0; numBox2 < canvas.levelLoader.boxCount; numBox2++) {
          if (numBox2 != numBox) {
            if (canvas.levelLoader.boxes[numBox].collider.intersects(
                canvas.levelLoader.boxes[numBox2].collider)) {
              offsetDir = 2;
            }
          }
        }
        for (int numDoor = 0; numDoor < canvas.levelLoader.doorCount; numDoor++) {
          if (canvas.levelLoader.doors[numDoor].frame.intersects(
              canvas.levelLoader.boxes[numBox].collider)) {
            offsetDir = 1;
          }
        }
        // Speed is compared as |x| + |z|. Example: a player velocity of (3, 0, -4) gives 7 and a
        // box velocity of (2, 0, 2) gives 4, so only the player is pushed back by the box.
        int tempActorVel = Math.abs(player.velocity.x) + Math.abs(player.velocity.z);
        int tempBoxVel =
            Math.abs(canvas.levelLoader.boxes[numBox].body.velocity.x)
                + Math.abs(canvas.levelLoader.boxes[numBox].body.velocity.z);
        // On equal speeds the player takes the response, because this test is >= while the box
        // branch needs a strictly greater speed.
        if (tempActorVel >= tempBoxVel) {
          player.applyInput(
              canvas.levelLoader.boxes[numBox].collide(
                  this.activeEnemy, player.velocity, offsetDir, this.actorPhysics == 1));
        }
        if (tempBoxVel > tempActorVel) {
          canvas.levelLoader.boxes[numBox].body.applyInput(
              this.activeEnemy.resolve(
                  canvas.levelLoader.boxes[numBox].collider,
                  canvas.levelLoader.boxes[numBox].body.velocity,
                  offsetDir));
          // The collider's pushback is handed to the player, then zeroed so it is not applied
          // again by a later body this frame.
          player.applyInput(this.activeEnemy.pushback);
          this.activeEnemy.pushback.x = this.activeEnemy.pushback.y = this.activeEnemy.pushback.z = 0;
        }
        // The sound flag is cleared only in the branch that plays it, so while musicOff is false
        // it stays set across frames.
        if (canvas.levelLoader.boxes[numBox].impactSound != 0) {
          if (canvas.musicOff == true) {
            // For boxes, values 1, 2 and 3 select sound players 6, 7 and 8.
            if (canvas.levelLoader.boxes[numBox].impactSound == 1) {
              canvas.soundPlayers[6].restart = true;
              canvas.soundPlayers[6].play();
              canvas.soundPlayers[6].restart = false;
              canvas.levelLoader.boxes[numBox].impactSound = 0;
            }

            if (canvas.levelLoader.boxes[numBox].impactSound == 2) {
              canvas.soundPlayers[7].restart = true;
              canvas.soundPlayers[7].play();
              canvas.soundPlayers[7].restart = false;
              canvas.levelLoader.boxes[numBox].impactSound = 0;
            }
            if (canvas.levelLoader.boxes[numBox].impactSound == 3) {
              canvas.soundPlayers[8].restart = true;
              canvas.soundPlayers[8].play();
              canvas.soundPlayers[8].restart = false;
              canvas.levelLoader.boxes[numBox].impactSound = 0;
            }
          }
        }
      } else {
        this.bumpers[numBox] = false;
      }
    }
    // Player against each active crate, using overlaps instead of intersects for the player test
    // and for crate-to-crate tests.
    for (int numCrate = 0; numCrate < canvas.levelLoader.crateCount; numCrate++) {
      int offsetDir = 0;
      if (canvas.levelLoader.crates[numCrate].body.isIdle() && this.crateActive[numCrate]) {
        // Example: with a frameDelta of 50, an idle active crate reaches the 1000 threshold after
        // 20 frames and is put to sleep.
        this.crateTimers[numCrate] += canvas.frameDelta;
      } else {
        this.crateTimers[numCrate] = 0;
      }
      if (this.crateTimers[numCrate] >= 1000 && this.crateActive[numCrate]) {
        canvas.levelLoader.crates[numCrate].body.awake = false;
      }
      if (this.crateActive[numCrate]) {
        if (this.activeEnemy.overlaps(
            canvas.levelLoader.crates[numCrate].collider)) {
          for (int numCrate2 = 0; numCrate2 < canvas.levelLoader.crateCount; numCrate2++) {
            if (numCrate2 != numCrate) {
              if (canvas.levelLoader.crates[numCrate].collider.overlaps(
                  canvas.levelLoader.crates[numCrate2].collider)) {
                offsetDir = 2;
              }
            }
          }
          for (int numBox = 0; numBox < canvas.levelLoader.boxCount; numBox++) {
            if (canvas.levelLoader.crates[numCrate].collider.intersects(
                canvas.levelLoader.boxes[numBox].collider)) {
              offsetDir = 2;
            }
          }
          for (int numDoor = 0; numDoor < canvas.levelLoader.doorCount; numDoor++) {
            if (canvas.levelLoader.doors[numDoor].frame.intersects(
                canvas.levelLoader.crates[numCrate].collider)) {
              offsetDir = 1;
            }
          }
          int tempActorVel = Math.abs(player.velocity.x) + Math.abs(player.velocity.z);
          int tempCrateVel =
              Math.abs(canvas.levelLoader.crates[numCrate].body.velocity.x)
                  + Math.abs(canvas.levelLoader.crates[numCrate].body.velocity.z);
          if (tempActorVel >= tempCrateVel) {
            player.applyInput(
                canvas.levelLoader.crates[numCrate].collideSimple(
                    this.activeEnemy, player.velocity, offsetDir));
          }
          if (tempCrateVel > tempActorVel) {
            canvas.levelLoader.crates[numCrate].body.applyInput(
                this.activeEnemy.resolve(
                    canvas.levelLoader.crates[numCrate].collider,
                    canvas.levelLoader.crates[numCrate].body.velocity,
                    offsetDir));
            player.applyInput(this.activeEnemy.pushback);
            this.activeEnemy.pushback.x = this.activeEnemy.pushback.y = this.activeEnemy.pushback.z = 0;
          }

          if (canvas.levelLoader.crates[numCrate].impactSound != 0) {
            if (canvas.musicOff == true) {
              // For crates the mapping of values 2 and 3 is the reverse of the one for boxes:
              // value 2 selects sound player 8 and value 3 selects sound player 7.
              if (canvas.levelLoader.crates[numCrate].impactSound == 1) {
                canvas.soundPlayers[6].restart = true;
                canvas.soundPlayers[6].play();
                canvas.soundPlayers[6].restart = false;
                canvas.levelLoader.crates[numCrate].impactSound = 0;
              }

              if (canvas.levelLoader.crates[numCrate].impactSound == 2) {
                canvas.soundPlayers[8].restart = true;
                canvas.soundPlayers[8].play();
                canvas.soundPlayers[8].restart = false;
                canvas.levelLoader.crates[numCrate].impactSound = 0;
              }
              if (canvas.levelLoader.crates[numCrate].impactSound == 3) {
                canvas.soundPlayers[7].restart = true;
                canvas.soundPlayers[7].play();
                canvas.soundPlayers[7].restart = false;
                canvas.levelLoader.crates[numCrate].impactSound = 0;
              }
            }
          }
        }
      }
    }
    // Clears the player collider's contacts only after every box and crate has been tested against
    // it.
    this.activeEnemy.resetContacts();
    // Box pairs are visited once each, because the inner loop starts after numBox. The faster box
    // is pushed off the slower one, and equal speeds leave both untouched. offsetDir is reset for
    // every pair and becomes 1 when the slower box touches a door frame.
    for (int numBox = 0; numBox < canvas.levelLoader.boxCount - 1; numBox++) {
      int offsetDir = 0;
      if (this.boxActive[numBox]) {
        for (int numBox2 = numBox + 1; numBox2 < canvas.levelLoader.boxCount; numBox2++) {
          offsetDir = 0;
          if (canvas.levelLoader.boxes[numBox].collider.intersects(
              canvas.levelLoader.boxes[numBox2].collider)) {
            int tempBox1Vel =
                Math.abs(canvas.levelLoader.boxes[numBox].body.velocity.x)
                    + Math.abs(canvas.levelLoader.boxes[numBox].body.velocity.z);
            int tempBox2Vel =
                Math.abs(canvas.levelLoader.boxes[numBox2].body.velocity.x)
                    + Math.abs(canvas.levelLoader.boxes[numBox2].body.velocity.z);
            if (tempBox1Vel > tempBox2Vel) {
              for (int numDoor = 0; numDoor < canvas.levelLoader.doorCount; numDoor++) {
                if (canvas.levelLoader.doors[numDoor].frame.intersects(
                    canvas.levelLoader.boxes[numBox2].collider)) {
                  offsetDir = 1;
                }
              }
              // The slower box's collide call produces the correction for the faster box, which
              // passes its own altMode.
              canvas.levelLoader.boxes[numBox].body.applyInput(
                  canvas.levelLoader.boxes[numBox2].collide(
                      canvas.levelLoader.boxes[numBox].collider,
                      canvas.levelLoader.boxes[numBox].body.velocity,
                      offsetDir,
                      canvas.levelLoader.boxes[numBox].altMode));
            } else if (tempBox2Vel > tempBox1Vel) {
              for (int numDoor = 0; numDoor < canvas.levelLoader.doorCount; numDoor++) {
                if (canvas.levelLoader.doors[numDoor].frame.intersects(
                    canvas.levelLoader.boxes[numBox].collider)) {
                  offsetDir = 1;
                }
              }
              canvas.levelLoader.boxes[numBox2].body.applyInput(
                  canvas.levelLoader.boxes[numBox].collide(
                      canvas.levelLoader.boxes[numBox2].collider,
                      canvas.levelLoader.boxes[numBox2].body.velocity,
                      offsetDir,
                      canvas.levelLoader.boxes[numBox2].altMode));
            }
          }
        }
      }
    }
    // Crate pairs follow the same rule as box pairs, but use overlaps and collideSimple.
    for (int numCrate = 0; numCrate < canvas.levelLoader.crateCount - 1; numCrate++) {
      int offsetDir = 0;
      if (this.crateActive[numCrate]) {
        for (int numCrate2 = numCrate + 1; numCrate2 < canvas.levelLoader.crateCount; numCrate2++) {
          offsetDir = 0;
          if (canvas.levelLoader.crates[numCrate].collider.overlaps(
              canvas.levelLoader.crates[numCrate2].collider)) {
            int tempCrate1Vel =
                Math.abs(canvas.levelLoader.crates[numCrate].body.velocity.x)
                    + Math.abs(canvas.levelLoader.crates[numCrate].body.velocity.z);
            int tempCrate2Vel =
                Math.abs(canvas.levelLoader.crates[numCrate2].body.velocity.x)
                    + Math.abs(canvas.levelLoader.crates[numCrate2].body.velocity.z);
            if (tempCrate1Vel > tempCrate2Vel) {
              for (int numDoor = 0; numDoor < canvas.levelLoader.doorCount; numDoor++) {
                if (canvas.levelLoader.doors[numDoor].frame.intersects(
                    canvas.levelLoader.crates[numCrate2].collider)) {
                  offsetDir = 1;
                }
              }
              canvas.levelLoader.crates[numCrate].body.applyInput(
                  canvas.levelLoader.crates[numCrate2].collideSimple(
                      canvas.levelLoader.crates[numCrate].collider,
                      canvas.levelLoader.crates[numCrate].body.velocity,
                      offsetDir));
            } else if (tempCrate2Vel > tempCrate1Vel) {
              for (int numDoor = 0; numDoor < canvas.levelLoader.doorCount; numDoor++) {
                if (canvas.levelLoader.doors[numDoor].frame.intersects(
                    canvas.levelLoader.crates[numCrate].collider)) {
                  offsetDir = 1;
                }
              }
              canvas.levelLoader.crates[numCrate2].body.applyInput(
                  canvas.levelLoader.crates[numCrate].collideSimple(
                      canvas.levelLoader.crates[numCrate2].collider,
                      canvas.levelLoader.crates[numCrate2].body.velocity,
                      offsetDir));
            }
          }
        }
      }
    }
    // For each active crate that touches a box, the faster of the two is pushed by the other's
    // collide with offsetDir 0. The flag passed is true when a crate is pushed and false when a
    // box is pushed, and equal speeds leave both alone.
    for (int numCrate = 0; numCrate < canvas.levelLoader.crateCount; numCrate++) {
      if (this.crateActive[numCrate]) {
        for (int numBox = 0; numBox < canvas.levelLoader.boxCount; numBox++) {
          if (canvas.levelLoader.crates[numCrate].collider.intersects(
              canvas.levelLoader.boxes[numBox].collider)) {
            int tempCrateVel =
                Math.abs(canvas.levelLoader.crates[numCrate].body.velocity.x)
                    + Math.abs(canvas.levelLoader.crates[numCrate].body.velocity.z);
            int tempBoxVel =
                Math.abs(canvas.levelLoader.boxes[numBox].body.velocity.x)
                    + Math.abs(canvas.levelLoader.boxes[numBox].body.velocity.z);
            if (tempCrateVel > tempBoxVel) {
              canvas.levelLoader.crates[numCrate].body.applyInput(
                  canvas.levelLoader.boxes[numBox].collide(
                      canvas.levelLoader.crates[numCrate].collider,
                      canvas.levelLoader.crates[numCrate].body.velocity,
                      0,
                      true));
            } else if (tempBoxVel > tempCrateVel) {
              canvas.levelLoader.boxes[numBox].body.applyInput(
                  canvas.levelLoader.crates[numCrate].collide(
                      canvas.levelLoader.boxes[numBox].collider,
                      canvas.levelLoader.boxes[numBox].body.velocity,
                      0,
                      false));
            }
          }
        }
      }
    }
  }
}
