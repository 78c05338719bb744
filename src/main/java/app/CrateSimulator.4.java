package app;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import template.Camera3D;
import template.FigureModel;
import template.MidiPlayer;
import template.StageData;

/**
 * Screen that draws one level: the loading card, intro, menus, 3D scene, HUD timer, result summary
 * and pause panel.
 */
public class CrateSimulator implements Screen
{

	/**
	 * The result summary is drawn once airTime exceeds this value.
	 */
	private static final int AIR_TIME_HUD_HIDE_THRESHOLD = 2500;
	/**
	 * Hundredths are shown as 100 - countdown, so this start value reads as 01.
	 */
	private static final int INITIAL_COUNTDOWN = 99;

	boolean hideSummary;
	boolean finished = false;
	int offsetY = 0;
	boolean hudVisible = true;
	int cachedSlotCount;
	int cursorY;
	boolean medalShown = false;
	boolean blinkOn = false;
	boolean cameraLocked = false;
	boolean active = true;
	int tickCounter;
	int blinkCount = 0;
	boolean holdFlag;
	int[] bgPixels;
	boolean idleCounted = false;
	boolean paused2;
	boolean readyFlag;
	boolean retired;
	boolean debugView;
	int frameLimit = 5;
	int waitTicks = 0;
	int flashX = 0;
	int pageIndex = 0;
	MidiPlayer hintBox = null;
	int cameraYaw;
	FigureModel[] barrierFront;
	FigureModel[] barrierBack;
	FigureModel cellCursor;
	boolean[] actorFlags;
	Image bgImage;
	Image loadingLight = null;
	Image titleImage = null;
	Image progressFrameImage = null;
	Image arrowImage = null;
	Image hintIcon = null;
	Image buttonImage = null;
	Image hudGreenImage = null;
	Image blinkImage = null;
	Image cursorOnImage = null;
	Image overlayImage = null;
	int animOffset = 0;
	boolean menuOpen = false;
	boolean stopped;
	double limitDistance = 5E06;
	MainCanvas game;
	int levelNo = 0;
	Vector3D targetPosition;
	Vector3D cameraPos = new Vector3D(0, 0, 0);
	boolean gridVisible = false;
	int lastKey = 0;
	boolean[] activeFlags;
	Vector3D anchorPosition;
	int originX;
	boolean[] crateActive;
	boolean[] visibleFlags;
	public Texture primaryTexture = null;
	public Texture secondaryTexture = null;
	int stageIndex;
	int countdown = INITIAL_COUNTDOWN;
	String statusText = "";
	int minutes;
	int animFrame = 0;
	float goal;
	PhysicsBody player;
	MenuList hud;
	String[] labels;
	FigureModel[] cellsC;
	FigureModel[] ballSprites;
	boolean[] fanSpinning;
	boolean[] liftVisible;
	int airTime;
	int stepCounter;
	int angle;
	public static int direction;
	int baseY;
	int bulletSpeed;
	public int level = 0;
	int count;
	int boxIndex;
	Camera3D camera;
	Camera3D lightSource;
	boolean ended = false;
	AffineTrans affine = new AffineTrans();
	public StageData stageData;
	int[] depthValues;
	String headerLabel;
	boolean stored = false;
	FigureModel anchorModel;
	int attemptIndex = 0;
	int bonusCount = 0;
	int frameSkip = 0;
	FigureModel[] ballShadows;
	FigureModel[] cellsG;
	FigureModel[] checkpointModels;
	boolean[] barrierPassed;
	FigureModel anchorCell;
	public boolean[] projectedFlags;
	public boolean enabled;
	public boolean started;
	int mode;
	ParticleEmitter[] animators;
	ParticleEmitter buttonA;
	ParticleEmitter buttonB;
	ParticleEmitter animOpen;
	ParticleEmitter animClose;
	ParticleEmitter animHit;
	ParticleEmitter animDone;
	ParticleEmitter buttonG;
	boolean levelValid;
	boolean flashing;
	FigureModel[] backSprites;
	boolean[] backFlags;
	boolean[] backDone;
	int spinAngle = 0;
	boolean airborne;
	public Vector3D lookOffset = new Vector3D(0, 0, 0);
	boolean cameraFollowing = false;

