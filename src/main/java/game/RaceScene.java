/*
 * Runs one race on a track as a state machine driven by render. init builds the track, the
 * player's car, the opponents and two cameras for the chosen game mode. After that, each frame
 * render draws the background, steps the current state, refreshes the HUD widgets and draws the
 * timer, the minimap and the ranking. States 0–6 are intro and countdown sequences that differ per
 * mode, 7 is the race itself, 8 and 9 show the result and the ranking, and 10–13 are the pause,
 * settings, purchase and help overlays. Transitions made inside this class go through exitState,
 * which undoes the widgets of the current state, and then enterState, which prepares the next
 * state and stores the new value only at its end. sortRanking fills rankings and the player's
 * rank, which the HUD, the mode rules and the ranking screen all read.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ResourceCache;
import unnamed.Gauge;
import unnamed.ModelNode;
import unnamed.ScriptLoader;
import unnamed.Style;
import unnamed.Util;
import unnamed.Vector3;
import unnamed.VectorMath;
import unnamed.Widget;

public final class RaceScene extends BaseScreen {
   /**
    * Chase camera that follows playerCar. Several intro states copy its eye and lookAt into
    * viewCamera, and enterState(7) makes it the active camera for the race.
    */
   private CarCamera camera;
   /**
    * Free camera for the intro states 1 to 6, whose eye and lookAt are set by hand and applied
    * each frame. Mode 0 and mode 2 start with it active, and enterState(4) makes it active in mode
    * 1.
    */
   private Scene3D viewCamera;
   public VehicleView playerCar;
   /**
    * Holds five bodies in mode 0 and one in modes 1 and 2. Its length is also the id that rankings
    * uses for the player's row, so it must not change after init.
    */
   public PhysicsBody[] opponents;
   private Track course;
   /**
    * startSprite is the one model added as a layer. midSprite is rendered in every driving state,
    * and endSprite only from state 7 on. Each comes from GameState.models at config[0], +4 and +8.
    */
   private ModelNode startSprite;
   private ModelNode midSprite;
   private ModelNode endSprite;
   private Image trackImage;
   private Image digitImage;
   private Image labelImage;
   private Image rankImage;
   private Image miniMap;
   /**
    * Pixel position of the player's dot inside the 55px minimap window. It is recomputed from the
    * car's world position on every frame from state 7 on while the HUD is drawn.
    */
   private short markerX;
   private short markerY;
   /**
    * Race clock in milliseconds. Mode 0 counts it up, and its value becomes the player's finish
    * time. Modes 1 and 2 start it from a per-track limit and count it down to 0.
    */
   private int timer;
   /**
    * stageCount is read from config[7]. stageIndex is distance divided by course.segmentLength(),
    * and the mode 0 race ends when the two are equal.
    */
   private byte stageCount;
   private byte stageIndex;
   /**
    * One [id, distance] pair per racer, kept in descending order by sortRanking.
    */
   private short[][] rankings;
   private Vector3 offsetVector;
   /**
    * Horizontal offset of the movie widgets st0 and st1 while state is below 7. It starts at 50
    * and loses 5 per frame near the end of each intro, never going below 5.
    */
   private int paceDelay;
   /**
    * One row per trackIndex listing the endSprite flags switched off during setup. With 12 rows, a
    * trackIndex of 12 or more would fail here.
    */
   private int[][] lightSlots = new int[][]{{1, 2}, {0, 1}, {0, 1}, {0, 2}, {0, 2}, {1, 2}, {0, 2}, {1, 2}, {0, 1}, {2, 3}, {1, 2}, {0, 1}};
   /**
    * In both tables row 0 holds glyph widths and row 1 holds each glyph's source x in the font
    * image, which is how drawTime and drawText read them.
    */
   private short[][] charWidths;
   private short[][] numWidths;
   /**
    * Frame counter for the blinking st21 widget while the boost gauge is full.
    */
   private int blinkCount = 0;
   /**
    * Only loaded when symbian3 is set. In that case render draws backgrounds[0] as a scrolling
    * 640px panorama instead of a solid fill.
    */
   private Image[] backgrounds;
   /**
    * Set false before the scene hands control to GameState.setState, which stops the HUD updates,
    * the minimap and the ranking rows in render. init sets it back to true.
    */
   private static boolean renderHud = true;
   /**
    * Written false when any of the overlay states 10 to 13 opens, and true when the pause menu
    * resumes the race or when init runs.
    */
   public static boolean menuOpen = true;
   /**
    * Records which overlay returned to the pause menu (11 settings, 13 help, 0 from the race), so
    * that enterState(10) can put the cursor back on the matching row.
    */
   private byte returnState;
   /**
    * Delta of the last frame that state 0 rejected as unsteady.
    */
   private int lastDelta;
   /**
    * 0 when the pending confirmation leads back to the map, 1 when it leads to the main menu.
    * Confirming with 0 also records the race as lost (result 2).
    */
   public static byte confirmChoice;
   /**
    * Selected row shared by the pause menu (0–5), the settings screen (0–1) and the help pages
    * (0–2). Each entry state resets it.
    */
   private byte cursor;

   /**
    * Removes the three layers that init added before dropping the references, then sets
    * needsReload on GameState before the base class releases its own resources.
    */
   public final void release() {
      this.removeLayer(this.camera);
      this.removeLayer(this.viewCamera);
      this.removeLayer(this.startSprite);
      this.camera = null;
      this.viewCamera = null;
      this.playerCar.release();
      this.playerCar = null;
      this.course = null;
      this.startSprite = null;
      this.trackImage = null;
      this.miniMap = null;
      if (this.backgrounds != null) {
         for (int index = 0; index < this.backgrounds.length; index++) {
            this.backgrounds[index] = null;
         }

         this.backgrounds = null;
      }

      GameState.getInstance().needsReload = true;
      super.release();
   }

   /**
    * data[0] is kind, data[1] is the game mode and data[2] is the track index, so at least three
    * bytes are needed. An unknown mode returns false before the fonts, rankings and widgets are
    * set up.
    */
   public final boolean init(byte[] data) {
      this.clearLayers();
      this.kind = data[0];
      this.gameMode = data[1];
      this.trackIndex = data[2];
      this.getWidget("g0").child("st2").setVisible(false);
      this.getWidget("g0").child("st3").setVisible(false);
      switch (this.gameMode) {
         case 0: {
            // Columns of this track row used by the scene: 0 the model base, 2 and 3 the track
            // setup, 4+mode the opponents' value, 7 the stage count, 8 and 9 the timers, and
            // 10+mode the prize.
            short[] config = GameState.getInstance().trackData[this.trackIndex];
            this.course = new Track();
            this.course.setup(this.trackIndex, config[2], config[3], (byte)0);
            this.playerCar = new VehicleView();
            this.playerCar.setModel(getPlayer().currentCar);
            this.playerCar.setTrack(this.course);
            this.course.attachVehicle(this.playerCar);
            // All three setups use the same order: phase 0, speed level 1, phase 1, reset. The car
            // therefore waits in phase 1 through the intro, and enterState(7) returns it to phase
            // 0 when racing begins.
            this.playerCar.setPhase((byte)0);
            this.playerCar.setSpeedLevel((byte)1);
            this.playerCar.setPhase((byte)1);
            this.playerCar.reset();
            this.opponents = new PhysicsBody[5];
            TrackPiece segment = this.course.startPiece;

            // Opponents go in pairs on successive pieces after the start. Index 0 takes lane 0 and
            // index 1 lane 1 of piece 1, indexes 2 and 3 take piece 2, and index 4 takes lane 0 of
            // piece 3.
            for (int index = 0; index < 5; index++) {
               this.opponents[index] = new PhysicsBody();
               // The second argument is config[4+gameMode] shifted by -10 plus Util.random(20), so
               // opponents differ slightly around the track value.
               this.opponents[index].place(Util.random(26), config[4 + this.gameMode] + (-10 + Util.random(20)));
               this.opponents[index].setTrack(this.course);
               this.opponents[index].attachTo(segment.next, index % 2);
               if (index % 2 == 1) {
                  segment = segment.next;
               }
            }

            this.stageCount = (byte)config[7];
            this.stageIndex = 0;
            this.startSprite = GameState.getInstance().models[config[0]];
            this.startSprite.reset();
            this.midSprite = GameState.getInstance().models[config[0] + 4];
            this.midSprite.reset();
            this.endSprite = GameState.getInstance().models[config[0] + 8];
            this.endSprite.reset();

            // Switches off every endSprite flag listed for this track. Modes 1 and 2 repeat the
            // same loop.
            for (int index = 0; index < this.lightSlots[this.trackIndex].length; index++) {
               this.endSprite.setFlag(this.lightSlots[this.trackIndex][index], false);
            }

            this.camera = new CarCamera(this.playerCar);
            // Both cameras share a 90° field of view with the screen's aspect, for example 640/360
            // ≈ 1.78.
            this.camera.setPerspective(90.0F, (float)Util.screenWidth / Util.screenHeight, 1.0F, 1000.0F);
            this.viewCamera = new Scene3D((byte)0);
            this.viewCamera.setPerspective(90.0F, (float)Util.screenWidth / Util.screenHeight, 1.0F, 1000.0F);
            // The eye is placed 8 units ahead of the car. target becomes 8×forward normalized,
            // that is the car's heading, and it is computed before eye.y is raised so the raise
            // does not tilt it.
            Vector3 eye = VectorMath.add(this.playerCar.position, VectorMath.scale(this.playerCar.getForward(), 8.0F));
            Vector3 target = VectorMath.subtract(eye, this.playerCar.position);
            target.normalize();
            this.viewCamera.lookAt = target;
            eye.y += 4.5F;
            this.viewCamera.eye = eye;
            this.viewCamera.apply();
            this.trackImage = Util.loadImage("/data/gfx/", "t" + this.trackIndex);
            this.miniMap = ResourceCache.getInstance().image(111);
            this.digitImage = ResourceCache.getInstance().image(58);
            this.labelImage = ResourceCache.getInstance().image(57);
            this.rankImage = ResourceCache.getInstance().image(56);
            this.addLayer(this.camera);
            this.addLayer(this.viewCamera);
            this.addLayer(this.startSprite);
            // Mode 0 starts on viewCamera for the orbiting intro of state 1.
            this.setCamera(this.viewCamera);
            break;
         }
         case 1:
            this.setupSoloRace();
            break;
         case 2:
            this.setupChaseRace();
            break;
         default:
            return false;
      }

      // Each table is replaced only if its script file opens, so a failed open keeps whatever
      // table the field already held.
      ScriptLoader loader = ScriptLoader.getInstance();
      if (loader.open("/data/script/charWidth", "2d")) {
         this.charWidths = loader.readShortTable();
         loader.close();
      }

      if (loader.open("/data/script/numWidth", "2d")) {
         this.numWidths = loader.readShortTable();
         loader.close();
      }

      // Four background sets are shared by the tracks, chosen by trackIndex % 4, the same grouping
      // used for the sky colours in render and for the music.
      if (symbian3) {
         this.backgrounds = Util.loadImages("/data/gfx/", "bg" + this.trackIndex % 4, 1);
      }

      // One row per opponent plus one for the player's car; sortRanking depends on this size.
      this.rankings = new short[this.opponents.length + 1][2];
      this.sortRanking();
      // Resets the intro values, since an earlier race on this scene may have left them changed.
      this.paceDelay = 50;
      this.frameCount = 0;
      this.tickCount = 0;
      this.screenWidth = (short)Util.screenWidth;
      this.screenHeight = (short)Util.screenHeight;
      // Both static flags may still be false from the previous race, which cleared them when
      // leaving.
      menuOpen = true;
      renderHud = true;
      this.updateMenus(true);
      this.showScreen("movie", true);
      GameState.getInstance().playMusic(String.valueOf(this.trackIndex % 4));
      // state is static and may still hold a value from an earlier race, so exitState first runs
      // that state's widget cleanup and then enterState(0) resets elapsed.
      this.exitState((byte)0);
      this.layout();
      return true;
   }

   // Picks a random racer index whose kind (column 13) matches.
   private static int randomRacer(int racerKind) {
      int index;
      for (index = Util.random(26); GameState.getInstance().carData[index][13] != racerKind; index = Util.random(26)) {
      }

      return index;
   }

   /**
    * Solo mode: one opponent starts on the piece before the start with distance -1, behind the
    * player. viewCamera faces back from the chase camera, and the timer counts down from config[8]
    * seconds.
    */
   private void setupSoloRace() {
      short[] config = GameState.getInstance().trackData[this.trackIndex];
      this.course = new Track();
      this.course.setup(this.trackIndex, config[2], config[3], (byte)0);
      this.playerCar = new VehicleView();
      this.playerCar.setModel(getPlayer().currentCar);
      this.playerCar.setTrack(this.course);
      this.course.attachVehicle(this.playerCar);
      this.playerCar.setPhase((byte)0);
      this.playerCar.setSpeedLevel((byte)1);
      this.playerCar.setPhase((byte)1);
      this.playerCar.reset();
      this.opponents = new PhysicsBody[1];
      TrackPiece segment = this.course.startPiece;
      this.opponents[0] = new PhysicsBody();
      int racer = randomRacer(0);
      this.opponents[0].place(racer, config[4 + this.gameMode] + (-10 + Util.random(20)));
      this.opponents[0].setTrack(this.course);
      // Attaching to startPiece.previous and forcing distance to -1 puts the opponent one step
      // behind in the ranking, which state 4 waits to see reversed.
      this.opponents[0].attachTo(segment.previous, 0);
      this.opponents[0].distance = -1;
      this.startSprite = GameState.getInstance().models[config[0]];
      this.startSprite.reset();
      this.midSprite = GameState.getInstance().models[config[0] + 4];
      this.midSprite.reset();
      this.endSprite = GameState.getInstance().models[config[0] + 8];
      this.endSprite.reset();

      for (int index = 0; index < this.lightSlots[this.trackIndex].length; index++) {
         this.endSprite.setFlag(this.lightSlots[this.trackIndex][index], false);
      }

      this.camera = new CarCamera(this.playerCar);
      this.camera.setPerspective(90.0F, (float)Util.screenWidth / Util.screenHeight, 1.0F, 1000.0F);
      this.viewCamera = new Scene3D((byte)0);
      this.viewCamera.setPerspective(90.0F, (float)Util.screenWidth / Util.screenHeight, 1.0F, 1000.0F);
      // Negating lookAt turns the view round to face behind the player's car, toward the opponent.
      // State 3 keeps this reversed view every frame.
      this.viewCamera.eye = this.camera.eye.copy();
      this.viewCamera.lookAt = VectorMath.scale(this.camera.lookAt, -1.0F);
      this.viewCamera.apply();
      // Converts seconds to milliseconds; for example config[8] = 90 gives 90000.
      this.timer = config[8] * 1000;
      this.trackImage = Util.loadImage("/data/gfx/", "t" + this.trackIndex);
      this.miniMap = ResourceCache.getInstance().image(111);
      this.digitImage = ResourceCache.getInstance().image(58);
      this.labelImage = ResourceCache.getInstance().image(57);
      this.rankImage = ResourceCache.getInstance().image(56);
      this.addLayer(this.camera);
      this.addLayer(this.viewCamera);
      this.addLayer(this.startSprite);
      this.setCamera(this.camera);
   }

   /**
    * Chase mode: one opponent of kind 1 waits two pieces past the start. The timer counts down
    * from config[9] seconds, and the player starts with a boost gauge of 60000.
    */
   private void setupChaseRace() {
      short[] config = GameState.getInstance().trackData[this.trackIndex];
      this.course = new Track();
      this.course.setup(this.trackIndex, config[2], config[3], (byte)0);
      this.playerCar = new VehicleView();
      this.playerCar.setModel(getPlayer().currentCar);
      this.playerCar.setTrack(this.course);
      this.course.attachVehicle(this.playerCar);
      this.playerCar.setPhase((byte)0);
      this.playerCar.setSpeedLevel((byte)1);
      this.playerCar.setPhase((byte)1);
      this.playerCar.reset();
      this.opponents = new PhysicsBody[1];
      TrackPiece segment = this.course.startPiece.next;
      this.opponents[0] = new PhysicsBody();
      int racer = randomRacer(1);
      this.opponents[0].place(racer, config[4 + this.gameMode] + (-10 + Util.random(20)));
      this.opponents[0].setTrack(this.course);
      this.opponents[0].attachTo(segment.next, 0);
      // side is the cross product of the piece direction and world up, a horizontal vector across
      // the track. The opponent sits 20 units along it, and its up vector points back toward the
      // centre.
      Vector3 side = VectorMath.cross(segment.next.getDirection(), Vector3.UP);
      this.opponents[0].position = VectorMath.add(segment.next.getCenter(), VectorMath.scale(side, 20.0F));
      this.opponents[0].up = VectorMath.scale(side, -1.0F);
      this.startSprite = GameState.getInstance().models[config[0]];
      this.startSprite.reset();
      this.midSprite = GameState.getInstance().models[config[0] + 4];
      this.midSprite.reset();
      this.endSprite = GameState.getInstance().models[config[0] + 8];
      this.endSprite.reset();

      for (int index = 0; index < this.lightSlots[this.trackIndex].length; index++) {
         this.endSprite.setFlag(this.lightSlots[this.trackIndex][index], false);
      }

      this.camera = new CarCamera(this.playerCar);
      this.camera.setPerspective(90.0F, (float)Util.screenWidth / Util.screenHeight, 1.0F, 1000.0F);
      this.viewCamera = new Scene3D((byte)0);
      this.viewCamera.setPerspective(90.0F, (float)Util.screenWidth / Util.screenHeight, 1.0F, 1000.0F);
      this.viewCamera.eye = this.camera.eye.copy();
      this.viewCamera.lookAt = this.camera.lookAt.copy();
      this.viewCamera.apply();
      this.timer = config[9] * 1000;
      this.trackImage = Util.loadImage("/data/gfx/", "t" + this.trackIndex);
      this.miniMap = ResourceCache.getInstance().image(111);
      this.digitImage = ResourceCache.getInstance().image(58);
      this.labelImage = ResourceCache.getInstance().image(57);
      this.rankImage = ResourceCache.getInstance().image(56);
      // The chase mode starts the player's boost gauge at 60000.
      this.playerCar.boostGauge = 60000;
      this.addLayer(this.camera);
      this.addLayer(this.viewCamera);
      this.addLayer(this.startSprite);
      this.setCamera(this.viewCamera);
   }

   /**
    * With init true it first does the one-time widget setup. Every call then either slides the
    * movie widgets (state below 7) or pushes the player's boost, rank and speed into the match
    * HUD.
    */
   private void updateMenus(boolean init) {
      if (init) {
         Widget movie = this.getWidget("movie");
         // Mode 0 keeps the countdown digit st2 hidden until enterState(2). Modes 1 and 2 show st3
         // with sequence 102 or 103 instead.
         if (this.gameMode == 0) {
            movie.child("st3").setVisible(false);
            movie.child("st2").setVisible(false);
            movie.child("st2").setSequence(0, 55);
            movie.child("st2").setSequence(0, 83);
            movie.child("st2").setOffset(58, 0);
         } else {
            movie.child("st3").setVisible(true);
            movie.child("st3").setSequence(0, 101 + this.gameMode);
            movie.child("st2").setVisible(false);
         }

         // gu0, gu1 and gu2 each cover 60000 and together span the 180000 boost gauge. gu3 is
         // scaled to the car's top display speed, and gu4 (mode 2) to the full 180000.
         Widget match = this.getWidget("match");
         ((Gauge)match.child("gu0")).setMode((byte)0);
         ((Gauge)match.child("gu0")).setTotal(60000);
         ((Gauge)match.child("gu1")).setMode((byte)0);
         ((Gauge)match.child("gu1")).setTotal(60000);
         ((Gauge)match.child("gu2")).setMode((byte)0);
         ((Gauge)match.child("gu2")).setTotal(60000);
         ((Gauge)match.child("gu3")).setMode((byte)0);
         ((Gauge)match.child("gu3")).setTotal(this.playerCar.topDisplaySpeed());
         ((Gauge)match.child("gu4")).setMode((byte)2);
         ((Gauge)match.child("gu4")).setTotal(180000);
         // Only mode 0 has several opponents, so only there are the rank widgets st0 and st1
         // shown.
         if (this.gameMode == 0) {
            match.child("st0").setVisible(true);
            match.child("st1").setVisible(true);
         } else {
            match.child("st0").setVisible(false);
            match.child("st1").setVisible(false);
         }

         match.child("st9").setVisible(false);
         match.child("st10").setVisible(false);
         match.child("st12").setVisible(false);
         match.child("st12").setSequence(0, 100);
         match.child("st12").setSequence(0, 99);
         match.child("st12").setSequence(0, 98);
         match.child("st14").setVisible(false);
         match.child("st14").setColor(0xffffff);
         match.child("st15").setVisible(false);
         match.child("st15").setColor(0xffd700);
         match.child("st21").setVisible(false);
      }

      // Before the race only the movie widgets move, following paceDelay, and the function returns
      // before touching the match HUD.
      if (state < 7) {
         Widget movie = this.getWidget("movie");
         movie.child("st0").setOffsetX(this.paceDelay);
         movie.child("st1").setOffsetX(this.paceDelay);
         return;
      }

      // The three chained gauges receive the same value shifted by 0, 60000 and 120000. For
      // example a gauge of 130000 gives 130000, 70000 and 10000.
      Widget match = this.getWidget("match");
      ((Gauge)match.child("gu0")).setValue(this.playerCar.boostGauge);
      ((Gauge)match.child("gu1")).setValue(this.playerCar.boostGauge - 60000);
      ((Gauge)match.child("gu2")).setValue(this.playerCar.boostGauge - 120000);
      ((Gauge)match.child("gu4")).setValue(this.playerCar.boostGauge);
      // Moves the rank strip in 29px steps; rank 2, for example, gives offset 58.
      match.child("st1").setOffset(29 * this.playerCar.rank, 0);
      match.child("st8").setText(78, "" + this.playerCar.displaySpeed(), 18, 20);
      ((Gauge)match.child("gu3")).setValue(this.playerCar.displaySpeed());
      // With a full gauge during the race gu4 hides and st21 blinks over a three-frame cycle:
      // shown when blinkCount % 3 is 0, hidden at 2, and unchanged at 1.
      if (state == 7 && this.playerCar.boostGauge >= 180000) {
         match.child("gu4").setVisible(false);
         if (this.blinkCount % 3 == 0) {
            match.child("st21").setVisible(true);
         } else if (this.blinkCount % 3 == 2) {
            match.child("st21").setVisible(false);
         }

         this.blinkCount++;
      } else {
         match.child("gu4").setVisible(true);
         match.child("st21").setVisible(false);
      }

      // In modes 1 and 2, elapsed counts the current lead (mode 1) or deficit (mode 2) toward the
      // 10000ms limit, and st9 shows the seconds left.
      if (this.gameMode != 0 && state == 7) {
         if (this.elapsed == 0) {
            match.child("st9").setVisible(false);
            return;
         }

         match.child("st9").setVisible(true);
         // The offset steps 40px per remaining second; for example elapsed 3500 gives (6500 /
         // 1000) × 40 = 240.
         int offset = (10000 - this.elapsed) / 1000 * 40;
         match.child("st9").setOffset(offset, 0);
      }
   }

   /**
    * Formats millis as minutes, then ' with two-digit seconds, then " with three-digit
    * milliseconds, and blits each glyph from digitImage left to right starting at x. For example
    * 83456 becomes 1'23"456.
    */
   private void drawTime(Graphics g, int millis, int x, int y) {
      String minutesText = "0";
      String secondsText = "00";
      String fractionText = "000";
      // A negative time skips the formatting and draws "0", "00" and "000" joined without
      // separators.
      if (millis >= 0) {
         int fraction = millis % 1000;
         int totalSeconds = millis / 1000;
         int seconds = totalSeconds % 60;
         int minutes = totalSeconds / 60;
         if (fraction < 10) {
            fractionText = "\"00" + fraction;
         } else if (fraction < 100) {
            fractionText = "\"0" + fraction;
         } else {
            fractionText = "\"" + fraction;
         }

         if (seconds < 10) {
            secondsText = "'0" + seconds;
         } else {
            secondsText = "'" + seconds;
         }

         minutesText = "" + minutes;
      }

      String text = minutesText + secondsText + fractionText;

      // Digit glyph tables start at '"' (34).
      for (int index = 0; index < text.length(); index++) {
         // Glyph index is the character minus 34, so '"' is 0, '\'' is 5 and '0' is 14. Each glyph
         // is cut from the font strip at numWidths[1][glyph] with width numWidths[0][glyph].
         int glyph = text.charAt(index) - 34;
         short offset = this.numWidths[1][glyph];
         short width = this.numWidths[0][glyph];
         Util.drawImage(g, this.digitImage, offset, 0, width, this.digitImage.getHeight(), 0, x, y);
         x += width;
      }
   }

   /**
    * Draws upper-cased text from a font strip in the same way as drawTime, with the pen advancing
    * by each glyph's width.
    */
   private void drawText(Graphics g, String text, int x, int y, Image font) {
      String upper = text.toUpperCase();

      // Letter glyph tables start at '-' (45); a space only advances the pen.
      for (int index = 0; index < upper.length(); index++) {
         int glyph = upper.charAt(index) - 45;
         // A space (32 − 45 = −13) has no glyph and only moves the pen 2px.
         if (glyph == -13) {
            x += 2;
         } else {
            short offset = this.charWidths[1][glyph];
            short width = this.charWidths[0][glyph];
            Util.drawImage(g, font, offset, 0, width, font.getHeight(), 0, x, y);
            x += width;
         }
      }
   }

   /**
    * Draws the background, then the layers, then runs one step of the current state, which updates
    * and renders the 3D scene. It ends the frame and draws the 2D HUD, timer, minimap, overlay and
    * ranking on top.
    */
   public final void render(int delta, Graphics g) {
      this.pollInput();
      if (symbian3) {
         // Scroll the 640px panorama by the view heading, using a fast atan approximation.
         float cosine = Vector3.Z.dot(currentCamera.lookAt);
         // cos is the cosine between world Z and the current camera's view target. tan is derived
         // from it as sqrt(1-cos²)/cos, which is always ≥ 0 unless cos is negative.
         double cos = cosine;
         double tangent = Math.sqrt(1.0 - cos * cos) / cos;
         double angle;
         // Uses atan(t) ≈ t / (1 + 0.28t²) for |t| ≤ 1, and otherwise ±π/2 − t / (t² + 0.28). For
         // cos 0.5, t ≈ 1.732 gives −0.528 + π/2 ≈ 1.043, close to the true 1.047.
         if (Math.abs(tangent) <= 1.0) {
            angle = tangent / (1.0 + 0.28 * (tangent * tangent));
         } else {
            double approx = -tangent / (tangent * tangent + 0.28);
            if (tangent < -1.0) {
               angle = approx - Math.PI / 2;
            } else {
               angle = approx + Math.PI / 2;
            }
         }

         // Halving and shifting negative values by π/2 maps the angle into a positive range, and
         // scroll scales it by 1280/π. Continuing the example, 1.043 / 2 ≈ 0.52 gives scroll ≈
         // 212.
         double halfAngle = angle / 2.0;
         double shifted = halfAngle;
         if (halfAngle < 0.0) {
            shifted += Math.PI / 2;
         }

         int scroll = (int)(shifted * 640.0 * 2.0 / Math.PI);
         int split;
         int rest;
         // The signs of the view's X and Z components pick one of four quadrants. Each case splits
         // the 640px panorama at a wrapped start column and draws the two parts side by side, so
         // the image repeats seamlessly.
         if (currentCamera.lookAt.dot(Vector3.X) > 0.0F) {
            if (!(cosine > 0.0F)) {
               int start = 640 - scroll + 320;
               if (start > 640) {
                  start -= 640;
               }

               int width = 640 - start;
               Util.drawImage(g, this.backgrounds[0], start, 0, width, this.backgrounds[0].getHeight(), 0, 0, 0);
               Util.drawImage(g, this.backgrounds[0], 0, 0, start, this.backgrounds[0].getHeight(), 0, width, 0);
            } else {
               split = scroll + 320;
               rest = 640 - split;
               Util.drawImage(g, this.backgrounds[0], rest, 0, split, this.backgrounds[0].getHeight(), 0, 0, 0);
               Util.drawImage(g, this.backgrounds[0], 0, 0, rest, this.backgrounds[0].getHeight(), 0, split, 0);
            }
         } else if (cosine > 0.0F) {
            int start = scroll + 320;
            int width = 640 - start;
            Util.drawImage(g, this.backgrounds[0], start, 0, width, this.backgrounds[0].getHeight(), 0, 0, 0);
            Util.drawImage(g, this.backgrounds[0], 0, 0, start, this.backgrounds[0].getHeight(), 0, width, 0);
         } else {
            split = 640 - scroll + 320;
            if (split > 640) {
               split -= 640;
            }

            rest = 640 - split;
            Util.drawImage(g, this.backgrounds[0], rest, 0, split, this.backgrounds[0].getHeight(), 0, 0, 0);
            Util.drawImage(g, this.backgrounds[0], 0, 0, rest, this.backgrounds[0].getHeight(), 0, split, 0);
         }
      } else if (this.trackIndex % 4 == 0) {
         Util.fillRect(g, 0, 0, Util.screenWidth, Util.screenHeight, 0xb4e7fc, 0);
      } else if (this.trackIndex % 4 == 1) {
         Util.fillRect(g, 0, 0, Util.screenWidth, Util.screenHeight, 0x287288, 0);
      } else if (this.trackIndex % 4 == 2) {
         Util.fillRect(g, 0, 0, Util.screenWidth, Util.screenHeight, 0x3c3436, 0);
      } else if (this.trackIndex % 4 == 3) {
         Util.fillRect(g, 0, 0, Util.screenWidth, Util.screenHeight, 0xc8cdc1, 0);
      }

      this.drawLayers(g);
      switch (state) {
         // Waits until two consecutive deltas differ by at most 50 before starting, storing each
         // rejected delta, so a long first frame does not push the intro forward.
         case 0: {
            if (Math.abs(delta - this.lastDelta) > 50) {
               this.lastDelta = delta;
               break;
            }

            this.camera.update();
            this.beginFrame();
            if (this.midSprite != null) {
               this.midSprite.render(viewport);
            }

            this.course.update();
            this.playerCar.updateBody();
            this.playerCar.updateEffects();
            this.playerCar.render(viewport);

            for (int index = 0; index < this.opponents.length; index++) {
               this.opponents[index].updateBody();
               this.opponents[index].updateEffects();
               this.opponents[index].render(viewport);
            }

            // After one steady frame each mode branches to its own intro: 1 orbit for mode 0, 3
            // opponent departure for mode 1, 5 chase approach for mode 2.
            switch (this.gameMode) {
               case 0:
                  this.exitState((byte)1);
                  break;
               case 1:
                  this.exitState((byte)3);
                  break;
               case 2:
                  this.exitState((byte)5);
                  break;
               default:
                  break;
            }
            break;
         }
         // Mode 0 intro: turns viewCamera each frame and re-aims it 4.5 units above the player's
         // car. After more than 2000ms it moves on to the countdown.
         case 1: {
            this.camera.update();
            // The intro camera orbits (setAngle) and keeps aiming at a point 4.5 units above the
            // player's car.
            this.viewCamera.turn(-1.0F);
            Vector3 focus = this.playerCar.position.copy();
            focus.y += 4.5F;
            Vector3 direction = VectorMath.subtract(this.viewCamera.eye, focus);
            direction.normalize();
            this.viewCamera.lookAt = direction;
            this.viewCamera.apply();
            this.beginFrame();
            if (this.midSprite != null) {
               this.midSprite.render(viewport);
            }

            this.course.update();
            this.playerCar.updateBody();
            this.playerCar.updateEffects();
            this.playerCar.render(viewport);

            for (int index = 0; index < this.opponents.length; index++) {
               this.opponents[index].updateBody();
               this.opponents[index].updateEffects();
               this.opponents[index].render(viewport);
            }

            this.elapsed += delta;
            if (this.elapsed > 2000) {
               this.exitState((byte)2);
            }
            break;
         }
         // Countdown: viewCamera's eye moves 0.3 units per frame toward the chase camera's eye.
         // Once within 0.3 it snaps to the chase camera exactly, so the hand-over to state 7 has
         // no jump.
         case 2: {
            this.camera.update();
            this.offsetVector = VectorMath.subtract(this.camera.eye, this.viewCamera.eye);
            if (this.offsetVector.length() > 0.3F) {
               this.offsetVector.normalize();
               this.viewCamera.eye = VectorMath.add(this.viewCamera.eye, VectorMath.scale(this.offsetVector, 0.3F));
               Vector3 focus = this.playerCar.position.copy();
               focus.y += 4.5F;
               Vector3 direction = VectorMath.subtract(this.viewCamera.eye, focus);
               direction.normalize();
               this.viewCamera.lookAt = direction;
               this.viewCamera.apply();
            } else {
               this.viewCamera.eye = this.camera.eye.copy();
               this.viewCamera.lookAt = this.camera.lookAt.copy();
               this.viewCamera.apply();
            }

            this.beginFrame();
            if (this.midSprite != null) {
               this.midSprite.render(viewport);
            }

            this.course.update();
            this.playerCar.updateBody();
            this.playerCar.updateEffects();
            this.playerCar.render(viewport);

            for (int index = 0; index < this.opponents.length; index++) {
               this.opponents[index].updateBody();
               this.opponents[index].updateEffects();
               this.opponents[index].render(viewport);
            }

            // elapsed starts at 3000 (set in enterState(2)) and counts down. The digit shown is
            // elapsed/1000, e.g. 2999 shows 2.
            this.elapsed -= delta;
            // During the last second of the countdown paceDelay shrinks by 5 per frame, sliding
            // the movie widgets.
            if (this.elapsed < 1000 && this.paceDelay > 5) {
               this.paceDelay -= 5;
            }

            Widget movie = this.getWidget("movie");
            // For most of each second the digit comes from sequence 83 in 29px steps. In its first
            // 100ms (remainder 0–100) it comes from sequence 55 in 22px steps. For example 2500
            // gives offset 58, and 2050 gives 44.
            if (this.elapsed % 1000 > 100) {
               movie.child("st2").setSequence(0, 83);
               movie.child("st2").setStep(29);
               movie.child("st2").setOffset(this.elapsed / 1000 * 29, 0);
            } else if (this.elapsed % 1000 >= 0) {
               movie.child("st2").setSequence(0, 55);
               movie.child("st2").setStep(22);
               movie.child("st2").setOffset(this.elapsed / 1000 * 22, 0);
            }

            // Once elapsed is negative, Java's % also turns negative and neither branch above
            // runs. The digit is hidden, the start banner st12 (sequence 98) appears, and the race
            // begins.
            if (this.elapsed < 0) {
               movie.child("st2").setVisible(false);
               this.getWidget("match").child("st12").setVisible(true);
               this.getWidget("match").child("st12").setSequence(0, 98);
               this.exitState((byte)7);
            }
            break;
         }
         // Mode 1 intro: the player's car drives, and the camera looks back while the boosted
         // opponent passes. After 2000ms the scene moves on to state 4.
         case 3: {
            this.playerCar.advance(delta);
            this.camera.update();
            this.viewCamera.eye = this.camera.eye.copy();
            this.viewCamera.lookAt = VectorMath.scale(this.camera.lookAt, -1.0F);
            this.viewCamera.apply();
            this.beginFrame();
            if (this.midSprite != null) {
               this.midSprite.render(viewport);
            }

            this.course.update();
            this.playerCar.render(viewport);

            for (int index = 0; index < this.opponents.length; index++) {
               // During the solo intro the opponent gets the boost level and a full boost
               // gauge (180000), so it pulls away ahead of the player's car.
               this.opponents[index].boostGauge = 180000;
               this.opponents[index].setSpeedLevel((byte)7);
               this.opponents[index].advance(delta);
               this.opponents[index].updateBody();
               this.opponents[index].updateEffects();
               this.opponents[index].render(viewport);
            }

            this.elapsed += delta;
            if (this.elapsed >= 2000) {
               this.exitState((byte)4);
            }
            break;
         }
         // viewCamera stays on the chase camera's eye but aims at the opponent. lookAt is set as
         // eye minus focus, the same order used by the other hand-aimed states.
         case 4: {
            this.playerCar.advance(delta);
            this.camera.update();
            this.viewCamera.eye = this.camera.eye.copy();
            Vector3 focus = this.opponents[0].position.copy();
            // y is assigned, not added, so the camera aims at height 4.5 over the opponent's x and
            // z, whatever the opponent's own height.
            focus.y = 4.5F;
            this.viewCamera.lookAt = VectorMath.subtract(this.viewCamera.eye, focus);
            this.viewCamera.lookAt.normalize();
            this.viewCamera.apply();
            this.beginFrame();
            if (this.midSprite != null) {
               this.midSprite.render(viewport);
            }

            this.course.update();
            this.playerCar.render(viewport);

            for (int index = 0; index < this.opponents.length; index++) {
               this.opponents[index].boostGauge = 180000;
               this.opponents[index].setSpeedLevel((byte)7);
               this.opponents[index].advance(delta);
               this.opponents[index].updateBody();
               this.opponents[index].updateEffects();
               this.opponents[index].render(viewport);
            }

            this.sortRanking();
            // Once the opponent leads, paceDelay first drops by 5 per frame down to 5. Only then
            // does the race start, which takes nine frames from 50.
            if (this.opponents[0].distance > this.playerCar.distance) {
               if (this.paceDelay > 5) {
                  this.paceDelay -= 5;
                  break;
               }

               this.exitState((byte)7);
            }
            break;
         }
         // Mode 2 intro: the view copies the chase camera while the player approaches the parked
         // opponent.
         case 5: {
            this.playerCar.advance(delta);
            this.camera.update();
            this.viewCamera.eye = this.camera.eye.copy();
            this.viewCamera.lookAt = this.camera.lookAt.copy();
            this.viewCamera.apply();
            this.beginFrame();
            if (this.midSprite != null) {
               this.midSprite.render(viewport);
            }

            this.course.update();
            this.playerCar.render(viewport);

            for (int index = 0; index < this.opponents.length; index++) {
               this.opponents[index].updateBody();
               this.opponents[index].updateEffects();
               this.opponents[index].render(viewport);
            }

            this.sortRanking();
            // Waits until the opponent is exactly one segment ahead of the player's car before
            // starting the chase fly-by.
            if (this.opponents[0].distance - this.playerCar.distance == 1) {
               this.exitState((byte)6);
            }
            break;
         }
         case 6: {
            // Mode 2 has one opponent, so index is always 0 in the loops of this state.
            this.playerCar.advance(delta);
            this.camera.update();
            Vector3 focus = this.opponents[0].position.copy();
            focus.y += 4.5F;
            // Flies the camera toward the opponent at 0.4 units per millisecond of delta until it
            // is close or the player's car overtakes. It then settles 8 units along −up from the
            // opponent, which places it on the side offset from setupChaseRace.
            if (!(VectorMath.subtract(focus, this.viewCamera.eye).length() <= 0.4F * delta) && this.playerCar.distance <= this.opponents[0].distance) {
               this.viewCamera.lookAt = VectorMath.subtract(this.viewCamera.eye, focus);
               this.viewCamera.lookAt.normalize();
               this.viewCamera.eye.add(VectorMath.scale(this.viewCamera.lookAt, -0.4F * delta));
               this.viewCamera.apply();
            } else {
               if (this.playerCar.distance <= this.opponents[0].distance) {
                  this.offsetVector = VectorMath.subtract(VectorMath.add(focus, VectorMath.scale(this.opponents[0].up, -8.0F)), this.viewCamera.eye);
                  float gap = this.offsetVector.length();
                  this.offsetVector.normalize();
                  if (gap > 0.3F) {
                     this.viewCamera.eye = VectorMath.add(this.viewCamera.eye, VectorMath.scale(this.offsetVector, 0.3F));
                  }
               }

               Vector3 direction = VectorMath.subtract(this.viewCamera.eye, focus);
               direction.normalize();
               this.viewCamera.lookAt = direction;
               this.viewCamera.apply();
            }

            this.beginFrame();
            if (this.midSprite != null) {
               this.midSprite.render(viewport);
            }

            this.course.update();
            this.playerCar.render(viewport);

            for (int index = 0; index < this.opponents.length; index++) {
               // Opponent 0 only moves once the player's car has passed it. The state ends 2000ms
               // after the overtake.
               if (this.playerCar.distance > this.opponents[0].distance) {
                  this.opponents[0].boostGauge = 180000;
                  this.opponents[index].advance(delta);
               }

               this.opponents[index].updateBody();
               this.opponents[index].updateEffects();
               this.opponents[index].render(viewport);
            }

            this.sortRanking();
            if (this.playerCar.distance > this.opponents[0].distance) {
               this.elapsed += delta;
               if (this.paceDelay > 5) {
                  this.paceDelay -= 5;
               }

               if (this.elapsed > 2000) {
                  this.exitState((byte)7);
               }
            }
            break;
         }
         // Race state. Every opponent advances each frame, but only those drawn below get their
         // body and effects updated. The mode rules then decide whether the race is over.
         case 7: {
            // elapsed is reset to 0 at each new stage in mode 0, so the st12 banner stays visible
            // for one second after it appears.
            if (this.elapsed < 1000) {
               this.elapsed += delta;
            } else {
               this.getWidget("match").child("st12").setVisible(false);
            }

            for (int index = 0; index < this.opponents.length; index++) {
               this.opponents[index].advance(delta);
            }

            this.playerCar.advance(delta);
            currentCamera.update();
            this.beginFrame();
            if (this.midSprite != null) {
               this.midSprite.render(viewport);
            }

            if (this.endSprite != null) {
               this.endSprite.render(viewport);
            }

            this.course.update();
            this.playerCar.render(viewport);

            for (int index = 0; index < this.opponents.length; index++) {
               // During the race only opponents 0–2 segments ahead of the player's car are
               // simulated and drawn, which limits per-frame work.
               if (this.opponents[index].distance >= this.playerCar.distance && this.opponents[index].distance - this.playerCar.distance <= 2) {
                  this.opponents[index].updateBody();
                  this.opponents[index].updateEffects();
                  this.opponents[index].render(viewport);
               }
            }

            this.sortRanking();
            switch (this.gameMode) {
               case 0:
                  // The stage is distance divided by the segment length; with length 40, a
                  // distance of 85 gives stage 2. Stage 1 shows banner sequence 99 and the last
                  // stage shows 100, which takes precedence when stageCount is 2.
                  if (this.playerCar.distance / this.course.segmentLength() > this.stageIndex) {
                     this.stageIndex = (byte)(this.playerCar.distance / this.course.segmentLength());
                     Widget match = this.getWidget("match");
                     if (this.stageIndex == this.stageCount - 1) {
                        match.child("st12").setVisible(true);
                        match.child("st12").setSequence(0, 100);
                     } else if (this.stageIndex == 1) {
                        match.child("st12").setVisible(true);
                        match.child("st12").setSequence(0, 99);
                     }

                     this.elapsed = 0;
                  }

                  this.timer += delta;
                  // The race ends when the stage reaches stageCount. Rank 0 wins (result 1); any
                  // other rank loses (result 2).
                  if (this.stageIndex == this.stageCount) {
                     if (this.playerCar.rank == 0) {
                        this.result = 1;
                     } else {
                        this.result = 2;
                     }

                     this.setInputListener(null);
                     this.playerCar.finishTime = this.timer;

                     for (int index = 0; index < this.opponents.length; index++) {
                        if (this.opponents[index].finishTime == 0) {
                           // Opponents that have not finished get an estimate: timer plus the
                           // distance gap × 86000 / speed. For example, a gap of 2 at speed 43
                           // adds 4000ms.
                           this.opponents[index].finishTime = (int)(this.timer
                                 + (this.playerCar.distance - this.opponents[index].distance) * 86000 / this.opponents[index].speed);
                        }
                     }

                     this.exitState((byte)8);
                  }
                  break;
               // Mode 1 is won by leading without a break for 10000ms, and lost when the timer
               // reaches 0. The lead check comes first, so it wins a tie in the same frame.
               case 1:
                  this.timer -= delta;
                  if (this.playerCar.rank != 0) {
                     this.elapsed = 0;
                  } else {
                     this.elapsed += delta;
                  }

                  if (this.elapsed >= 10000) {
                     this.result = 1;
                     this.exitState((byte)8);
                     break;
                  }

                  if (this.timer <= 0) {
                     this.timer = 0;
                     this.result = 2;
                     this.exitState((byte)8);
                  }
                  break;
               // Mode 2 is lost after trailing without a break for 10000ms, and won if the timer
               // runs out first.
               case 2:
                  this.timer -= delta;
                  if (this.playerCar.rank == 0) {
                     this.elapsed = 0;
                  } else {
                     this.elapsed += delta;
                  }

                  if (this.elapsed >= 10000) {
                     this.result = 2;
                     this.exitState((byte)8);
                     break;
                  }

                  if (this.timer <= 0) {
                     this.timer = 0;
                     this.result = 1;
                     this.exitState((byte)8);
                  }
                  break;
               default:
                  break;
            }

            // Skipped on the frame the race ended, because state is already 8 by then.
            if (state != 8) {
               // Pause is ignored once the player's car has crashed. Only the top-right button (key
               // 131072 or the tap area) leads to the pause menu, with returnState 0.
               if (!this.isKeyPressed(262144) && !this.isTouched(239, 318, 158, 51) || this.playerCar.crashed) {
                  if (!this.isKeyPressed(131072) && !this.isTouched(587, 0, 53, 48)) {
                     break;
                  }

                  // returnState 0 makes enterState(10) start the pause menu on its first row.
                  this.returnState = 0;
                  this.exitState((byte)10);
                  break;
               }

               this.exitState((byte)12);
            }
            break;
         }
         // Result display. The scene keeps driving, and after more than 3000ms, or earlier on key
         // 65568 or a tap, mode 0 goes to the ranking and the other modes leave.
         case 8: {
            this.playerCar.advance(delta);
            currentCamera.update();
            this.beginFrame();
            if (this.midSprite != null) {
               this.midSprite.render(viewport);
            }

            this.course.update();
            this.playerCar.render(viewport);

            for (int index = 0; index < this.opponents.length; index++) {
               this.opponents[index].advance(delta);
               this.opponents[index].updateBody();
               this.opponents[index].updateEffects();
               this.opponents[index].render(viewport);
            }

            // The result screen stays for up to about 3000ms unless skipped with a key or a tap
            // anywhere. Mode 0 then shows the ranking; other modes leave through setState(11).
            if (this.elapsed <= 3000 && !this.isKeyPressed(65568) && !this.isTouched(0, 0, Util.screenWidth, Util.screenHeight)) {
               this.elapsed += delta;
               break;
            }

            if (this.gameMode == 0) {
               this.exitState((byte)9);
               break;
            }

            // Cleared before GameState switches away, so no HUD is drawn over the next screen.
            renderHud = false;
            confirmChoice = 0;
            GameState.getInstance().setState((byte)11);
            break;
         }
         // Ranking display, left under the same 3000ms, key or tap rule as state 8.
         case 9: {
            this.playerCar.advance(delta);
            currentCamera.update();
            this.beginFrame();
            if (this.midSprite != null) {
               this.midSprite.render(viewport);
            }

            this.course.update();
            this.playerCar.render(viewport);

            for (int index = 0; index < this.opponents.length; index++) {
               this.opponents[index].advance(delta);
               this.opponents[index].updateBody();
               this.opponents[index].updateEffects();
               this.opponents[index].render(viewport);
            }

            if (this.elapsed <= 3000 && !this.isKeyPressed(65568) && !this.isTouched(0, 0, Util.screenWidth, Util.screenHeight)) {
               this.elapsed += delta;
               break;
            }

            renderHud = false;
            confirmChoice = 0;
            GameState.getInstance().setState((byte)11);
            break;
         }
         // Pause menu. The scene is drawn with effects only: no body updates or advance, so the
         // race stays frozen.
         case 10: {
            currentCamera.update();
            this.beginFrame();
            if (this.midSprite != null) {
               this.midSprite.render(viewport);
            }

            if (this.endSprite != null) {
               this.endSprite.render(viewport);
            }

            this.course.update();
            this.playerCar.updateEffects();
            this.playerCar.render(viewport);

            for (int index = 0; index < this.opponents.length; index++) {
               this.opponents[index].updateEffects();
               this.opponents[index].render(viewport);
            }

            // While a confirmation message is up, only its own touch area or the confirm key and
            // area are handled. A confirmed message leaves the race, and anything else just closes
            // it.
            if (this.isMessageShown()) {
               if (this.isTouched(182, 184, 84, 53)) {
                  this.closeMessage();
                  if (confirmChoice == 0) {
                     this.result = 2;
                  }

                  renderHud = false;
                  GameState.getInstance().setState((byte)11);
                  break;
               }

               if (!this.isKeyPressed(196640) && !this.isTouched(0, 290, 80, 70)) {
                  break;
               }

               if (this.isConfirmSelected()) {
                  this.closeMessage();
                  if (confirmChoice == 0) {
                     this.result = 2;
                  }

                  renderHud = false;
                  GameState.getInstance().setState((byte)11);
                  break;
               }

               this.closeMessage();
               break;
            }

            // Six touch rows 40px apart from y = 62 select rows 0 to 5. Each acts at once, the
            // same as confirming that row with a key.
            if (this.isTouched(187, 62, 266, 35)) {
               this.cursor = 0;
               this.selectIndex("pause", this.cursor);
               this.exitState((byte)7);
               break;
            }

            // Row 1 hands over to GameState state 12 rather than this scene's own state 12.
            if (this.isTouched(187, 102, 266, 35)) {
               this.cursor = 1;
               this.selectIndex("pause", this.cursor);
               renderHud = false;
               GameState.getInstance().setState((byte)12);
               break;
            }

            if (this.isTouched(187, 142, 266, 35)) {
               this.cursor = 2;
               this.selectIndex("pause", this.cursor);
               this.exitState((byte)11);
               break;
            }

            if (this.isTouched(187, 182, 266, 35)) {
               this.cursor = 3;
               this.selectIndex("pause", this.cursor);
               this.exitState((byte)13);
               break;
            }

            if (this.isTouched(187, 222, 266, 35)) {
               this.cursor = 4;
               confirmChoice = 0;
               this.selectIndex("pause", this.cursor);
               this.showMessage("是否返回地图？", (byte)1);
               break;
            }

            if (this.isTouched(187, 262, 266, 35)) {
               this.cursor = 5;
               confirmChoice = 1;
               this.selectIndex("pause", this.cursor);
               this.showMessage("是否返回主菜单？", (byte)1);
               break;
            }

            // Without a confirm input, keys 4100 and 8448 move the cursor within 0 to 5. Key
            // 262144 or the area at (560, 290) resumes the race.
            if (!this.isKeyPressed(196640) && !this.isTouched(0, 290, 80, 70)) {
               if (this.isKeyPressed(4100)) {
                  if (this.cursor > 0) {
                     this.cursor--;
                  }

                  this.selectIndex("pause", this.cursor);
                  break;
               }

               if (this.isKeyPressed(8448)) {
                  if (this.cursor < 5) {
                     this.cursor++;
                  }

                  this.selectIndex("pause", this.cursor);
                  break;
               }

               if (!this.isKeyPressed(262144) && !this.isTouched(560, 290, 80, 70)) {
                  break;
               }

               menuOpen = true;
               this.exitState((byte)7);
               break;
            }

            // Confirm acts on the highlighted row, mirroring the six touch rows above.
            switch (this.cursor) {
               case 0:
                  menuOpen = true;
                  this.exitState((byte)7);
                  break;
               case 1:
                  renderHud = false;
                  GameState.getInstance().setState((byte)12);
                  break;
               case 2:
                  this.exitState((byte)11);
                  break;
               case 3:
                  this.exitState((byte)13);
                  break;
               case 4:
                  confirmChoice = 0;
                  this.showMessage("是否返回地图？", (byte)1);
                  break;
               case 5:
                  confirmChoice = 1;
                  this.showMessage("是否返回主菜单？", (byte)1);
                  break;
               default:
                  break;
            }
            break;
         }
         case 11:
            this.updateConfig(delta);
            break;
         // Purchase overlay opened from the race. The frozen scene is drawn and updatePurchase
         // handles its input.
         case 12: {
            currentCamera.update();
            this.beginFrame();
            if (this.midSprite != null) {
               this.midSprite.render(viewport);
            }

            if (this.endSprite != null) {
               this.endSprite.render(viewport);
            }

            this.course.update();
            this.playerCar.updateEffects();
            this.playerCar.render(viewport);

            for (int index = 0; index < this.opponents.length; index++) {
               this.opponents[index].updateEffects();
               this.opponents[index].render(viewport);
            }

            this.updatePurchase();
            break;
         }
         // Help pages 0 to 2. Key 16400 or the left area goes back a page, key 32832 or the right
         // area goes forward, and key 262144 or the back area returns to the pause menu.
         case 13: {
            currentCamera.update();
            this.beginFrame();
            if (this.midSprite != null) {
               this.midSprite.render(viewport);
            }

            if (this.endSprite != null) {
               this.endSprite.render(viewport);
            }

            this.course.update();
            this.playerCar.updateEffects();
            this.playerCar.render(viewport);

            for (int index = 0; index < this.opponents.length; index++) {
               this.opponents[index].updateEffects();
               this.opponents[index].render(viewport);
            }

            if (!this.isKeyPressed(16400) && !this.isTouched(121, 123, 177, 207)) {
               if (!this.isKeyPressed(32832) && !this.isTouched(344, 123, 143, 207)) {
                  if (!this.isKeyPressed(262144) && !this.isTouched(560, 290, 80, 70)) {
                     break;
                  }

                  // Before leaving, restores the main-menu widget hidden by enterState(13) and
                  // hides the page-one icons.
                  this.getWidget("mainmenu").child("st0").getChild(0).child("st4").setVisible(true);
                  this.getWidget("help").child("st5").setVisible(false);
                  this.getWidget("help").child("st6").setVisible(false);
                  this.getWidget("help").child("st7").setVisible(false);
                  this.getWidget("help").child("st8").setVisible(false);
                  this.getWidget("help").child("st9").setVisible(false);
                  this.exitState((byte)10);
                  break;
               }

               // The cursor stops at 2. Page 2 uses text 122, the other pages use text 83 plus the
               // page, and the icons st5 to st9 show only on page 0.
               if (this.cursor < 2) {
                  this.cursor++;
               }

               this.getWidget("help").child("ta0").setStyle(Style.NORMAL);
               if (this.cursor == 2) {
                  this.getWidget("help").child("ta0").setText(Util.getText(122));
               } else {
                  this.getWidget("help").child("ta0").setText(Util.getText(83 + this.cursor));
               }

               this.getWidget("help").child("st4").setText("< " + (this.cursor + 1) + "/3 >");
               if (this.cursor == 0) {
                  this.getWidget("help").child("st5").setVisible(true);
                  this.getWidget("help").child("st6").setVisible(true);
                  this.getWidget("help").child("st7").setVisible(true);
                  this.getWidget("help").child("st8").setVisible(true);
                  this.getWidget("help").child("st9").setVisible(true);
                  break;
               }

               if (this.cursor == 1) {
                  this.getWidget("help").child("st5").setVisible(false);
                  this.getWidget("help").child("st6").setVisible(false);
                  this.getWidget("help").child("st7").setVisible(false);
                  this.getWidget("help").child("st8").setVisible(false);
                  this.getWidget("help").child("st9").setVisible(false);
               }
               break;
            }

            // Going back stops at page 0, so the text index here is 83 or 84.
            if (this.cursor > 0) {
               this.cursor--;
            }

            this.getWidget("help").child("ta0").setStyle(Style.NORMAL);
            this.getWidget("help").child("ta0").setText(Util.getText(83 + this.cursor));
            this.getWidget("help").child("st4").setText("< " + (this.cursor + 1) + "/3 >");
            if (this.cursor == 0) {
               this.getWidget("help").child("st5").setVisible(true);
               this.getWidget("help").child("st6").setVisible(true);
               this.getWidget("help").child("st7").setVisible(true);
               this.getWidget("help").child("st8").setVisible(true);
               this.getWidget("help").child("st9").setVisible(true);
               break;
            }

            if (this.cursor == 1) {
               this.getWidget("help").child("st5").setVisible(false);
               this.getWidget("help").child("st6").setVisible(false);
               this.getWidget("help").child("st7").setVisible(false);
               this.getWidget("help").child("st8").setVisible(false);
               this.getWidget("help").child("st9").setVisible(false);
            }
            break;
         }
         default:
            break;
      }

      // The 3D target is released and the widgets are updated before endFrame. The 2D drawing
      // after endFrame then lands on top of the finished frame.
      viewport.releaseTarget();
      if (renderHud) {
         this.updateMenus(false);
      }

      this.endFrame();
      // From state 7 on, the race clock is always drawn at (270, 4), even when the HUD is off.
      if (state >= 7) {
         this.drawTime(g, this.timer, 270, 4);
         if (renderHud) {
            // World x/z divided by 16.7 gives a pixel on the track image. A 55px window around the
            // player's car is cut out, clamped at the top-left edge, and the marker is placed
            // relative to the window.
            this.markerX = (short)(this.playerCar.getPosition().x / 16.7F);
            this.markerY = (short)(this.playerCar.getPosition().z / 16.7F);
            // For example, world x 500 gives pixel 29, a window start of 7 and a marker at 22.
            // World x 200 gives 11, a window start clamped to 0 and a marker at 11.
            int sourceX = this.markerX - 22;
            int sourceY = this.markerY - 22;
            if (sourceX < 0) {
               sourceX = 0;
            }

            if (sourceY < 0) {
               sourceY = 0;
            }

            if (this.markerX - sourceX > 22) {
               this.markerX = 22;
            } else {
               this.markerX -= sourceX;
            }

            if (this.markerY - sourceY > 22) {
               this.markerY = 22;
            } else {
               this.markerY -= sourceY;
            }

            // The window is 55px or the image size if smaller, and is cut short at the right and
            // bottom edges. For example, width 60 with sourceX 10 gives 50.
            int width = 55 > this.trackImage.getWidth() ? this.trackImage.getWidth() : 55;
            int height = 55 > this.trackImage.getHeight() ? this.trackImage.getHeight() : 55;
            if (width + sourceX > this.trackImage.getWidth()) {
               width = this.trackImage.getWidth() - sourceX;
            }

            if (height + sourceY > this.trackImage.getHeight()) {
               height = this.trackImage.getHeight() - sourceY;
            }

            // The frame image and the track window share the origin (5, 3), and the 4×4 marker is
            // offset from that same origin.
            Util.drawImage(g, this.miniMap, 0, 0, this.miniMap.getWidth(), this.miniMap.getHeight(), 0, 5, 3);
            Util.drawImage(g, this.trackImage, sourceX, sourceY, width, height, 0, 5, 3);
            Util.fillRect(g, 5 + this.markerX, 3 + this.markerY, 4, 4, 0xffd700, 0);
         }
      }

      this.drawOverlay(g, delta);
      if (renderHud && state == 9) {
         // Row id opponents.length is the player's car, drawn with the label font; the others use
         // the rank font. Rows are 28px apart starting at y = 105.
         for (int index = 0; index < this.rankings.length; index++) {
            if (this.rankings[index][0] == this.opponents.length) {
               this.drawText(g, this.playerCar.name(), 226, 105 + index * 28, this.labelImage);
               this.drawTime(g, this.playerCar.finishTime, 323, 105 + index * 28);
            } else {
               this.drawText(g, this.opponents[this.rankings[index][0]].name(), 226, 105 + index * 28, this.rankImage);
               this.drawTime(g, this.opponents[this.rankings[index][0]].finishTime, 323, 105 + index * 28);
            }
         }
      }
   }

   /**
    * Undoes the widgets that belong to the state being left, then enters next. The static state
    * still holds the old value inside enterState.
    */
   protected final void exitState(byte next) {
      switch (state) {
         case 8:
            this.getWidget("match").child("st10").setVisible(false);
            break;
         case 10:
            this.showScreen("pause", false);
            break;
         case 11:
            // Leaving settings or help records where the pause menu should put its cursor, and
            // brings the match screen back.
            this.returnState = 11;
            this.showScreen("match", true);
            this.showScreen("config", false);
            break;
         case 12:
            this.showScreen("match", true);
            break;
         case 13:
            this.returnState = 13;
            this.showScreen("match", true);
            this.showScreen("help", false);
            break;
         default:
            break;
      }

      this.enterState(next);
   }

   /**
    * Prepares the new state, then stores it last, so each case can still read the previous state.
    */
   public final void enterState(byte newState) {
      switch (newState) {
         case 0:
            this.elapsed = 0;
            break;
         case 1:
            this.elapsed = 0;
            break;
         case 2:
            // The countdown starts at 3000 and runs down through the digits 2, 1 and 0 in state 2.
            this.elapsed = 3000;
            this.getWidget("movie").child("st2").setVisible(true);
            break;
         case 3:
            this.elapsed = 0;
            break;
         case 4:
            this.elapsed = 0;
            // The mode 1 opponent keeps its boost level, and the view switches to viewCamera,
            // which state 4 aims at the opponent.
            this.opponents[0].setSpeedLevel((byte)7);
            this.setCamera(this.viewCamera);
            break;
         case 5:
            this.elapsed = 0;
            break;
         case 6:
            this.elapsed = 0;
            // The parked mode 2 opponent is reset to speed level 1 before the player's fly-by in
            // state 6.
            this.opponents[0].reset();
            this.opponents[0].setSpeedLevel((byte)1);
            break;
         case 7:
            // Returning from pause or purchase keeps elapsed, so the mode 1 and mode 2 lead
            // counters and the start banner timer continue.
            if (state != 10 && state != 12) {
               this.elapsed = 0;
            }

            this.setCamera(this.camera);
            this.playerCar.setPhase((byte)0);
            this.setInputListener(this.playerCar);
            this.showScreen("movie", false);
            this.showScreen("match", true);
            break;
         case 8: {
            Widget match = this.getWidget("match");
            match.child("st10").setVisible(true);
            if (this.result == 1) {
               // The prize is the config value ×10000. It is halved when trackIndex is below the
               // player's unlockedTrack; e.g. a value of 3 pays 30000, or 15000 on such a track.
               int prize = GameState.getInstance().trackData[this.trackIndex][10 + this.gameMode] * 10000;
               if (this.trackIndex < getPlayer().unlockedTrack) {
                  prize /= 2;
               }

               getPlayer().addMoney(prize);
               String prizeText = "奖金：" + prize + "元";
               match.child("st15").setText(prizeText);
               match.child("st15").setVisible(true);
               // The result banner picks sequence 92 + 2×mode for a win and 93 + 2×mode for a
               // loss; for example, mode 1 gives 94 or 95.
               match.child("st10").setSequence(0, 92 + (this.gameMode << 1));
            } else {
               match.child("st10").setSequence(0, 93 + (this.gameMode << 1));
            }

            this.elapsed = 0;
            this.setInputListener(null);
            // Input is detached and the car is reset into phase 1, so it no longer takes driver
            // input while states 8 and 9 keep advancing it.
            this.playerCar.reset();
            this.playerCar.setPhase((byte)1);
            break;
         }
         case 9:
            this.showRanking();
            break;
         // The cursor returns to the row that opened the overlay: 2 after settings, 3 after help,
         // otherwise 0.
         case 10:
            menuOpen = false;
            this.cursor = 0;
            if (this.returnState == 11) {
               this.cursor = 2;
            } else if (this.returnState == 13) {
               this.cursor = 3;
            }

            this.showScreen("match", false);
            this.selectIndex("pause", this.cursor);
            this.showScreen("pause", true);
            break;
         case 11: {
            menuOpen = false;
            this.showScreen("match", false);
            this.setTitle(106);
            Widget config = this.getWidget("config");
            config.child("st2").setColor(0xffff);
            config.child("st3").setColor(0xffff);
            config.child("st4").setColor(0xffff);
            config.child("st5").setColor(0xffff);
            // The settings labels come from text 79 plus the sound level and text 78 plus the
            // second setting, and updateConfig refreshes them after each toggle.
            config.child("st4").setText(Util.getText(79 + GameState.getInstance().settings[0]));
            config.child("st5").setText(Util.getText(78 + GameState.getInstance().settings[1]));
            this.cursor = 0;
            this.selectIndex("config", this.cursor);
            this.showScreen("config", true);
            break;
         }
         case 12:
            menuOpen = false;
            this.showScreen("match", false);
            this.showPurchase(3, 1, 1, 98, 0);
            break;
         case 13: {
            menuOpen = false;
            this.showScreen("match", false);
            this.setTitle(107);
            this.getWidget("mainmenu").child("st0").getChild(0).child("st4").setVisible(false);
            this.cursor = 0;
            Widget help = this.getWidget("help");
            help.child("st4").setVisible(true);
            help.child("st2").setVisible(false);
            help.child("st5").setSequence(0, 118);
            help.child("st6").setSequence(0, 118);
            help.child("st7").setSequence(0, 117);
            help.child("st8").setSequence(0, 119);
            help.child("st9").setSequence(0, 116);
            help.child("st5").setVisible(true);
            help.child("st6").setVisible(true);
            help.child("st7").setVisible(true);
            help.child("st8").setVisible(true);
            help.child("st9").setVisible(true);
            help.child("ta0").setStyle(Style.NORMAL);
            help.child("ta0").setColor(0xffff);
            help.child("st4").setColor(0xffff);
            help.child("ta0").setText(Util.getText(83));
            help.child("st4").setText("< " + (this.cursor + 1) + "/3 >");
            this.showScreen("help", true);
            break;
         }
         default:
            break;
      }

      state = newState;
   }

   /**
    * Settings overlay. Two touch rows at y 121 and 201 toggle a setting directly. Keys move
    * between the two rows, and confirm toggles the selected one.
    */
   private void updateConfig(int delta) {
      currentCamera.update();
      this.beginFrame();
      if (this.midSprite != null) {
         this.midSprite.render(viewport);
      }

      if (this.endSprite != null) {
         this.endSprite.render(viewport);
      }

      this.course.update();
      this.playerCar.updateEffects();
      this.playerCar.render(viewport);

      for (int index = 0; index < this.opponents.length; index++) {
         this.opponents[index].updateEffects();
         this.opponents[index].render(viewport);
      }

      if (this.isTouched(186, 121, 268, 36)) {
         this.cursor = 0;
         this.selectIndex("config", this.cursor);
         GameState.getInstance().toggleSoundLevel();
         this.getWidget("config").child("st4").setText(Util.getText(79 + GameState.getInstance().settings[0]));
         return;
      }

      if (this.isTouched(186, 201, 268, 36)) {
         this.cursor = 1;
         this.selectIndex("config", this.cursor);
         GameState.getInstance().toggleOption();
         this.getWidget("config").child("st5").setText(Util.getText(78 + GameState.getInstance().settings[1]));
         return;
      }

      if (!this.isKeyPressed(196640) && !this.isTouched(0, 290, 80, 70)) {
         if (this.isKeyPressed(4100)) {
            if (this.cursor > 0) {
               this.cursor--;
            }

            this.selectIndex("config", this.cursor);
            return;
         }

         if (this.isKeyPressed(8448)) {
            // Moving down only goes from row 0 to row 1, the last row.
            if (this.cursor <= 0) {
               this.cursor++;
            }

            this.selectIndex("config", this.cursor);
            return;
         }

         // Back returns to the pause menu. exitState records returnState 11 so the cursor lands on
         // the settings row.
         if (this.isKeyPressed(262144) || this.isTouched(560, 290, 80, 70)) {
            this.exitState((byte)10);
         }
      } else {
         if (this.cursor == 0) {
            GameState.getInstance().toggleSoundLevel();
            this.getWidget("config").child("st4").setText(Util.getText(79 + GameState.getInstance().settings[0]));
            return;
         }

         if (this.cursor == 1) {
            GameState.getInstance().toggleOption();
            this.getWidget("config").child("st5").setText(Util.getText(78 + GameState.getInstance().settings[1]));
         }
      }
   }

   /**
    * Builds a descending order of progress over all racers. Rows 0..n-1 are opponents by index and
    * row n (n = opponents.length) is the player's car, so the id n always means "the player's
    * car". Needs rankings sized n+1, which init allocates before the first call.
    */
   private void sortRanking() {
      // Rebuilt from scratch on each call, so it never keeps an order from an earlier frame.
      for (short index = 0; index < this.opponents.length; index++) {
         this.rankings[index][0] = index;
         this.rankings[index][1] = this.opponents[index].distance;
      }

      this.rankings[this.opponents.length][0] = (short)this.opponents.length;
      this.rankings[this.opponents.length][1] = this.playerCar.distance;
      boolean found = false;

      // Selection-style sort: after the inner loop, row `position` holds the leader among the
      // remaining rows. The last row is never the outer index, so the player's rank is set inside
      // the loop for positions 0..n-1 only.
      for (byte position = 0; position < this.opponents.length; position++) {
         for (int other = position + 1; other <= this.opponents.length; other++) {
            if (this.rankings[position][1] < this.rankings[other][1]) {
               short id = this.rankings[position][0];
               short progress = this.rankings[position][1];
               this.rankings[position][0] = this.rankings[other][0];
               this.rankings[position][1] = this.rankings[other][1];
               this.rankings[other][0] = id;
               this.rankings[other][1] = progress;
            } else if (this.rankings[position][1] == this.rankings[other][1]) {
               // Equal progress: whoever is farther from the next segment is behind.
               PhysicsBody first;
               // Id equal to opponents.length means the player's row, which is not an index into
               // opponents.
               if (this.rankings[position][0] == this.opponents.length) {
                  first = this.playerCar;
               } else {
                  first = this.opponents[this.rankings[position][0]];
               }

               PhysicsBody second;
               if (this.rankings[other][0] == this.opponents.length) {
                  second = this.playerCar;
               } else {
                  second = this.opponents[this.rankings[other][0]];
               }

               // The body farther from the centre of its next piece moves down, so the one closer
               // to the next piece is ranked ahead.
               if (VectorMath.subtract(first.position, first.getPiece().next.getCenter()).length() > VectorMath.subtract(second.position, second.getPiece().next.getCenter()).length()) {
                  short id = this.rankings[position][0];
                  short progress = this.rankings[position][1];
                  this.rankings[position][0] = this.rankings[other][0];
                  this.rankings[position][1] = this.rankings[other][1];
                  this.rankings[other][0] = id;
                  this.rankings[other][1] = progress;
               }
            }
         }

         // Only the player's row is checked here; rank is 0 for the leader.
         if (this.rankings[position][0] == this.opponents.length) {
            found = true;
            this.playerCar.rank = position;
         }
      }

      // The player's car was not placed in rows 0..n-1, so it sits in the final row and ranks last
      // (rank n, e.g. 5 with five opponents).
      if (!found) {
         this.playerCar.rank = (byte)this.opponents.length;
      }
   }

   /**
    * Lays out six ranking rows 22px apart and highlights the player's rank.
    */
   private void showRanking() {
      this.elapsed = 0;
      Widget rank = this.getWidget("rank");

      // Places the rows st4 to st9 at offsets 0, 22 and on up to 110, then highlights the row at
      // the player's rank from the last sortRanking.
      for (int index = 0; index < 6; index++) {
         rank.child("st" + (index + 4)).setOffset(index * 22, 0);
      }

      this.selectIndex("rank", this.playerCar.rank);
      this.getWidget("match").child("st15").setVisible(false);
      this.showScreen("rank", true);
   }
}