	/**
	 * The loading card, airborne intro, debug view and menu each return early. Only when none
	 * applies are the 3D scene and the overlays drawn, in this order.
	 */
	public void paint(Graphics g)
	{
		// loading screen
		if (MainCanvas.playTicks < 101) {

			g.drawImage(this.titleImage, 0, 0, 20);

			if (MainCanvas.playTicks < 100) {

				g.drawImage(this.progressFrameImage, MainCanvas.centerX - MainCanvas.screenWidth / 4 - 6,
						MainCanvas.screenHeight - 27, 20);
				FileStore.drawText(FileStore.getString(98),
						MainCanvas.centerX - FileStore.measureSmall(FileStore.getString(98)) / 2,
						MainCanvas.screenHeight - 43, 1, g);

			}
			// Steps of 11 wrap to 0 at 66, giving six positions from 0 to 55. The step must divide
			// 66, or the equality never matches and the offset keeps growing.
			this.animOffset += 11;
			if (this.animOffset == 66)
				this.animOffset = 0;

			g.setColor(255, 255, 0);

			String tempStr1 = " ";

			switch (MainCanvas.selectedWorld) {
				case 0:
					this.levelNo = this.level;
					tempStr1 = FileStore.getString(this.levelNo + 9);
					break;
				case 1:
					this.levelNo = this.level - 10;
					tempStr1 = FileStore.getString(this.levelNo + 105);
					break;
				case 2:
					this.levelNo = this.level - 20;
					tempStr1 = FileStore.getString(this.levelNo + 115);
					break;
			}

			FileStore.drawText(FileStore.getString(55) + " #" + this.levelNo,
					MainCanvas.centerX
							- FileStore.measureSmall(FileStore.getString(55) + " #" + this.levelNo) / 2,
					15, 1, g);

			FileStore.drawText(tempStr1,
					MainCanvas.centerX - FileStore.measureSmall(tempStr1) / 2, 30,
					1, g);

			FileStore.drawText(FileStore.getString(92) + " : " + this.goal,
					MainCanvas.centerX - FileStore.measureSmall(FileStore.getString(92) + " : " + this.goal)
							/ 2,
					50, 1, g);

			// The lower five digits of scoreTimer hold a time scaled by 100, and the digits above
			// them a medal tier. For 312345 the tier is 3, and 12345 / 100 = 123 is compared with
			// goal. A match shows bronze with the full goal.
			if (this.game.scoreTimer % 100000L / 100L == this.goal) {

				FileStore.drawText(FileStore.getString(104),
						MainCanvas.centerX - FileStore.measureSmall(FileStore.getString(104))
								/ 2,
						73, 1, g);
				g.drawImage(this.game.bronzeImage, 40, 90, 20);
				FileStore.drawText("  " + (int) this.goal, 70, 93,
						1, g);
			} else {

				// Tiers 1 and 2 show gold with half the goal, and tier 3 shows silver with 65
				// percent. Tier 1 omits the header text, and any other tier draws no medal. These
				// fractions match the ratio limits used for the result medal further down.
				int medalTier = (int) (this.game.scoreTimer / 100000L);
				if (medalTier != 1)
					FileStore.drawText(FileStore.getString(104),
							MainCanvas.centerX - FileStore.measureSmall(FileStore.getString(104))
									/ 2,
							73, 1, g);

				switch (medalTier) {
					case 1:
					case 2:
						g.drawImage(this.game.goldImage, 40, 90, 20);
						FileStore.drawText("  " + (int) (this.goal * 0.5), 70, 93, 1, g);
						break;
					case 3:
						g.drawImage(this.game.silverImage, 40, 90, 20);
						FileStore.drawText("  " + (int) (this.goal * 0.65), 70, 93,
								1, g);
						break;
				}

			}

			g.drawImage(this.progressFrameImage, MainCanvas.centerX - MainCanvas.screenWidth / 4 - 6, MainCanvas.screenHeight - 27, 20);
			g.drawImage(this.loadingLight, MainCanvas.centerX - MainCanvas.screenWidth / 4 + 4 + (this.animOffset - 2), MainCanvas.screenHeight - 17, 20);
			g.setColor(255, 0, 0);
			// The bar width grows from 0 to 75 pixels as playTicks goes from 0 to 100.
			g.fillRoundRect(MainCanvas.centerX - MainCanvas.screenWidth / 4 - 5, MainCanvas.screenHeight - 23, 75 * MainCanvas.playTicks / 100, 2, 7, 7);
			if (MainCanvas.playTicks == 100) {

				if (this.game.renderer3D != null) {
					this.game.menuFrame++;
					if (this.game.menuFrame % 10 == 0) {
						this.game.blinkOn = !this.game.blinkOn;
					}
					// While waiting for a key, all key states are cleared every frame and again
					// after the press, so the key that leaves the loading card never reaches the
					// level.
					for (int i = 0; i < this.game.keyStates.length; i++) {

						this.game.keyStates[i] = false;
					}
					if (this.game.keyHeld) {
						this.game.keyHeld = false;
						for (int i = 0; i < this.game.keyStates.length; i++) {

							this.game.keyStates[i] = false;
						}
						MainCanvas.playTicks = 101;
					}

					if (this.game.blinkOn) {
						String lines[] = FileStore.wrapText(FileStore.getString(59), 26);
						if (lines.length > 1) {

							FileStore.drawText(lines[0],
									MainCanvas.centerX - FileStore.measureSmall(lines[0]) / 2,
									MainCanvas.screenHeight - 38
											- 20,
									1, g);
							FileStore.drawText(lines[1],
									MainCanvas.centerX - FileStore.measureSmall(lines[1]) / 2,
									MainCanvas.screenHeight - 38,
									1, g);
							lines[0] = null;
							lines[1] = null;
						} else {
							FileStore.drawText(lines[0],
									MainCanvas.centerX - FileStore.measureSmall(lines[0]) / 2,
									MainCanvas.screenHeight - 43,
									1, g);
							lines[0] = null;
						}
						lines = null;
					}

				}

				this.game.repaint();

			}
			// Only reached in the same call that set playTicks to 101 above, because a paint that
			// starts at 101 skips this whole branch. The loading images are dropped here, and the
			// next paint goes on to the 3D scene.
			if (MainCanvas.playTicks == 101) {

				this.loadingLight = null;
				this.titleImage = null;
				this.progressFrameImage = null;

				MainCanvas.playTicks = 102;

			}

			return;
		}

		if (this.airborne) {
			g.drawImage(this.hudGreenImage, 0, 0, 20);
			g.drawImage(this.blinkImage, 3, 2, 20);

			FileStore.drawText(" 0.00", 7, 8, 1, g);

			// Both lines are read without a length check, so string 94 must wrap into at least two
			// lines of 7.
			String flightLines[] = FileStore.wrapText(FileStore.getString(94), 7);
			FileStore.drawText(flightLines[0],
					MainCanvas.centerX - FileStore.measureLarge(FileStore.translate(flightLines[0])) / 2,
					MainCanvas.screenHeight / 3 - FileStore.charHeight / 3 + 8, 2, g);
			FileStore.drawText(flightLines[1],
					MainCanvas.centerX - FileStore.measureLarge(FileStore.translate(flightLines[1])) / 2 - 2,
					MainCanvas.screenHeight / 3 - FileStore.charHeight / 3 + 32, 2, g);

			FileStore.drawText(FileStore.getString(60),
					5, MainCanvas.screenHeight - FileStore.charHeight - 6, 1, g);
			flightLines[0] = null;
			flightLines[1] = null;
			return;
		}

		if (this.debugView) {

			this.game.drawBackdrop(g);
			FileStore.drawText(FileStore.getString(99),
					MainCanvas.screenWidth / 3 + 5 - FileStore.measureSmall(FileStore.getString(99)) / 2,
					MainCanvas.centerY, 1, g);

			FileStore.drawText(FileStore.getString(52), 3, 148, 1, g);
			FileStore.drawText(FileStore.getString(53),
					MainCanvas.screenWidth - FileStore.measureSmall(FileStore.getString(53)) - 45, 148,
					1, g);
			return;
		}

		if (this.menuOpen) {

			this.game.drawBackdrop(g);

			FileStore.drawText(FileStore.getString(57),
					MainCanvas.screenWidth / 3 + 5 - FileStore.measureSmall(FileStore.getString(57)) /
							2,
					32, 1, g);
			String mainMenuLines[] = FileStore.wrapText(FileStore.getString(133), 15);
			if (mainMenuLines.length > 1) {

				FileStore.drawText(mainMenuLines[0],
						MainCanvas.screenWidth / 3 -
								FileStore.measureSmall(FileStore.translate(mainMenuLines[0])) / 2 + 5,
						50, 1, g);
				FileStore.drawText(mainMenuLines[1],
						MainCanvas.screenWidth / 3 -
								FileStore.measureSmall(FileStore.translate(mainMenuLines[1])) / 2 + 5,
						65, 1, g);
				mainMenuLines[0] = null;
				mainMenuLines[1] = null;
			} else {
				FileStore.drawText(mainMenuLines[0],
						MainCanvas.screenWidth / 3 -
								FileStore.measureSmall(FileStore.translate(mainMenuLines[0])) / 2 + 5,
						57, 1, g);
				mainMenuLines[0] = null;
			}
			mainMenuLines = FileStore.wrapText(FileStore.getString(58), 15);
			if (mainMenuLines.length > 1) {

				FileStore.drawText(mainMenuLines[0],
						MainCanvas.screenWidth / 3 -
								FileStore.measureSmall(FileStore.translate(mainMenuLines[0])) / 2 + 5,
						85, 1, g);
				FileStore.drawText(mainMenuLines[1],
						MainCanvas.screenWidth / 3 -
								FileStore.measureSmall(FileStore.translate(mainMenuLines[1])) / 2 + 5,
						100, 1, g);
				mainMenuLines[0] = null;
				mainMenuLines[1] = null;
			} else {
				FileStore.drawText(mainMenuLines[0],
						MainCanvas.screenWidth / 3 -
								FileStore.measureSmall(FileStore.translate(mainMenuLines[0])) / 2 + 5,
						92, 1, g);
				mainMenuLines[0] = null;
			}
			// player name entry with blinking cursor under the selected letter
			try {
				// Four letters spaced by the width of "M" plus 2. playerName needs at least four
				// characters; a shorter name stops drawing at the missing letter through the catch
				// below.
				int i = (FileStore.screenWidth - FileStore.measureSmall("MMMM") + 8) / 3;
				i -= 8;
				int k = 120;
				for (int l = 0; l < 4; l++) {
					if (this.game.unusedIndex == l) {

						this.game.menuFrame++;
						if (this.game.menuFrame % 10 == 0) {
							this.game.blinkOn = !this.game.blinkOn;
						}
						if (this.game.blinkOn) {
							// The "}" marker sits 5 px below and 2 px left of the selected letter,
							// toggling every 10 frames on the game's shared blink state.
							FileStore.drawText("}", i + l * (FileStore.measureSmall("M") + 2) - 2, k + 5, 1, g);
						}
						FileStore.drawText("" + this.game.playerName.charAt(l),
								i + l * (FileStore.measureSmall("M") + 2), k, 1, g);
					} else {
						FileStore.drawText("" + this.game.playerName.charAt(l),
								i + l * (FileStore.measureSmall("M") + 2), k, 1, g);
					}
				}

			} catch (Exception e) {
				System.out.println("MMMMMMMM" + e.toString());
			}

			FileStore.drawText(FileStore.getString(60), 3, 148, 1, g);
			return;
		}

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		// scrolling background, drawn twice to wrap around
		if (this.cameraYaw % MainCanvas.screenWidth >= 0) {

			g.drawImage(this.bgImage, this.cameraYaw % MainCanvas.screenWidth, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.bgImage, this.cameraYaw % MainCanvas.screenWidth - this.bgImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(this.bgImage, this.cameraYaw % MainCanvas.screenWidth, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.bgImage, this.cameraYaw % MainCanvas.screenWidth + this.bgImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
		}

		// Degrees stepping 0, 2, … 358; this drives the spinning start tile and target sprites.
		this.spinAngle = (this.spinAngle + 2) % 360;
		this.game.renderer3D.bind(g);
		// Exceptions from the 3D calls are caught inside this block, so the flush and release
		// after it still run and the 2D HUD is drawn. The message is left in game.statusText.
		try {

			if (!this.cameraFollowing) {
				this.game.backdropModels[this.mode].render(this.game.renderer3D, 0, 0, this.game.effect);
			}

			// Levers more than 10000 below minHeight, and switches more than 15000 below it, are
			// hidden by clearing their flags; nothing in this method sets those flags back.
			for (int i = 0; i < this.game.level.leverCount; i++) {
				if (this.game.level.levers[i].body.position.y < this.game.level.minHeight - 10000) {
					this.visibleFlags[i] = false;
					this.activeFlags[this.game.level.leverIndices[i]] = false;

				}
			}

			for (int i = 0; i < this.game.level.switchCount; i++) {
				if (this.game.level.switches[i].body.position.y < this.game.level.minHeight - 15000) {
					this.crateActive[i] = false;
					this.activeFlags[this.game.level.switchIndices[i]] = false;

				}
			}

			for (int i = 0; i < LevelLoader.objectCount; i++) {

				int j;
				for (j = 0; j < this.game.level.zoneCount; j++) {
					if (i == this.game.level.zoneIndices[j] && !this.projectedFlags[j]) {
						this.activeFlags[i] = false;
					}
				}

				for (j = 0; j < this.game.level.doorCount; j++)
				{
					if (i == this.game.level.doorIndices[j] && this.activeFlags[i])
					{
						this.ballShadows[j].updateAnimatedPose(this.affine, 0L, this.levelValid);
						this.cellsG[j].updateAnimatedPose(this.affine, 0L, this.levelValid);

						this.ballShadows[j].render(this.game.renderer3D, 0, 0, this.game.effect);
						this.cellsG[j].render(this.game.renderer3D, 0, 0, this.game.effect);
					}
				}

				for (j = 0; j < this.game.level.checkpointCount; j++) {
					// Entered for a checkpoint that is unpassed or active. A passed, active
					// checkpoint keeps its flag and leaves this loop, so the generic tile draw
					// below renders it. Otherwise the checkpoint or anchor cell model is drawn
					// here, and the flag is cleared so the tile is not drawn as well. With
					// levelValid set, the models are drawn whatever the flag says.
					if (i == this.game.level.checkpointIndices[j] && (!this.barrierPassed[j] || this.activeFlags[i])) {
						if (this.barrierPassed[j] && this.activeFlags[i]) {
							this.activeFlags[i] = true;
							break;
						}
						if (this.stageData.actors[j].switched && this.activeFlags[i] && !this.levelValid) {

							this.anchorCell.updateAnimatedPose(this.affine, 0L, this.levelValid);
							this.anchorCell.render(this.game.renderer3D, 0, 0, this.game.effect);
						} else if (this.stageData.actors[j].switched && this.levelValid) {

							this.anchorCell.updateAnimatedPose(this.affine, 0L, this.levelValid);
							this.anchorCell.render(this.game.renderer3D, 0, 0, this.game.effect);
						}
						if (!this.levelValid && this.activeFlags[i] && !this.stageData.actors[j].switched) {
							this.checkpointModels[j].updateAnimatedPose(this.affine, 0L, this.levelValid);
							this.checkpointModels[j].render(this.game.renderer3D, 0, 0, this.game.effect);
						} else if (this.levelValid && !this.stageData.actors[j].switched) {
							this.checkpointModels[j].updateAnimatedPose(this.affine, 0L, this.levelValid);
							this.checkpointModels[j].render(this.game.renderer3D, 0, 0, this.game.effect);
						}
						this.activeFlags[i] = false;
					}
				}

				if (i == this.game.level.playerStartIndex && !this.paused2 && !this.ended) {
					this.game.tileModels[i].setRotationY(this.spinAngle);
				}
				if (this.activeFlags[i]) {

					// Types 21 and 22 use the rotating pose and 16 and 17 the yaw pose, except
					// under levelValid, where every type uses the animated pose.
					if (LevelLoader.objectTypes[i] == 21 || LevelLoader.objectTypes[i] == 22) {
						if (this.levelValid) {
							this.game.tileModels[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
						} else {
							this.game.tileModels[i].updateRotatingPose(this.affine, 0L);
						}
					} else if (LevelLoader.objectTypes[i] == 16 || LevelLoader.objectTypes[i] == 17) {
						if (this.levelValid) {
							this.game.tileModels[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
						} else {
							this.game.tileModels[i].updateYawPose(this.affine, 0L);
						}
					} else {
						this.game.tileModels[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
					}
					this.game.tileModels[i].render(this.game.renderer3D, 0, 0, this.game.effect);

				}
			}

			if (this.player.moving && this.active) {

				// Each branch sets only one rotation axis, and the other axis keeps its value from
				// an earlier frame. Only the airborne, non-jumping case levels both.
				if (!this.player.isGroundState() && !this.player.jumping) {

					this.cellCursor.setRotationZ(0);
					this.cellCursor.setRotationX(0);
				} else if (this.player.spare != 0) {
					if (this.player.spare > 0)
						this.cellCursor.setRotationZ(30);
					else
						this.cellCursor.setRotationZ(-30);
				} else if (this.player.pending > 0)
					this.cellCursor.setRotationX(30);
				else
					this.cellCursor.setRotationX(-30);
				if (this.cameraLocked || !this.player.grounded) {

					this.cellCursor.updateScaledPose(this.affine, this.levelValid, Math.abs(this.player.frame));
				} else {

					this.cellCursor.updateScaledPose(this.affine, this.levelValid, 0);
				}
				// Lighting is off for the player cursor and the anchor model and back on for the
				// barriers and everything after, so these draws must keep this order.
				this.game.effect.setLight(null);
				if (!this.player.onSlope) {

					this.cellCursor.render(this.game.renderer3D, 0, 0, this.game.effect);
				}
			}

			this.game.effect.setLight(null);

			this.anchorModel.updateAnimatedPose(this.affine, 0L, this.levelValid);
			if (this.activeFlags[this.game.level.playerStartIndex]) {
				this.anchorModel.render(this.game.renderer3D, 0, 0, this.game.effect);
			}

			this.game.effect.setLight(this.game.light);

			for (int i = 0; i < this.stageData.boxCount; i++) {
				if (this.actorFlags[i]) {

					this.barrierFront[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
					this.barrierBack[i].updateAnimatedPose(this.affine, 0L, this.levelValid);

					this.barrierFront[i].render(this.game.renderer3D, 0, 0, this.game.effect);
					this.barrierBack[i].render(this.game.renderer3D, 0, 0, this.game.effect);
				}
			}

			// active lifts alternate between two models each frame
			for (int i = 0; i < this.game.level.liftCount; i++)
			{
				if ((this.game.level.lifts[i].isActive()) && (!this.paused2))
				{
					// fanSpinning flips on every frame, so an active, unpaused lift shows cellsC
					// and ballSprites on alternate frames. A lift with liftVisible false draws
					// nothing.
					if (!this.fanSpinning[i] && this.liftVisible[i])
					{

						this.cellsC[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
						this.cellsC[i].render(this.game.renderer3D, 0, 0, this.game.effect);

						this.fanSpinning[i] = true;

						if ((direction == 0) && (this.bulletSpeed == -1)) {
							this.animators[i].render(0, this.levelValid, this.paused2, this.affine,
									this.game.renderer3D, this.game.effect);
						} else {
							// angle counts 4096 per turn and is shifted a quarter turn before
							// conversion to degrees: 2048 gives 90, and 0 gives -90 because %
							// keeps the sign. Every emitter below uses the same conversion, and
							// gets 0 instead when direction is 0 and bulletSpeed is -1.
							this.animators[i].render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
									this.affine, this.game.renderer3D, this.game.effect);
						}
					}
					else if (this.liftVisible[i]) {
						this.ballSprites[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
						this.ballSprites[i].render(this.game.renderer3D, 0, 0, this.game.effect);

						this.fanSpinning[i] = false;
						if ((direction == 0) && (this.bulletSpeed == -1)) {
							this.animators[i].render(0, this.levelValid, this.paused2, this.affine, this.game.renderer3D,
									this.game.effect);
						} else {
							this.animators[i].render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
									this.affine, this.game.renderer3D, this.game.effect);
						}
					}

				}
				else if (this.liftVisible[i]) {
					// Inactive lifts, and all lifts while paused, show only ballSprites, yet
					// cellsC still gets its pose updated.
					this.ballSprites[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
					this.cellsC[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
					this.ballSprites[i].render(this.game.renderer3D, 0, 0, this.game.effect);
				}

			}

			if (this.offsetY > 0) {
				if ((direction == 0) && (this.bulletSpeed == -1)) {
					this.buttonG.render(0, this.levelValid, this.paused2, this.affine, this.game.renderer3D,
							this.game.effect);
				} else {
					this.buttonG.render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
							this.affine, this.game.renderer3D, this.game.effect);
				}
			}

			for (int i = 0; i < this.stageData.targetCount; i++) {
				if (this.backFlags[i] && this.backDone[i]) {
					this.backSprites[i].setRotationY(this.spinAngle);
					this.backSprites[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
					this.backSprites[i].render(this.game.renderer3D, 0, 0, this.game.effect);
				}
			}

			if ((direction == 0) && (this.bulletSpeed == -1)) {
				this.buttonA.render(0, this.levelValid, this.paused2, this.affine, this.game.renderer3D,
						this.game.effect);
				this.buttonB.render(0, this.levelValid, this.paused2, this.affine, this.game.renderer3D,
						this.game.effect);
				this.animOpen.render(0, this.levelValid, this.paused2, this.affine, this.game.renderer3D,
						this.game.effect);
				this.animClose.render(0, this.levelValid, this.paused2, this.affine, this.game.renderer3D,
						this.game.effect);
				this.animHit.render(0, this.levelValid, this.paused2, this.affine, this.game.renderer3D,
						this.game.effect);
				this.animDone.render(0, this.levelValid, this.paused2, this.affine, this.game.renderer3D,
						this.game.effect);
			} else {
				this.buttonA.render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
						this.affine, this.game.renderer3D, this.game.effect);
				this.buttonB.render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
						this.affine, this.game.renderer3D, this.game.effect);
				this.animOpen.render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
						this.affine, this.game.renderer3D, this.game.effect);
				this.animClose.render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
						this.affine, this.game.renderer3D, this.game.effect);
				this.animHit.render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
						this.affine, this.game.renderer3D, this.game.effect);
				this.animDone.render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
						this.affine, this.game.renderer3D, this.game.effect);
			}
		} catch (Exception e) {
			System.out.println("Exception in Render loop ");
			this.game.statusText = " 15 " + e.toString();
			e.printStackTrace();
		}

		this.game.renderer3D.flush();
		this.game.renderer3D.release(g);

		// finished is recomputed every frame. It is true only while the HUD is hidden and the game
		// is neither paused nor retired.
		if (!this.hudVisible && !this.paused2 && !this.retired) {
			this.finished = true;

			FileStore.drawText(FileStore.getString(22),
					this.cachedSlotCount - FileStore.measureLarge(FileStore.getString(22)),
					MainCanvas.centerY, 2, g);
			g.drawImage(this.hintIcon, this.cachedSlotCount + 3, MainCanvas.centerY + 1, 20);
		} else {
			this.finished = false;
		}
		if (this.airTime > AIR_TIME_HUD_HIDE_THRESHOLD) {
			String seekLines[];
			// Levels 7 and 17 use string 56, level 27 uses string 100, and all other levels use
			// string 54.
			if (this.level != 7 && this.level != 17) {
				if (this.level == 27) {
					seekLines = FileStore.wrapText(FileStore.getString(100), 13);
				} else {
					seekLines = FileStore.wrapText(FileStore.getString(54), 13);
				}
			} else {
				seekLines = FileStore.wrapText(FileStore.getString(56), 13);
			}

			// Each drawRGB call reads the same first screenWidth entries of bgPixels (offset 0,
			// height 1), so every row of the strip repeats one alpha-blended pixel row. bgPixels
			// needs at least screenWidth entries.
			if (!this.hideSummary && this.cursorY >= 2) {
				for (int i = 75; i < MainCanvas.screenHeight - 35; i++) {

					g.drawRGB(this.bgPixels, 0, MainCanvas.screenWidth, 0, i, MainCanvas.screenWidth, 1, true);

				}
			}

			// the result text slides in line by line
			if (!this.hideSummary) {

				// cursorY steps the summary. State 0 slides the first line in at cachedSlotCount,
				// 1 slides the second line in from screenWidth + 30, and 2 and above draw both
				// centred. A one-line text skips state 1 once its line passes centerX.
				if (this.cursorY == 0) {
					FileStore.drawText(seekLines[0],
							this.cachedSlotCount - FileStore.measureLarge(FileStore.translate(seekLines[0])) / 2,
							MainCanvas.screenHeight / 3 - FileStore.charHeight / 3 - 15, 2, g);
					if (this.cachedSlotCount > MainCanvas.centerX) {
						if (seekLines.length == 1) {

							this.cursorY = 2;
						} else {
							this.cursorY = 1;
							this.cachedSlotCount = MainCanvas.screenWidth + 30;
						}
					}
				} else if (this.cursorY == 1) {

					FileStore.drawText(seekLines[0],
							MainCanvas.centerX - FileStore.measureLarge(FileStore.translate(seekLines[0])) / 2,
							MainCanvas.screenHeight / 3 - FileStore.charHeight / 3 - 15, 2, g);

					FileStore.drawText(seekLines[1],
							this.cachedSlotCount - FileStore.measureLarge(FileStore.translate(seekLines[1])) / 2,
							MainCanvas.screenHeight / 3 - FileStore.charHeight / 3 + 5, 2, g);

					if (this.cachedSlotCount < MainCanvas.centerX) {
						this.cursorY = 2;
					}

				} else if (seekLines.length > 1) {

					FileStore.drawText(seekLines[0],
							MainCanvas.centerX - FileStore.measureLarge(FileStore.translate(seekLines[0])) / 2,
							MainCanvas.screenHeight / 3 - FileStore.charHeight / 3 - 18,
							2, g);
					FileStore.drawText(seekLines[1],
							MainCanvas.centerX - FileStore.measureLarge(FileStore.translate(seekLines[1])) / 2,
							MainCanvas.screenHeight / 3 - FileStore.charHeight / 3 + 5, 2, g);
					seekLines[1] = null;
				} else {

					FileStore.drawText(seekLines[0],
							MainCanvas.centerX - FileStore.measureLarge(FileStore.translate(seekLines[0])) / 2,
							MainCanvas.screenHeight / 3 - FileStore.charHeight / 3 + 5, 2, g);
				}

			}

			// The whole part is animFrame, lowered by one while countdown is nonzero, and the
			// hundredths are 100 - countdown. So animFrame 12 reads "11.05" with countdown 95,
			// "11.40" with 60, and "12.0" with 0. This overwrites seekLines[0] after the slide-in
			// text has been drawn.
			if (this.countdown == 0) {
				seekLines[0] = FileStore.getString(92) + " : " + this.animFrame + "." + 0;
			} else if (100 - this.countdown < 10) {
				seekLines[0] = FileStore.getString(92) + " : " + (this.animFrame - 1) + ".0" +
						(100 - this.countdown);
			} else {
				seekLines[0] = FileStore.getString(92) + " : " + (this.animFrame - 1) + "." +
						(100 - this.countdown);
			}
			// animFrame * 100 is integer arithmetic before the float division; goal 40 with
			// animFrame 18 gives 45, which is gold. Up to 50 is gold, up to 65 silver, and above
			// that bronze; a goal of 0 yields infinity and so bronze.
			float ratio = this.animFrame * 100 / this.goal;
			try {
				if (ratio <= 50.0F) {
					this.arrowImage = this.game.goldImage;
				} else if (ratio > 50.0F && ratio <= 65.0F) {
					this.arrowImage = this.game.silverImage;
				} else if (ratio > 65.0F) {
					this.arrowImage = this.game.bronzeImage;
				}
			} catch (Exception e) {
				System.out.println("Check for medal Image" + e.toString());
			}

			if (!this.hideSummary && this.cursorY >= 2) {

				switch (this.cursorY) {

					// For five frames the shown time counts up to just below the final value: with
					// animFrame 40 it shows 34, 35, 36, 37, 38. frameLimit is then reset to 5 for
					// the next use.
					case 2:
						seekLines[0] = FileStore.getString(92) + "  : " +
								(this.animFrame - 1 - this.frameLimit);
						FileStore.drawText(seekLines[0], MainCanvas.centerX - 40, 85, 1, g);
						this.frameLimit--;
						if (this.frameLimit == 0) {

							this.frameLimit = 5;
							this.cursorY = 3;
						}
						break;
					case 3:
						FileStore.drawText(seekLines[0], MainCanvas.centerX - 40, 85, 1, g);
						if (this.arrowImage != null) {
							g.drawImage(this.arrowImage, MainCanvas.centerX - 13, 100, 0);
						}
						this.cursorY = 4;
						break;
					case 4:

						FileStore.drawText(seekLines[0], MainCanvas.centerX - 40, 85, 1, g);

						if (this.arrowImage != null) {
							this.game.menuFrame++;
							if (this.game.menuFrame % 10 == 0) {
								this.game.blinkOn = !this.game.blinkOn;
							}
							if (this.game.blinkOn) {
								g.drawImage(this.overlayImage, MainCanvas.centerX - 10, 96, 0);
							}
							g.drawImage(this.arrowImage, MainCanvas.centerX - 6, 100, 0);
						}
						this.medalShown = true;

						break;

					default:
						break;
				}

			}
			if (!this.hideSummary) {
				FileStore.drawText(FileStore.getString(88), 3, 148, 1, g);
			}
			seekLines[0] = null;
			seekLines = null;
		}

		if (this.levelValid && !this.paused2 && !this.ended && !this.retired)
			FileStore.drawText(FileStore.getString(90), 3, 148, 1, g);
		if (this.levelValid && !this.paused2 && this.ended && !this.retired) {

			for (int i = 0; i < 31; i++) {

				g.drawRGB(this.bgPixels, 0, MainCanvas.screenWidth, 0, i, MainCanvas.screenWidth, 1, true);

			}
			String[] temp = FileStore.wrapText(FileStore.getString(20), 26);

			if (temp.length > 1) {
				FileStore.drawText(temp[0],
						MainCanvas.centerX - FileStore.measureSmall(temp[0]) / 2,
						3, 1, g);
				FileStore.drawText(temp[1],
						MainCanvas.centerX - FileStore.measureSmall(temp[1]) / 2,
						16, 1, g);
				temp[0] = null;
				temp[1] = null;
			} else {
				FileStore.drawText(temp[0],
						MainCanvas.centerX - FileStore.measureSmall(temp[0]) / 2,
						9, 1, g);
				temp[0] = null;
			}
			temp = null;

			String continueText = FileStore.getString(24);
			FileStore.drawText(continueText,
					MainCanvas.screenWidth - FileStore.measureSmall(FileStore.getString(24)) - 1,
					150, 1, g);

		}
		if (this.bonusCount != 0 && !this.paused2 && !this.ended && !this.retired)
			FileStore.drawText(FileStore.getString(90), 3, 148, 1, g);
		if (this.cursorY < 2 && this.hudVisible && !this.levelValid) {
			g.drawImage(this.hudGreenImage, 0, 0, 20);
			if (this.buttonA.active && !this.paused2) {

				if (this.blinkOn) {
					g.drawImage(this.cursorOnImage, 5, 4, 20);
				}
				// blinkOn flips on every second pass. Both blocks share blinkOn and blinkCount, so
				// when both run in one frame their toggles interact.
				if (this.blinkCount % 2 == 0) {
					this.blinkOn = !this.blinkOn;

				}
				this.blinkCount++;
			}
			if (this.minutes < 10 && !this.paused2) {

				if (this.blinkOn) {

					g.drawImage(this.blinkImage, 5, 4, 20);
				}
				if (this.blinkCount % 2 == 0) {
					this.blinkOn = !this.blinkOn;

				}
				this.blinkCount++;
			}
			if (!this.idleCounted) {

				FileStore.drawText(" " + this.minutes + ".00", 3, 8, 1, g);
			} else {
				// Hundredths are zero-padded to two digits. Two-digit minutes start at x 3 and
				// one-digit minutes at x 7.
				if (this.countdown < 10) {
					this.statusText = "0" + this.countdown;
				} else {
					this.statusText = "" + this.countdown;
				}
				if (this.minutes >= 10) {
					FileStore.drawText(" " + this.minutes + "." + this.statusText, 3, 8, 1, g);
				} else {
					FileStore.drawText(" " + this.minutes + "." + this.statusText, 7, 8, 1, g);
				}
			}

		}

		// Runs once. The first 3D frame after loading moves playTicks from 102 to 103, so music
		// starts only then, and only when easyMode is set and mediumMode is not.
		if (MainCanvas.playTicks == 102) {

			MainCanvas.playTicks = 103;

			if (this.game.easyMode && !this.game.mediumMode) {
				this.hintBox = new MidiPlayer(this.game.musicData);

				this.hintBox.setLoopCount(-1);
				this.hintBox.setPlaying(true);
				this.hintBox.play();
			}

		}
		// The icon moves 10 px left and 8 px up per frame, starting from centerY, and the bonus is
		// granted only on the frame flashX lands exactly on 20. So centerY - 20 must be a multiple
		// of 10: a start of 80 passes 70, 60 … 20, but 85 steps from 25 to 15 and never grants it.
		// Once flashX is below 20, or flashing is false, the else branch puts the icon back at its
		// start and clears flashing.
		if (this.flashX >= 20 && this.flashing) {
			this.flashX -= 10;
			this.pageIndex -= 8;

			if (!this.airborne) {
				g.drawImage(this.buttonImage, this.flashX, this.pageIndex, 20);
			}
			// bonus time is added once the icon reaches its target
			if (this.flashX == 20) {

				// The bonus of 20 is capped one below goal: with goal 60 and minutes 45 the result
				// is 59, not 65.
				if (this.minutes + 20 > this.goal)
					this.minutes = (int) (this.goal - 1.0F);
				else
					this.minutes += 20;
			}
		} else {

			this.flashX = MainCanvas.centerY;
			this.pageIndex = MainCanvas.centerX - 20;
			this.flashing = false;

		}

		// The panel shows while paused with the camera no more than 13000 below minHeight, or
		// after retiring. Retiring shows the game's text selector instead of the hud list.
		if ((this.paused2 && this.cameraPos.y >= this.game.level.minHeight - 13000) || this.retired) {

			g.setClip(2, 21, 124, 139);

			for (int i = 21; i < 139; i++) {
				g.drawRGB(this.bgPixels, 0, MainCanvas.screenWidth, 0, i, MainCanvas.screenWidth, 1, true);

			}

			g.setColor(0, 0, 0);

			g.drawLine(MainCanvas.centerX - FileStore.measureSmall("Level " + this.levelNo) / 2 - 17, 25,
					MainCanvas.centerX + FileStore.measureSmall("Level " + this.levelNo) / 2 + 15, 25);
			g.drawLine(MainCanvas.centerX - FileStore.measureSmall("Level " + this.levelNo) / 2 - 17, 38,
					MainCanvas.centerX + FileStore.measureSmall("Level " + this.levelNo) / 2 + 15, 38);

			g.drawLine(MainCanvas.centerX - FileStore.measureSmall("Level " + this.levelNo) / 2 - 17, 25,
					MainCanvas.centerX - FileStore.measureSmall("Level " + this.levelNo) / 2 - 17, 38);
			g.drawLine(MainCanvas.centerX +
					FileStore.measureSmall("Level " + this.levelNo) / 2 + 15, 25,
					MainCanvas.centerX + FileStore.measureSmall("Level " + this.levelNo) / 2 + 15, 38);

			g.drawLine(2, 22, 125, 22);

			g.drawLine(2, 32 + (MainCanvas.centerY + 25), 125, 32 + (MainCanvas.centerY + 25));

			g.drawLine(2, 22, 2, 32 + (MainCanvas.centerY + 25));

			g.drawLine(125, 22, 125, 32 + (MainCanvas.centerY + 25));

			FileStore.drawText(FileStore.getString(55) + " " + this.levelNo,
					MainCanvas.centerX - 15, 27, 1, g);

			if (!this.retired) {
				this.hud.paintList(g);
			} else {
				this.game.drawTextSelector(g);
			}

		}

		else if (this.gridVisible && !this.levelValid && this.game.soundOn) {
			for (int k = MainCanvas.centerY; k < MainCanvas.screenHeight; k++) {

				g.drawRGB(this.bgPixels, 0, MainCanvas.screenWidth, 0, k, MainCanvas.screenWidth, 1, true);

			}

			// Grid sections exist only for levels 1 to 7; other levels get the shaded panel
			// without a grid.
			switch (this.level) {
				case 1:
					this.game.slotGrid.paintSection(0, this.lastKey, 20, MainCanvas.centerY - 5, 10, 7, 0, g);
					break;
				case 2:
					this.game.slotGrid.paintSection(1, this.lastKey, 25, MainCanvas.centerY - 5, 10, 7, 0, g);
					break;
				case 3:
					this.game.slotGrid.paintSection(2, this.lastKey, 20, MainCanvas.centerY - 5, 10, 7, 0, g);
					break;
				case 4:
					this.game.slotGrid.paintSection(3, this.lastKey, 20, MainCanvas.centerY - 5, 10, 7, 0, g);
					break;
				case 5:
					this.game.slotGrid.paintSection(4, this.lastKey, 20, MainCanvas.centerY - 5, 10, 7, 0, g);
					break;
				case 6:
					this.game.slotGrid.paintSection(5, this.lastKey, 25, MainCanvas.centerY - 5, 10, 7, 0, g);
					break;
				case 7:
					this.game.slotGrid.paintSection(6, this.lastKey, 25, MainCanvas.centerY - 5, 10, 7, 0, g);
					break;
			}

			return;
		}

	}

}
