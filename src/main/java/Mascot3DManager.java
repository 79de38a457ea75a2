/*
 * Builds, draws and tears down four 3D scenes on the MascotCapsule micro3d v3 API: a race on a
 * track, a replay view, a garage and a pit view. setScene picks one setup method. Each setup
 * creates a renderer, a camera and a root node group, then attaches car 0, whose node tree and
 * part models survive from scene to scene. clearScene undoes the setup according to the current
 * scene type. paint fills the background, renders the root group through Graphics3D and, when an
 * offscreen image exists, copies it to the screen. The static tempVector and relativeTrans and the
 * instance worldTransform are scratch objects shared by many methods, and most arithmetic uses
 * FixedMath's fixed point, where 4096 is one.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Mascot3DManager {
	   /**
	    * Scratch transform used only by carsOverlap: applyParentTo fills it there, and it is then
	    * applied to the corner buffer.
	    */
	   private static final AffineTrans relativeTrans;
	   /**
	    * Shared scratch vector. Many methods load it just before a setScale, setRotation, addAngle
	    * or rotate call, and moveCar and dragCar build their rotation in it, so the next such call
	    * overwrites any value left here.
	    */
	   private static final Vector3D tempVector;
	   private static final int fixedTwo;
	   private static final int fixedWidth;
	   private static final int fixedWidthScaled;
	   /**
	    * Start positions {x, y} on the body texture, indexed first by car model, as
	    * buildCarTexture's i, and then by decal slot.
	    */
	   private static final int[][][] slotOffsets;
	   private static final int lapLineDepth;
	   private static final int markerWidth;
	   private static final int markerDepth;
	   private static final int replayCamX;
	   private static final int replayCamY;
	   private static final int replayCamZ;
	   private static final int replayCarTilt;
	   private static final int garageCamX;
	   private static final int garageCamY;
	   private static final int garageCamZ;
	   private static final int garageCarTilt;
	   private static final int pitCamX;
	   private static final int pitCamY;
	   private static final int pitCamZ;
	   private static final int pitTilt;
	   private static final int backdropWidth;
	   private static final int backdropDepth;
	   private static final int buttonWidth;
	   private static final int buttonDepth;
	   private static final int buttonHeight;
	   private static final int markerSideDivisor;
	   private static final int markerHeight;
	   private static final int flameWidth;
	   private static final int flameDepth;
	   private static final int zoomLimit;
	   private static final int shakeAmplitude;
	   private static final int zoomStep;
	   private static final int skidWidth;
	   private static final int trackCenterOffset;
	   private static final int trackCenterDivisor;
	   /**
	    * One {top, bottom} gradient pair per track for the race backdrop, indexed by
	    * loadBackdrop's argument.
	    */
	   private static final int[][] skyColors;
	   /**
	    * Ground fill per track, read by setMode's mode 4 through trackIndex.
	    */
	   private static final int[] backgroundColors;
	   private Camera camera;
	   private Graphics3D renderer;
	   private NodeGroup rootGroup;
	   private NodeGroup trackGroup;
	   private NodeGroup roadGroup;
	   private FigureNode skidmarkTemplate;
	   private NodeGroup skidGroup;
	   /**
	    * Scratch transform: addSkidmark and isBehindCar fill it with computeTransform, and
	    * isBehindCar inverts it in place, so every use must refill it first.
	    */
	   private AffineTrans worldTransform;
	   private GameMidlet midlet;
	   private Random random;
	   private NodeGroup trainingGroup;
	   private Effect3D effect;
	   private Image backdropImage;
	   private Image offscreenImage;
	   private Graphics graphicsTarget;
	   private Texture atlasTexture;
	   /**
	    * Eight slots: 0 the player car, 1 the opponent, 2 to 5 the pit buttons from
	    * createPitButtons, 6 and 7 the flame marker groups. Only slot 0 survives clearScene.
	    */
	   private SceneNode[] carNodes;
	   private FigureNode[] trackSegments;
	   private FigureNode[] roadSegments;
	   /**
	    * Raw bounds per car slot from loadCarBounds, used to scale shadows; carSizes holds the
	    * same three values after toWorldUnits.
	    */
	   private int[][] carBounds;
	   private int[][] carSizes;
	   /**
	    * Scratch float buffers: 16 floats (four points of four values) for carsOverlap and 4 for
	    * isBehindCar. Only setupRace allocates them.
	    */
	   private float[] transformBuffer;
	   private float[] pointBuffer;
	   private Vector3D pointVector;
	   private Texture[] textures;
	   /**
	    * Four rows of up to three part models, loaded once by loadModels. clearScene keeps the
	    * grid, so the setup methods treat a non-null grid as a sign that car 0 already exists.
	    */
	   private FigureNode[][] modelGrid;
	   /**
	    * The colours arrays of the two flame planes built by createFlameMarkers, which
	    * shuffleMarkers hands out at random.
	    */
	   private int[][] markerPixels;
	   /**
	    * viewAngle is the doubled fixed-point angle from updateCamera, which the setup methods use
	    * for the camera distance; baseViewAngle is that angle after scaleAngle, and applyZoom adds
	    * zoomOffset to it.
	    */
	   private int viewAngle;
	   private int baseViewAngle;
	   private int zoomOffset;
	   private int cameraNear;
	   private int cameraFar;
	   private int viewX;
	   private int viewY;
	   private int viewWidth;
	   private int viewHeight;
	   private int viewBaseY;
	   /**
	    * Rises by two with each addSkidmark and is reset only by resetTrackState; once it passes
	    * 8, the skid group stays at eight nodes.
	    */
	   private int skidCount;
	   /**
	    * Left x of the first backdrop tile in the race scene. moveCar keeps it at or below 0, and
	    * initRenderer resets it.
	    */
	   private int scrollOffset;
	   /**
	    * Top of the 128-high backdrop strip in the view, set by setMode.
	    */
	   private int backdropY;
	   private int skyColor;
	   private int fillColor;
	   private int trackIndex;
	   private int opponentIndex;
	   private int playerCarIndex;
	   /**
	    * 0 pit, 1 race, 2 replay, 3 garage, -1 nothing to draw; paint and clearScene branch on it.
	    */
	   private int sceneType;
	   /**
	    * Sideways distance of each skid line from the mark's centre, derived from the player car's
	    * width in setupRace.
	    */
	   private int trackOffset;
	   private int sceneMode;

	   /**
	    * Must run before setScene, because it creates the car slot arrays and the random source
	    * that later methods use. viewWidth is set to half the given width here, but setScene
	    * overwrites it with the scene's own width.
	    */
	   public final void init(GameMidlet m, int width, int height) {
	      this.midlet = m;
	      this.viewWidth = width / 2;
	      this.viewHeight = height;
	      this.worldTransform = new AffineTrans();
	      this.pointVector = new Vector3D();
	      this.carNodes = new SceneNode[8];
	      this.carBounds = new int[8][];
	      this.carSizes = new int[8][];
	      this.scrollOffset = 0;
	      this.random = new Random();
	   }

	   public final int toFixedInt(int x) {
	      return x;
	   }

	   /**
	    * Stores the view rectangle first, because every setup reads viewWidth and viewHeight for
	    * its camera or offscreen image. viewBaseY starts at 0 for setMode. The type is recorded
	    * only after the setup returns.
	    */
	   public final void setScene(int t, int x, int y, int w, int h, int s) {
	      this.viewX = x;
	      this.viewY = y;
	      this.viewWidth = w;
	      this.viewHeight = h;
	      this.viewBaseY = 0;
	      switch(t) {
	      case 0:
	         this.setupPitScene();
	         this.sceneType = 0;
	         break;
	      case 1:
	         this.setupRace();
	         this.sceneType = 1;
	         break;
	      case 2:
	         this.setupReplayScene();
	         this.sceneType = 2;
	         break;
	      case 3:
	         this.setupGarageScene();
	         this.sceneType = 3;
	         break;
	      default:
	         this.sceneType = -1;
	      }

	      // A setup that failed has restarted, which leaves no root group; nothing is drawn then.
	      if (this.rootGroup == null) {
	         this.sceneType = -1;
	      }
	   }

	   /**
	    * Digits 1 to 4 of s, each less one, pick a column in modelGrid rows 0 to 3, so every digit
	    * must lie from 0 to 3. Rows 1 and 2 fall back to column 0 when their digit is 0, so those
	    * two parts are always fitted; rows 0 and 3 are left out on 0. The grid nodes themselves go
	    * into body, while mirror gets copies.
	    */
	   public final void applyCarTexture(int s) {
	      // Only car 0 built from model 0 takes parts. mirror is the rotated copy made as node 5004
	      // in the garage and pit scenes, and it gets its own copy of each part.
	      if (this.playerCarIndex == 0) {
	         NodeGroup body = this.getChild(this.carNodes[0], 2);
	         if (body == null) {
	            return;
	         }

	         Texture tex = body.getTexture();
	         if (tex == null) {
	            return;
	         }

	         NodeGroup mirror = (NodeGroup)body.findById(5004);

	         // Part nodes carry ids 5006 + col + 5 × row, from 5006 to 5023, so this range clears
	         // every fitted part before new ones go in; otherwise a repeated call would add parts
	         // again.
	         for(int id = 5006; id < 5027; ++id) {
	            body.removeChildrenById(id);
	            if (mirror != null) {
	               mirror.removeChildrenById(id);
	            }
	         }

	         // each of the four part slots is packed into s; 0 means no part fitted
	         int idx;
	         if ((idx = NumberUtil.digitAt(s, 1) - 1) > -1) {
	            this.modelGrid[0][idx].setTexture(tex);
	            body.addChild(this.modelGrid[0][idx]);
	            if (mirror != null) {
	               mirror.addChild(this.modelGrid[0][idx].copy());
	            }
	         }

	         if ((idx = NumberUtil.digitAt(s, 2) - 1) > -1) {
	            this.modelGrid[1][idx].setTexture(tex);
	            body.addChild(this.modelGrid[1][idx]);
	            if (mirror != null) {
	               mirror.addChild(this.modelGrid[1][idx].copy());
	            }
	         } else {
	            this.modelGrid[1][0].setTexture(tex);
	            body.addChild(this.modelGrid[1][0]);
	            if (mirror != null) {
	               mirror.addChild(this.modelGrid[1][0].copy());
	            }
	         }

	         if ((idx = NumberUtil.digitAt(s, 3) - 1) > -1) {
	            this.modelGrid[2][idx].setTexture(tex);
	            body.addChild(this.modelGrid[2][idx]);
	            if (mirror != null) {
	               mirror.addChild(this.modelGrid[2][idx].copy());
	            }
	         } else {
	            this.modelGrid[2][0].setTexture(tex);
	            body.addChild(this.modelGrid[2][0]);
	            if (mirror != null) {
	               mirror.addChild(this.modelGrid[2][0].copy());
	            }
	         }

	         if ((idx = NumberUtil.digitAt(s, 4) - 1) > -1) {
	            this.modelGrid[3][idx].setTexture(tex);
	            body.addChild(this.modelGrid[3][idx]);
	            if (mirror != null) {
	               mirror.addChild(this.modelGrid[3][idx].copy());
	            }
	         }
	      }

	   }

	   /**
	    * Loads /mod_<row>_<col>.mbac for four rows of three columns; a missing file leaves its
	    * cell null. Each node is scaled by fixedTwo, like the car body, and numbered 5006 + col +
	    * 5 × row (row 2, column 1 gives 5017), which applyCarTexture's removal loop relies on.
	    */
	   private void loadModels() {
	      this.modelGrid = new FigureNode[4][3];
	      int col = 0;
	      Figure fig = null;

	      for(int row = 0; row < 4; ++row) {
	         while(col < 3) {
	            try {
	               fig = new Figure("/mod_" + row + "_" + col + ".mbac");
	            } catch (IOException ex) {
	               fig = null;
	            }

	            if (fig != null) {
	               this.modelGrid[row][col] = new FigureNode(fig, null);
	               tempVector.x = this.fixedTwo;
	               tempVector.y = this.fixedTwo;
	               tempVector.z = this.fixedTwo;
	               this.modelGrid[row][col].setScale(tempVector);
	               this.modelGrid[row][col].nodeId = 5006 + (col + row * 5);
	            }

	            ++col;
	         }

	         col = 0;
	      }

	   }

	   /**
	    * Shows or hides segment i in both the track and the road group. The two arrays are
	    * parallel, filled by loadTrack from nodes that share the id 9000 + i. An i out of range is
	    * ignored.
	    */
	   public final void setSegmentActive(int i, boolean b) {
	      if (i < this.trackSegments.length && i >= 0) {
	         this.trackSegments[i].visible = b;
	         this.roadSegments[i].visible = b;
	      }

	   }

	   /**
	    * Builds the race backdrop for track i: skyColors[i] gives the top and bottom of a
	    * gradient, and city.png is laid over the bottom of a 128-row strip as wide as the image.
	    * Any exception is swallowed, including an i outside the three entries. trackIndex is
	    * stored first, so it holds i even then. The effect set here uses shading type 0 and no
	    * light.
	    */
	   public final void loadBackdrop(int i) {
	      try {
	         this.trackIndex = i;
	         this.skyColor = -16777216 | skyColors[i][0];
	         this.fillColor = 6447714;
	         Image cityImage;
	         int width = (cityImage = Image.createImage("/city.png")).getWidth();
	         int height = cityImage.getHeight();
	         int[] rgbData = new int[width * height];
	         cityImage.getRGB(rgbData, 0, width, 0, 0, width, height);
	         this.backdropImage = this.createBackdropImage(width, 128, skyColors[i][0], skyColors[i][1], rgbData, width, height);
	         this.effect = new Effect3D();
	         this.effect.setShadingType(0);
	         this.effect.setLight(null);
	      } catch (Exception ex) {
	      }
	   }

	   /**
	    * Returns the stored array itself, so callers share it with the shadow code.
	    */
	   public final int[] getCarBounds(int i) {
	      return this.carBounds[i];
	   }

	   /**
	    * Slot -1 moves the camera instead of a car. The coordinates arrive in fixed point and pass
	    * through toWorldUnits, the same scale that skidmarks and boundary lines use.
	    */
	   public final void setCarPosition(int i, int x, int y, int z) {
	      x = toWorldUnits(x);
	      y = toWorldUnits(y);
	      z = toWorldUnits(z);
	      if (i == -1) {
	         this.camera.setPosition(x, y, z);
	      } else {
	         this.carNodes[i].setPosition(x, y, z);
	      }

	   }

	   /**
	    * Sets an absolute rotation about one axis. The first non-zero of fx, fy and fz, tested in
	    * that order, picks the axis, its sign picks the direction, and d, through scaleAngle,
	    * gives the amount. oriz -1 is the camera. Slots 0 and 1 hold createCar's three-level tree,
	    * so the axis also picks the level: x turns the depth-2 group, y the root, z the depth-1
	    * group. Other slots turn the whole node. With all three zero, the rotation is set to zero.
	    */
	   public final void moveCar(int oriz, int d, int fx, int fy, int fz) {
	      Vector3D v = tempVector;
	      int angle = Matrix3DUtil.scaleAngle(d);
	      v.set(0, 0, 0);
	      if (fx > 0) {
	         v.x = angle;
	      } else if (fx < 0) {
	         v.x = -angle;
	      } else if (fy > 0) {
	         v.y = angle;
	      } else if (fy < 0) {
	         v.y = -angle;
	      } else if (fz > 0) {
	         v.z = angle;
	      } else if (fz < 0) {
	         v.z = -angle;
	      }

	      if (oriz == -1) {
	         if (v.y != 0) {
	            // keep the backdrop scrolling with the camera's yaw
	            this.scrollOffset = (int)(-0.94814813F * FixedMath.toInt(d));
	            // Positive offsets are pulled back in steps of 128, so the first tile starts at or
	            // left of x 0. With toInt(d) = -100 the product is 94.8, cast to 94, then 94 - 128
	            // = -34. Negative offsets are kept as they are.
	            if (this.scrollOffset > 0) {
	               while(this.scrollOffset > 0) {
	                  this.scrollOffset -= 128;
	               }
	            }
	         }

	         this.camera.setRotation(v);
	      } else if (oriz != 0 && oriz != 1) {
	         this.carNodes[oriz].setRotation(v);
	      } else {
	         NodeGroup body = null;
	         if (fx != 0) {
	            body = this.getChild(this.carNodes[oriz], 2);
	         } else if (fy != 0) {
	            body = this.getChild(this.carNodes[oriz], 0);
	         } else {
	            body = this.getChild(this.carNodes[oriz], 1);
	         }

	         body.setRotation(v);
	      }

	   }

	   /**
	    * Works like moveCar but adds to the current angles instead of replacing them. It leaves
	    * the backdrop scroll alone, so a camera yaw applied this way does not move the backdrop.
	    */
	   public final void dragCar(int oriz, int d, int fx, int fy, int fz) {
	      Vector3D v = tempVector;
	      d = Matrix3DUtil.scaleAngle(d);
	      v.set(0, 0, 0);
	      if (fx > 0) {
	         v.x = d;
	      } else if (fx < 0) {
	         v.x = -d;
	      } else if (fy > 0) {
	         v.y = d;
	      } else if (fy < 0) {
	         v.y = -d;
	      } else if (fz > 0) {
	         v.z = d;
	      } else if (fz < 0) {
	         v.z = -d;
	      }

	      if (oriz == -1) {
	         this.camera.addAngle(v);
	      } else if (oriz != 0 && oriz != 1) {
	         this.carNodes[oriz].addAngle(v);
	      } else {
	         NodeGroup body = null;
	         if (fx != 0) {
	            body = this.getChild(this.carNodes[oriz], 2);
	         } else if (fy != 0) {
	            body = this.getChild(this.carNodes[oriz], 0);
	         } else {
	            body = this.getChild(this.carNodes[oriz], 1);
	         }

	         body.addAngle(v);
	      }

	   }

	   /**
	    * Only the upper bound is checked; empty slots are skipped.
	    */
	   public final void setCarActive(int i, boolean b) {
	      if (i < this.carNodes.length && this.carNodes[i] != null) {
	         this.carNodes[i].visible = b;
	      }

	   }

	   /**
	    * Returns false for an empty slot or an index past the end.
	    */
	   public final boolean isCarActive(int i) {
	      return i < this.carNodes.length && this.carNodes[i] != null ? this.carNodes[i].visible : false;
	   }

	   /**
	    * Lays one pair of skid lines between two fixed-point points. A template copy is centred
	    * between the points, turned along the segment and stretched to its length; then it and a
	    * copy are shifted sideways by plus and minus (trackOffset - trackCenterOffset). The marks
	    * sit at height 0, although the y values count in the length.
	    */
	   public final void addSkidmark(int x0, int y0, int z0, int x1, int y1, int z1, int i) {
	      // Each call adds two nodes. From the fifth call after a reset, the count exceeds 8, so
	      // the two oldest nodes (index 0, twice) are dropped first and the group stays at eight
	      // nodes.
	      this.skidCount += 2;
	      if (this.skidCount > 8) {
	         this.skidGroup.removeChild(this.skidGroup.getChild(0));
	         this.skidGroup.removeChild(this.skidGroup.getChild(0));
	      }

	      // From here on x1, y1 and z1 are the deltas from the first point to the second, and
	      // length is the length of that delta.
	      x1 -= x0;
	      y1 -= y0;
	      z1 -= z0;
	      // The squared length is summed in fixed point and then square-rooted. The z scale below
	      // is this length times fixedTwo.
	      int length = FixedMath.multiply(x1, x1) + FixedMath.multiply(y1, y1) + FixedMath.multiply(z1, z1);
	      length = FixedMath.sqrt(length);
	      FigureNode s = (FigureNode)this.skidmarkTemplate.copy();
	      // Centre point is x0 + x1 / 2, since dividing by 8192 halves a 4096-scale value. This
	      // position only feeds computeTransform below and is replaced before the node is added.
	      s.setPosition(toWorldUnits(x0 + FixedMath.divide(x1, 8192)), 0, toWorldUnits(z0 + FixedMath.divide(z1, 8192)));
	      int oriy;
	      // A zero z delta cannot be divided into x, so the angle is taken straight from the sign
	      // of x.
	      if (z1 == 0) {
	         if (x1 > 0) {
	            oriy = -Matrix3DUtil.scaleAngle(368640);
	         } else {
	            oriy = Matrix3DUtil.scaleAngle(368640);
	         }
	      } else {
	         oriy = FixedMath.atan(FixedMath.divide(x1, z1));
	         oriy = Matrix3DUtil.scaleAngle(oriy);
	      }

	      // bring the angle into the quadrant given by the signs of x and z
	      if (z1 > 0) {
	         // Both z > 0 branches come to oriy - 737280, since -368640 - (368640 - oriy) equals
	         // that. With z <= 0 and x < 0 the result is oriy - 1474560; with z <= 0 and x >= 0,
	         // oriy is kept.
	         if (x1 > 0) {
	            oriy = -368640 - (368640 - oriy);
	         } else {
	            oriy = -737280 + oriy;
	         }
	      } else if (x1 < 0) {
	         oriy = -1105920 - (368640 - oriy);
	      }

	      tempVector.x = 0;
	      tempVector.y = oriy;
	      tempVector.z = 0;
	      s.setRotation(tempVector);
	      // The transform is captured after rotation and position are set but before the length
	      // scale, so it does not carry that scale when it places the side offsets below.
	      s.computeTransform(this.worldTransform);
	      tempVector.x = this.skidWidth;
	      tempVector.y = 4096;
	      tempVector.z = FixedMath.multiply(length, this.fixedTwo);
	      s.setScale(tempVector);
	      // The offset runs along the mark's local x and is carried into world space by
	      // worldTransform; the copy below uses the negated offset for the other side.
	      this.pointVector.x = this.trackOffset - this.trackCenterOffset;
	      this.pointVector.y = 0;
	      this.pointVector.z = 0;
	      // transform returns a vector, which replaces pointVector itself.
	      this.pointVector = this.worldTransform.transform(this.pointVector);
	      s.setPosition(this.pointVector.x, this.pointVector.y, this.pointVector.z);
	      this.skidGroup.addChild(s);
	      SceneNode s1 = s.copy();
	      this.pointVector.x = -(this.trackOffset - this.trackCenterOffset);
	      this.pointVector.y = 0;
	      this.pointVector.z = 0;
	      this.pointVector = this.worldTransform.transform(this.pointVector);
	      s1.setPosition(this.pointVector.x, this.pointVector.y, this.pointVector.z);
	      this.skidGroup.addChild(s1);
	   }

	   /**
	    * Draws the current scene onto g, or into the offscreen image when one exists and then
	    * copies that image to (viewX, viewY). Pit, replay and garage clear the view with
	    * fillColor. The race paints sky above the backdrop's lower edge, ground below it, and the
	    * backdrop tiles over both. Scene type -1 gets neither a fill nor a 3D pass.
	    */
	   public final void paint(Graphics g) {
	      Graphics imgGfx = this.graphicsTarget != null ? this.graphicsTarget : g;
	      switch(this.sceneType) {
	      case 0:
	      case 2:
	      case 3:
	         imgGfx.setColor(this.fillColor);
	         imgGfx.fillRect(0, 0, this.viewWidth, this.viewHeight);
	         break;
	      case 1:
	         if (this.backdropImage != null) {
	            int cx = this.scrollOffset;
	            imgGfx.setColor(this.skyColor);
	            // Sky fills down to backdropY + 128, the backdrop's lower edge; ground fills below.
	            imgGfx.fillRect(0, 0, this.viewWidth, this.backdropY + 128);
	            imgGfx.setColor(this.fillColor);
	            imgGfx.fillRect(0, this.backdropY + 128, this.viewWidth, this.viewHeight);

	            // Tiles repeat every 128 pixels from scrollOffset until the view width is covered.
	            // Anchor 20 is TOP | LEFT.
	            while(cx < this.viewWidth) {
	               imgGfx.drawImage(this.backdropImage, cx, this.backdropY, 20);
	               cx += 128;
	            }
	         }
	         break;
	      default:
	         break;
	      }

	      if (this.sceneType != -1) {
	         // Rendering errors are swallowed, and the finally still releases the Graphics, so
	         // each bind is matched by a release.
	         try {
	            if (this.rootGroup != null) {
	               this.renderer.bind(imgGfx);
	               this.rootGroup.render(this.renderer, this.camera, this.effect, 0, 0);
	               this.renderer.flush();
	            }
	         } catch (Exception ex) {
	         } finally {
	            this.renderer.release(imgGfx);
	         }

	         if (this.offscreenImage != null) {
	            g.drawImage(this.offscreenImage, this.viewX, this.viewY, 20);
	         }
	      }

	      // Leaves the caller's Graphics colour set to black.
	      g.setColor(0);
	   }

	   /**
	    * Drops every reference and requests garbage collection. Unlike clearScene, it calls no
	    * release or dispose on the nodes, renderer or textures. carNodes is null afterwards, so
	    * init has to run again before another scene is set.
	    */
	   public final void release() {
	      this.camera = null;
	      this.renderer = null;
	      this.rootGroup = null;
	      this.trackGroup = null;
	      this.roadGroup = null;
	      this.skidmarkTemplate = null;
	      this.skidGroup = null;
	      this.worldTransform = null;
	      this.midlet = null;
	      this.random = null;
	      this.trainingGroup = null;
	      this.effect = null;
	      this.backdropImage = null;
	      this.offscreenImage = null;
	      this.graphicsTarget = null;
	      this.atlasTexture = null;
	      this.carNodes = null;
	      this.trackSegments = null;
	      this.roadSegments = null;
	      this.carBounds = null;
	      this.carSizes = null;
	      this.transformBuffer = null;
	      this.pointBuffer = null;
	      this.pointVector = null;
	      this.textures = null;
	      this.modelGrid = null;
	      this.markerPixels = null;
	      System.gc();
	   }

	   /**
	    * Only clears the scene; nothing is rebuilt here. The setup methods call this on failure
	    * with their own scene type.
	    */
	   public final void restart(int s) {
	      this.clearScene(s);
	   }

	   /**
	    * Tears down the current scene and keeps only car 0 and the part models for the next one.
	    * It reads the current type, marks the manager empty so later paint calls skip the 3D pass,
	    * and removes the scene's extra nodes. Then it releases the other car slots, renderer,
	    * camera, root, textures and buffers. Car 0 must exist, and after a race skidGroup must
	    * too, since resetTrackState empties it.
	    */
	   public final void clearScene(int nxt) {
	      int _cur = this.sceneType;
	      this.sceneType = -1;
	      NodeGroup obj = (NodeGroup)this.carNodes[0];
	      switch(_cur) {
	      case 0:
	      case 3:
	         SceneNode backdrop = null;
	         // Garage and pit hang the backdrop sprite (5005) and the mirrored copy (5004) inside
	         // car 0; the sprite is released, the mirror only detached.
	         if ((backdrop = obj.findById(5005)) != null) {
	            obj.removeChild(backdrop);
	            backdrop.release();
	         }

	         SceneNode mirror = null;
	         if ((mirror = obj.findById(5004)) != null) {
	            obj.removeChild(mirror);
	         }
	         break;
	      case 1:
	         // After a race, the player shadow (5002) and the flame group (5007) come off car 0,
	         // and the four pit buttons are detached and released. The loop further down clears
	         // their slots.
	         SceneNode node = null;
	         if ((node = obj.findById(5002)) != null) {
	            obj.removeChild(node);
	            node.release();
	         }

	         node = null;
	         if ((node = obj.findById(5007)) != null) {
	            obj.removeChild(node);
	            node.release();
	         }

	         for(int i = 0; i < 4; ++i) {
	            SceneNode parent = null;
	            if (this.carNodes[2 + i] != null && (parent = this.carNodes[2 + i].parent) != null) {
	               ((NodeGroup)parent).removeChild(this.carNodes[2 + i]);
	               this.carNodes[2 + i].release();
	            }
	         }

	         this.backdropImage = null;
	         this.markerPixels = null;
	         if (this.roadGroup != null) {
	            this.roadGroup.release();
	            this.roadGroup = null;
	         }

	         if (this.trackGroup != null) {
	            this.trackGroup.release();
	            this.trackGroup = null;
	         }

	         if (this.trainingGroup != null) {
	            this.trainingGroup.release();
	            this.trainingGroup = null;
	         }

	         // Needs skidGroup, which is released only further down.
	         this.resetTrackState();
	         break;
	      default:
	         break;
	      }

	      NodeGroup p = null;
	      // Car 0 leaves its parent here, so it is no longer a child of the root group released
	      // below.
	      if ((p = (NodeGroup)this.carNodes[0].parent) != null) {
	         p.removeChild(this.carNodes[0]);
	      }

	      for(int s = 0; s < this.carNodes.length; ++s) {
	         if (s != 0 && this.carNodes[s] != null) {
	            this.carNodes[s].release();
	            this.carNodes[s] = null;
	         }
	      }

	      // With d of 0, these calls reset in turn the rotation of each level of car 0's tree:
	      // depth 2 (x), root (y) and depth 1 (z). Position is then cleared on the root and on the
	      // depth-2 group.
	      this.moveCar(0, 0, 4096, 0, 0);
	      this.moveCar(0, 0, 0, 4096, 0);
	      this.moveCar(0, 0, 0, 0, 4096);
	      this.carNodes[0].setPosition(0, 0, 0);
	      this.getChild(this.carNodes[0], 2).setPosition(0, 0, 0);
	      if (this.renderer != null) {
	         this.renderer.dispose();
	         this.renderer = null;
	      }

	      if (this.camera != null) {
	         this.camera.release();
	         this.camera = null;
	      }

	      if (this.rootGroup != null) {
	         this.rootGroup.release();
	         this.rootGroup = null;
	      }

	      this.effect = null;
	      System.gc();
	      // Only a race builds the atlas, so only then is it disposed.
	      switch(_cur) {
	      case 1:
	         if (this.atlasTexture != null) {
	            this.atlasTexture.dispose();
	            this.atlasTexture = null;
	         }
	         break;
	      default:
	         break;
	      }

	      if (this.skidmarkTemplate != null) {
	         this.skidmarkTemplate.release();
	         this.skidmarkTemplate = null;
	      }

	      if (this.skidGroup != null) {
	         this.skidGroup.release();
	         this.skidGroup = null;
	      }

	      // trackSegments and roadSegments have the same length, both set in loadTrack.
	      if (this.trackSegments != null) {
	         for(int c = 0; c < this.trackSegments.length; ++c) {
	            if (this.trackSegments[c] != null) {
	               this.trackSegments[c].release();
	               this.trackSegments[c] = null;
	            }

	            if (this.roadSegments[c] != null) {
	               this.roadSegments[c].release();
	               this.roadSegments[c] = null;
	            }
	         }

	         this.trackSegments = null;
	         this.roadSegments = null;
	      }

	      this.transformBuffer = null;
	      this.pointBuffer = null;
	      // Textures from loadTextures are disposed one by one before the array is dropped.
	      if (this.textures != null) {
	         for(int i = 0; i < this.textures.length; ++i) {
	            if (this.textures[i] != null) {
	               this.textures[i].dispose();
	            }
	         }

	         this.textures = null;
	      }

	      this.offscreenImage = null;
	      this.graphicsTarget = null;
	   }

	   /**
	    * Empties the skid group from the last child down, so the remaining indices do not shift
	    * during removal. It also resets the count that addSkidmark trims on and shows cars 0 and 1
	    * again.
	    */
	   public final void resetTrackState() {
	      for(int i = this.skidGroup.getChildCount() - 1; i >= 0; --i) {
	         this.skidGroup.removeChild(this.skidGroup.getChild(i));
	      }

	      this.skidCount = 0;
	      if (this.carNodes[0] != null) {
	         this.carNodes[0].visible = true;
	      }

	      if (this.carNodes[1] != null) {
	         this.carNodes[1].visible = true;
	      }

	   }

	   /**
	    * Tests whether box c0 touches box c1 in the x-z plane. c1 is a rectangle of half its width
	    * and half its length around the origin, in float world units. c0's corners are converted
	    * the same way and moved by the transform between the two car nodes. An edge of c0 counts
	    * as a hit unless both its ends lie beyond the same side. c0.corners must hold at most 16
	    * values to fit transformBuffer.
	    */
	   public final boolean carsOverlap(CollisionBox c0, CollisionBox c1) {
	      AffineTrans rvm = relativeTrans;
	      float xMax;
	      float xMin = -(xMax = FixedMath.toFloat(toWorldUnits(c1.width)) / 2.0F);
	      float zMax;
	      float zMin = -(zMax = FixedMath.toFloat(toWorldUnits(c1.length)) / 2.0F);
	      int[] co = c0.corners;

	      for(int i = 0; i < co.length; ++i) {
	         this.transformBuffer[i] = FixedMath.toFloat(toWorldUnits(co[i]));
	      }

	      // bring the corners of c0 into the local space of c1 and test each edge against its box
	      this.carNodes[c0.nodeIndex].applyParentTo(this.carNodes[c1.nodeIndex], rvm);
	      Matrix3DUtil.transformVertices(rvm, this.transformBuffer, 4, 0);

	      // Edge i runs from point i to point i + 1, and for i = 3 the modulo wraps (0 + 16) % 16
	      // to 0, closing the outline. Ends with codes 8 (left) and 4 (right) share no bit, so an
	      // edge spanning the box returns true. Codes 8 and 8 share the left bit, so the next edge
	      // is tried.
	      for(int i = 0; i < 4; ++i) {
	         float x0 = this.transformBuffer[0 + i * 4];
	         float z0 = this.transformBuffer[2 + i * 4];
	         float x1 = this.transformBuffer[(0 + (i + 1) * 4) % this.transformBuffer.length];
	         float z1 = this.transformBuffer[(2 + (i + 1) * 4) % this.transformBuffer.length];
	         int oc1 = this.computeOutcode(x0, z0, xMin, xMax, zMin, zMax);
	         int oc2 = this.computeOutcode(x1, z1, xMin, xMax, zMin, zMax);
	         if (oc1 == 0 && oc2 == 0) {
	            return true;
	         }

	         if ((oc1 & oc2) == 0) {
	            return true;
	         }
	      }

	      return false;
	   }

	   /**
	    * Returns true when (x1, z1) lies on the negative-x side of the car in the car's own frame.
	    * The car's world transform is inverted in place, and the point, with w of 4096, is carried
	    * into that frame. The coordinates are used as given, with no toWorldUnits step.
	    * worldTransform is left inverted.
	    */
	   public final boolean isBehindCar(CollisionBox c, int x1, int z1) {
	      boolean ret = false;
	      this.pointBuffer[0] = 0.0F;
	      this.pointBuffer[1] = 0.0F;
	      this.pointBuffer[2] = 0.0F;
	      this.pointBuffer[3] = 4096.0F;
	      this.carNodes[c.nodeIndex].computeTransform(this.worldTransform);
	      Matrix3DUtil.transformVertices(this.worldTransform, this.pointBuffer, 4, 0);
	      Matrix3DUtil.invert(this.worldTransform);
	      this.pointBuffer[0] = (float)x1;
	      this.pointBuffer[1] = 0.0F;
	      this.pointBuffer[2] = (float)z1;
	      this.pointBuffer[3] = 4096.0F;
	      Matrix3DUtil.transformVertices(this.worldTransform, this.pointBuffer, 4, 0);
	      if (this.pointBuffer[0] < 0.0F) {
	         ret = true;
	      }

	      return ret;
	   }

	   /**
	    * Each call moves the zoom by one zoomStep, outward when out is true, and resets the
	    * perspective with the stored near and far planes. Zooming out also jitters the camera
	    * sideways by a random amount drawn from GameData.random.
	    */
	   public final void applyZoom(boolean out) {
	      // zoomOffset is kept within 0..zoomLimit and added to baseViewAngle, the base angle set by
	      // updateCamera.
	      if (out) {
	         this.zoomOffset += zoomStep;
	         if (this.zoomOffset > zoomLimit) {
	            this.zoomOffset = zoomLimit;
	         }

	         this.camera.setPerspective(this.baseViewAngle + this.zoomOffset, this.cameraNear, this.cameraFar);
	      } else if (!out) {
	         this.zoomOffset -= zoomStep;
	         if (this.zoomOffset < 0) {
	            this.zoomOffset = 0;
	         }

	         this.camera.setPerspective(this.baseViewAngle + this.zoomOffset, this.cameraNear, this.cameraFar);
	      }

	      if (out) {
	         // nextInt() can be negative, so % 2 gives -1, 0 or 1, and only 1 flips the sign. The
	         // second remainder keeps the size strictly between -shakeAmplitude and
	         // shakeAmplitude, so it can flip the sign again.
	         int v = GameData.random.nextInt() % 2 == 1 ? -1 : 1;
	         v *= GameData.random.nextInt() % shakeAmplitude;
	         this.camera.translate(v, 0, 0);
	      }

	   }

	   /**
	    * Builds a body texture for car model b with colours c and decals d, then puts it on car
	    * slot a.
	    */
	   public final void applyTextures(int a, int b, int[] c, int[][] d) {
	      Texture tex = this.buildCarTexture(b, c, d);
	      this.replaceTexture(a, tex);
	   }

	   /**
	    * Prebuilds m body textures for the current opponentIndex, one per entry of mPar, with
	    * decals from dPar when dPar is given; applyTrackTexture later picks one of them.
	    */
	   public final void loadTextures(int m, int[][] mPar, int[][][] dPar) {
	      this.textures = null;
	      System.gc();
	      this.textures = new Texture[m];

	      for(int i = 0; i < m; ++i) {
	         if (dPar == null) {
	            this.textures[i] = this.buildCarTexture(this.opponentIndex, mPar[i], null);
	         } else {
	            this.textures[i] = this.buildCarTexture(this.opponentIndex, mPar[i], dPar[i]);
	         }
	      }

	   }

	   /**
	    * Puts prebuilt texture i on car slot 1 through replaceTexture, so the kept nodes on that
	    * car retain their own textures.
	    */
	   public final void applyTrackTexture(int i) {
	      this.replaceTexture(1, this.textures[i]);
	   }

	   /**
	    * Detaches all four pit buttons, then hangs button animStage (0 to 3) under car slot 1; -1
	    * leaves none attached. The buttons exist only after setupRace.
	    */
	   public final void setPitSlot(int slot, int animStage) {
	      for(int i = 0; i < 4; ++i) {
	         if (this.carNodes[2 + i].parent != null) {
	            ((NodeGroup)this.carNodes[2 + i].parent).removeChild(this.carNodes[2 + i]);
	         }
	      }

	      if (animStage != -1) {
	         ((NodeGroup)this.carNodes[1]).addChild(this.carNodes[2 + animStage]);
	      }

	   }

	   /**
	    * Flips the visibility of training markers from id 5009 upward and stops at the first
	    * missing id. setupRace numbers the markers consecutively, so every marker is reached.
	    */
	   public final void toggleTrainingMarkers() {
	      if (this.trainingGroup != null) {
	         int id = 5009;

	         for(SceneNode child = this.trainingGroup.findById(5009); child != null; child = this.trainingGroup.findById(++id)) {
	            child.visible = !child.visible;
	         }

	      }
	   }

	   public final void addBoundaryLine(int x, int y, int z, int pz) {
	      // Width is the span between x and y less GameConfig.wallMargin, scaled by fixedTwo.
	      // The line sits half that span past x, at depth pz. An IOException adds no line.
	      int fx = FixedMath.multiply(Math.abs(x - y) - GameConfig.wallMargin, this.fixedTwo);
	      // With x = 4096 and y = 12288 the span is 8192 and half of it is 4096, so the line
	      // centre lies at toWorldUnits(8192).
	      int fz = toWorldUnits(x + FixedMath.divide(Math.abs(x - y), 8192));

	      try {
	         SceneNode s = new FigureNode(new Figure("/lapline.mbac"), null);
	         tempVector.x = fx;
	         tempVector.y = 4096;
	         tempVector.z = this.lapLineDepth;
	         s.setScale(tempVector);
	         s.setPosition(fz, 0, toWorldUnits(pz));
	         this.trackGroup.addChild(s);
	      } catch (IOException ex) {
	      } catch (RuntimeException ex) {
	         // Any runtime failure, such as no trackGroup outside a race, is reported as fatal.
	         this.midlet.onFatalError();
	      }
	   }

	   /**
	    * Car 0 maps to flame group slot 6 and car 1 to slot 7; other ids are ignored.
	    */
	   public final void setPitMarkerActive(int carId, boolean val) {
	      if (carId == 0) {
	         this.carNodes[6].visible = val;
	      } else if (carId == 1) {
	         this.carNodes[7].visible = val;
	      }

	   }

	   /**
	    * Gives each of the two flame planes one of the two saved colour arrays at random, so both
	    * planes can get the same array. Math.abs keeps the index non-negative; for
	    * Integer.MIN_VALUE the remainder is still 0.
	    */
	   public final void shuffleMarkers(int carId) {
	      NodeGroup car = (NodeGroup)this.carNodes[carId == 0 ? 6 : 7];
	      MeshNode disp = (MeshNode)car.getChild(0);
	      int idx = Math.abs(this.random.nextInt()) % 2;
	      disp.colors = this.markerPixels[idx];
	      disp = (MeshNode)car.getChild(1);
	      idx = Math.abs(this.random.nextInt()) % 2;
	      disp.colors = this.markerPixels[idx];
	   }

	   /**
	    * Builds the race in this order: models and car 0 if needed, float buffers, renderer and
	    * optional offscreen image, root group, atlas, track, camera, player and optional opponent
	    * with shadows, flame markers, pit buttons, skid group and, in training races, markers
	    * along a path. Any exception or out-of-memory error tears down with restart(1) and reports
	    * a fatal error.
	    */
	   private void setupRace() {
	      try {
	         if (this.modelGrid == null) {
	            this.loadModels();
	            this.carNodes[0] = this.createCar(0, this.midlet.selectedCar);
	         }

	         // Race type 1 rebuilds car 0 when it was made from a model other than the selected
	         // car.
	         if (this.midlet.career.getRaceType(this.midlet.currentRace) == 1 && this.playerCarIndex != this.midlet.selectedCar) {
	            this.carNodes[0] = this.createCar(0, this.midlet.selectedCar);
	         }

	         this.transformBuffer = new float[16];
	         this.pointBuffer = new float[4];
	         this.initRenderer();
	         // An offscreen image is used only when the view does not start at y 0; paint then
	         // copies it to (viewX, viewY).
	         if (this.viewY != 0) {
	            this.offscreenImage = Image.createImage(this.viewWidth, this.viewHeight);
	            this.graphicsTarget = this.offscreenImage.getGraphics();
	         }

	         this.rootGroup = new NodeGroup();
	         // The atlas must exist before createFlameMarkers, createPitButtons and the
	         // training marker below, which all take their texels from it.
	         this.createFontTexture();
	         Texture trackTexture = this.loadTrack(this.midlet.currentTrack);
	         this.camera = new Camera();
	         // setMode needs the camera, so the camera is created first; mode 0 also sets
	         // backdropY and the camera perspective.
	         this.setMode(0);
	         this.carNodes[0].visible = true;
	         NodeGroup cart = this.getChild(this.carNodes[0], 2);
	         this.rootGroup.addChild(this.carNodes[0]);
	         FigureNode fig;
	         (fig = this.createCarShadow(0, true)).nodeId = 5002;
	         // The player's shadow goes first in car 0's depth-2 group, with id 5002, which
	         // clearScene removes.
	         cart.insertChild(fig, 0);
	         // trackOffset is half the car's width less that half divided by 3.5: a width of 100
	         // gives 50, then 50 - 14 = 36.
	         this.trackOffset = FixedMath.divide(this.carSizes[0][0], 8192);
	         this.trackOffset -= FixedMath.divide(this.trackOffset, trackCenterDivisor);
	         // opponentIndex is 1 when the race names no opponent car (-1); otherwise it is the
	         // car number mod 2 plus 1, which gives 1 or 2 for non-negative numbers.
	         if (this.midlet.career.getOpponentCount(this.midlet.currentRace) > 0) {
	            if (this.midlet.career.getOpponentCar(this.midlet.currentRace) == -1) {
	               this.opponentIndex = 1;
	            } else {
	               this.opponentIndex = this.midlet.career.getOpponentCar(this.midlet.currentRace) % 2 + 1;
	            }

	            NodeGroup opponent;
	            (opponent = this.createCar(1, this.opponentIndex)).visible = true;
	            // The opponent's shadow is a copy of the player's, rescaled to the opponent's raw
	            // bounds and given id 5003.
	            SceneNode shadow = fig.copy();
	            tempVector.x = FixedMath.multiply(this.carBounds[1][0], this.fixedTwo);
	            tempVector.y = 4096;
	            tempVector.z = FixedMath.multiply(this.carBounds[1][2], this.fixedTwo);
	            shadow.setScale(tempVector);
	            shadow.nodeId = 5003;
	            this.getChild(opponent, 2).insertChild(shadow, 0);
	            // Index 1 places the opponent between the road group and the track group that
	            // loadTrack added.
	            this.rootGroup.insertChild(opponent, 1);
	         }

	         this.createFlameMarkers();
	         // Flame group 6 goes first in car 0's inner group, offset sideways by the car width
	         // over markerSideDivisor (4 in fixed point), raised by markerHeight, and placed at
	         // minus half the car length in z.
	         this.getChild(this.carNodes[0], 2).insertChild(this.carNodes[6], 0);
	         this.carNodes[6].setPosition(FixedMath.divide(this.carSizes[0][0], markerSideDivisor), markerHeight, -FixedMath.divide(this.carSizes[0][2], 8192));
	         if (this.midlet.career.getOpponentCount(this.midlet.currentRace) > 0) {
	            this.getChild(this.carNodes[1], 2).addChild(this.carNodes[7]);
	            this.carNodes[7].setPosition(FixedMath.divide(this.carSizes[1][0], markerSideDivisor), markerHeight, -FixedMath.divide(this.carSizes[1][2], 8192));
	         }

	         // The buttons fill car slots 2 to 5 but stay detached until setPitSlot.
	         this.createPitButtons();
	         this.skidmarkTemplate = this.createSkidmark(0, trackTexture);
	         this.skidGroup = new NodeGroup();
	         this.rootGroup.addChild(this.skidGroup);
	         if (this.midlet.career.isTraining(this.midlet.currentRace)) {
	            // The path resource name uses the one-based track number and training index. The
	            // marker template takes its texels from the atlas, so createFontTexture must
	            // already have run.
	            Rope rope = new Rope(this.midlet.currentTrack + 1 + "_training_" + (this.midlet.career.getTrainingIndex(this.midlet.currentRace) + 1), 14);
	            FigureNode marker = this.createTrainingMarker(this.atlasTexture);
	            this.trainingGroup = new NodeGroup();

	            // Each marker copy sits at a path point converted to world units and is numbered
	            // 5009 + i for toggleTrainingMarkers. It is added to both trainingGroup and
	            // rootGroup.
	            for(int i = 0; i < rope.count; ++i) {
	               SceneNode d;
	               (d = marker.copy()).setPosition(toWorldUnits(rope.getX(i)), 0, toWorldUnits(rope.getZ(i)));
	               d.nodeId = 5009 + i;
	               this.trainingGroup.addChild(d);
	               this.rootGroup.addChild(d);
	            }

	            rope.release();
	         }
	      } catch (OutOfMemoryError ex) {
	         this.restart(1);
	         this.midlet.onFatalError();
	      } catch (Exception ex) {
	         this.restart(1);
	         this.midlet.onFatalError();
	      }

	   }

	   /**
	    * Loads the shadow model and scales it to car slot i's raw bounds times fixedTwo in x and
	    * z, with one (4096) in y; h sets transparency. If the model cannot be loaded, the fatal
	    * handler runs and null is returned.
	    */
	   private FigureNode createCarShadow(int i, boolean h) {
	      FigureNode fig = null;

	      try {
	         fig = new FigureNode(new Figure("/carshadow.mbac"), null);
	         tempVector.x = FixedMath.multiply(this.carBounds[i][0], this.fixedTwo);
	         tempVector.y = 4096;
	         tempVector.z = FixedMath.multiply(this.carBounds[i][2], this.fixedTwo);
	         fig.setScale(tempVector);
	         fig.transparent = h;
	      } catch (IOException ex) {
	         this.midlet.onFatalError();
	      } catch (RuntimeException ex) {
	         this.midlet.onFatalError();
	      }

	      return fig;
	   }

	   /**
	    * Template for addSkidmark: the skidmark model, textured with the track texture, scaled by
	    * fixedTwo on every axis and transparent.
	    */
	   private FigureNode createSkidmark(int i, Texture texture) {
	      FigureNode fignode = null;

	      try {
	         fignode = new FigureNode(new Figure("/skidmark.mbac"), null);
	         fignode.setTexture(texture);
	         tempVector.x = this.fixedTwo;
	         tempVector.y = this.fixedTwo;
	         tempVector.z = this.fixedTwo;
	         fignode.setScale(tempVector);
	         fignode.transparent = true;
	      } catch (IOException ex) {
	         this.midlet.onFatalError();
	      } catch (RuntimeException ex) {
	         this.midlet.onFatalError();
	      }

	      return fignode;
	   }

	   /**
	    * Training marker template, scaled by markerWidth and markerDepth with one in y and
	    * textured from the atlas.
	    */
	   private FigureNode createTrainingMarker(Texture texture) {
	      FigureNode fignode = null;

	      try {
	         fignode = new FigureNode(new Figure("/trainingmarker.mbac"), null);
	         tempVector.x = this.markerWidth;
	         tempVector.y = 4096;
	         tempVector.z = this.markerDepth;
	         fignode.setScale(tempVector);
	         fignode.setTexture(texture);
	      } catch (IOException ex) {
	         this.midlet.onFatalError();
	      } catch (RuntimeException ex) {
	         this.midlet.onFatalError();
	      }

	      return fignode;
	   }

	   /**
	    * Shows car 0 alone in an offscreen view, tilted about x by replayCarTilt and framed by the
	    * camera distance below. A selected car other than 0 is replaced by model 0 and the
	    * selection is reset to 0. The later rebuild check therefore fires only when car 0 was last
	    * built from another model. Failure tears down with restart(2).
	    */
	   private void setupReplayScene() {
	      try {
	         if (this.modelGrid == null) {
	            this.loadModels();
	            // createCar stores the new tree in carNodes[0] itself, so the return value is not
	            // needed here.
	            this.createCar(0, 0);
	         }

	         if (this.midlet.selectedCar != 0) {
	            this.carNodes[0] = this.createCar(0, 0);
	            this.midlet.selectedCar = 0;
	         }

	         this.initRenderer();
	         this.offscreenImage = Image.createImage(this.viewWidth, this.viewHeight);
	         this.graphicsTarget = this.offscreenImage.getGraphics();
	         this.rootGroup = new NodeGroup();
	         this.fillColor = 7816192;
	         this.effect = new Effect3D();
	         this.camera = new Camera();
	         this.cameraNear = 256;
	         this.cameraFar = 16000;
	         this.updateCamera((int)((float)this.viewWidth * 0.5F), (int)((float)this.viewHeight * 0.5F), this.viewWidth, this.viewHeight);
	         if (this.playerCarIndex != this.midlet.selectedCar) {
	            this.carNodes[0] = this.createCar(0, this.midlet.selectedCar);
	         }

	         tempVector.x = replayCarTilt;
	         tempVector.y = 0;
	         tempVector.z = 0;
	         this.getChild(this.carNodes[0], 0).addAngle(tempVector);
	         this.carNodes[0].visible = true;
	         this.rootGroup.addChild(this.carNodes[0]);
	         // The camera distance is half the car's stored z value divided by the tangent of half
	         // the view angle, so that value fits the view. This must follow updateCamera, which
	         // sets viewAngle.
	         int dist = FixedMath.divide(this.carSizes[0][2], 8192);
	         dist = FixedMath.divide(dist, FixedMath.tan(FixedMath.divide(this.viewAngle, 8192), true));
	         this.camera.setPosition(replayCamX, replayCamY, replayCamZ + dist);
	      } catch (OutOfMemoryError ex) {
	         this.restart(2);
	         this.midlet.onFatalError();
	      } catch (Exception ex) {
	         this.restart(2);
	         this.midlet.onFatalError();
	      }

	   }

	   /**
	    * Hangs a flat backdrop sprite (id 5005) and a copy of the car's inner group turned about z
	    * (id 5004) under that group. The screen centre is at 0.4 of the view height, the car is
	    * tilted by garageCarTilt, and drawing goes straight to the target Graphics with no
	    * offscreen image. Failure tears down with restart(3).
	    */
	   private void setupGarageScene() {
	      try {
	         if (this.modelGrid == null) {
	            this.loadModels();
	            this.createCar(0, 0);
	         }

	         this.initRenderer();
	         this.rootGroup = new NodeGroup();
	         this.fillColor = -8470816;
	         this.effect = new Effect3D();
	         this.camera = new Camera();
	         this.cameraNear = 256;
	         this.cameraFar = 16000;
	         this.updateCamera((int)((float)this.viewWidth * 0.5F), (int)((float)this.viewHeight * 0.4F), this.viewWidth, this.viewHeight);
	         // Same distance rule as the replay scene, applied to backdropWidth after taking
	         // out the fixedTwo model scale. The backdrop sprite below is scaled by
	         // backdropWidth.
	         int dist = FixedMath.divide(backdropWidth, this.fixedTwo);
	         dist = FixedMath.divide(dist, 8192);
	         dist = FixedMath.divide(dist, FixedMath.tan(FixedMath.divide(this.viewAngle, 8192), true));
	         this.camera.setPosition(garageCamX, garageCamY, garageCamZ + dist);
	         if (this.playerCarIndex != this.midlet.selectedCar) {
	            this.carNodes[0] = this.createCar(0, this.midlet.selectedCar);
	         }

	         tempVector.x = garageCarTilt;
	         tempVector.y = 0;
	         tempVector.z = 0;
	         this.getChild(this.carNodes[0], 0).addAngle(tempVector);
	         this.carNodes[0].visible = true;
	         NodeGroup val = this.getChild(this.carNodes[0], 2);
	         // The sprite's y scale is 0, which flattens it onto x and z before the pitTilt turn
	         // about x.
	         SceneNode bs = this.loadSprite("/garage.png", true);
	         tempVector.x = backdropWidth;
	         tempVector.y = 0;
	         tempVector.z = backdropDepth;
	         bs.setScale(tempVector);
	         tempVector.x = pitTilt;
	         tempVector.y = 0;
	         tempVector.z = 0;
	         bs.addAngle(tempVector);
	         bs.nodeId = 5005;
	         bs.flushAfter = true;
	         bs.transparent = true;
	         bs.enabled = false;
	         // The copy is taken before the sprite and the copy are inserted, so it holds only the
	         // car model and fitted parts; applyCarTexture refits parts on it as well.
	         SceneNode p = val.copy();
	         tempVector.x = 0;
	         tempVector.y = 0;
	         tempVector.z = Matrix3DUtil.scaleAngle(737280);
	         p.rotate(tempVector);
	         p.nodeId = 5004;
	         p.flushAfter = true;
	         // Both are inserted at index 0, so the mirror ends up first and the sprite second,
	         // ahead of the car model.
	         val.insertChild(bs, 0);
	         val.insertChild(p, 0);
	         this.rootGroup.addChild(this.carNodes[0]);
	      } catch (OutOfMemoryError ex) {
	         this.restart(3);
	         this.midlet.onFatalError();
	      } catch (Exception ex) {
	         this.restart(3);
	         this.midlet.onFatalError();
	      }

	   }

	   /**
	    * Same build as the garage scene, except the screen centre sits a quarter of the way down
	    * the view and the car tilt is pitTilt. The camera distance follows the garage rule.
	    * Failure tears down with restart(0).
	    */
	   private void setupPitScene() {
	      try {
	         if (this.modelGrid == null) {
	            this.loadModels();
	            this.createCar(0, 0);
	         }

	         this.initRenderer();
	         this.rootGroup = new NodeGroup();
	         this.fillColor = -8470816;
	         this.effect = new Effect3D();
	         this.camera = new Camera();
	         this.cameraNear = 256;
	         this.cameraFar = 16000;
	         this.updateCamera((int)((float)this.viewWidth * 0.5F), (int)((float)this.viewHeight * 0.25F), this.viewWidth, this.viewHeight);
	         int dist = FixedMath.divide(backdropWidth, this.fixedTwo);
	         dist = FixedMath.divide(dist, 8192);
	         dist = FixedMath.divide(dist, FixedMath.tan(FixedMath.divide(this.viewAngle, 8192), true));
	         this.camera.setPosition(pitCamX, pitCamY, pitCamZ + dist);
	         if (this.playerCarIndex != this.midlet.selectedCar) {
	            this.carNodes[0] = this.createCar(0, this.midlet.selectedCar);
	         }

	         NodeGroup val = this.getChild(this.carNodes[0], 2);
	         tempVector.x = pitTilt;
	         tempVector.y = 0;
	         tempVector.z = 0;
	         this.getChild(this.carNodes[0], 0).addAngle(tempVector);
	         this.carNodes[0].visible = true;
	         SceneNode bs = this.loadSprite("/garage.png", true);
	         tempVector.x = backdropWidth;
	         tempVector.y = 0;
	         tempVector.z = backdropDepth;
	         bs.setScale(tempVector);
	         tempVector.x = pitTilt;
	         tempVector.y = 0;
	         tempVector.z = 0;
	         bs.addAngle(tempVector);
	         bs.nodeId = 5005;
	         bs.flushAfter = true;
	         bs.transparent = true;
	         bs.enabled = false;
	         SceneNode p = val.copy();
	         tempVector.x = 0;
	         tempVector.y = 0;
	         tempVector.z = Matrix3DUtil.scaleAngle(737280);
	         p.rotate(tempVector);
	         p.nodeId = 5004;
	         p.flushAfter = true;
	         val.insertChild(bs, 0);
	         val.insertChild(p, 0);
	         this.rootGroup.addChild(this.carNodes[0]);
	      } catch (OutOfMemoryError ex) {
	         this.restart(0);
	         this.midlet.onFatalError();
	      } catch (Exception ex) {
	         this.restart(0);
	         this.midlet.onFatalError();
	      }

	   }

	   /**
	    * Bounds are the first three ints of /car<i>_bbox.dat, kept raw; loadCarSizes reads the
	    * same ints through toWorldUnits. Any failure, including a missing resource, is swallowed
	    * and leaves dims unchanged.
	    */
	   private void loadCarBounds(int i, int[] dims) {
	      InputStream is = null;
	      DataInputStream dis = null;

	      try {
	         try {
	            is = this.getClass().getResourceAsStream("/car" + i + "_bbox.dat");
	            dis = new DataInputStream(is);
	            dims[0] = dis.readInt();
	            dims[1] = dis.readInt();
	            dims[2] = dis.readInt();
	         } catch (Exception ex) {
	         } finally {
	            is.close();
	         }
	      } catch (Exception ex) {
	      }

	      System.gc();
	   }

	   /**
	    * Reads the same three ints as loadCarBounds, through toWorldUnits. Any failure is
	    * swallowed, and entries not yet read keep their values, which is 0 for the fresh arrays
	    * that createCar passes.
	    */
	   private void loadCarSizes(int i, int[] pos) {
	      InputStream is = null;
	      DataInputStream dis = null;

	      try {
	         try {
	            is = this.getClass().getResourceAsStream("/car" + i + "_bbox.dat");
	            dis = new DataInputStream(is);
	            pos[0] = toWorldUnits(dis.readInt());
	            pos[1] = toWorldUnits(dis.readInt());
	            pos[2] = toWorldUnits(dis.readInt());
	         } catch (Exception ex) {
	         } finally {
	            is.close();
	         }
	      } catch (Exception ex) {
	      }

	      System.gc();
	   }

	   /**
	    * Each scene gets its own Graphics3D, which clearScene disposes, and the backdrop scroll
	    * starts again at x 0.
	    */
	   private void initRenderer() {
	      this.scrollOffset = 0;
	      this.renderer = new Graphics3D();
	   }

	   private void updateCamera(int x, int y, int w, int h) {
	      // Does nothing before the camera exists. zoomOffset is not reset here, so applyZoom adds
	      // the current zoom to the new base angle.
	      if (this.camera != null) {
	         // The view angle comes from atan of the half width over cameraNear + 24 and is then
	         // doubled (× 8192, two 4096 units). With w = 240 and depth 256 the tangent is
	         // 120 / 280 ≈ 0.43. The setup methods halve the angle again to get the camera distance.
	         this.viewAngle = FixedMath.fromInt(w / 2);
	         this.viewAngle = FixedMath.divide(this.viewAngle, FixedMath.fromInt(this.cameraNear + 24));
	         this.viewAngle = FixedMath.atan(this.viewAngle);
	         this.viewAngle = FixedMath.multiply(this.viewAngle, 8192);
	         this.baseViewAngle = Matrix3DUtil.scaleAngle(this.viewAngle);
	         this.camera.setCenter(x, y);
	         this.camera.setPerspective(this.baseViewAngle, this.cameraNear, this.cameraFar);
	      }

	   }

	   // region code of a point against a rectangle: 8/4 left/right, 2/1 below/above
	   private int computeOutcode(float x, float z, float xMin, float xMax, float zMin, float zMax) {
	      // A point left of the box and above it gives 8 | 1 = 9; a point inside gives 0.
	      int ret = 0;
	      if (x < xMin) {
	         ret = 8;
	      } else if (x > xMax) {
	         ret = 4;
	      }

	      if (z < zMin) {
	         ret |= 2;
	      } else if (z > zMax) {
	         ret |= 1;
	      }

	      return ret;
	   }

	   /**
	    * With a resource, loads it as BMP bytes and makes a texture, then reads the image width
	    * and height from the BMP header at offsets 18 and 22 and passes them, with the texture, to
	    * createTiledPlane. With null, an untextured quad is made instead. d turns on render mode
	    * 32 and transparency.
	    */
	   private MeshNode loadSprite(String r, boolean d) throws Exception {
	      MeshNode mesh = null;
	      if (r != null) {
	         byte[] rdata = Matrix3DUtil.loadImageAsBmp(r, 16777215);
	         Texture tex = new Texture(rdata, true);
	         mesh = MeshNode.createTiledPlane(tex, FixedMath.fromFloat(0.5F), FixedMath.fromFloat(0.5F), 0, 0, Matrix3DUtil.readInt(rdata, 18), Matrix3DUtil.readInt(rdata, 22), 8, 8, 4096, 4096);
	      } else {
	         mesh = MeshNode.createIndexedQuad(-65281, 0, 0, 4096, 4096);
	      }

	      if (mesh != null && d) {
	         mesh.setRenderMode(32);
	         mesh.transparent = true;
	      }

	      return mesh;
	   }

	   /**
	    * Makes a body texture for car model i, from the player body image for 0 and Car<i+1>
	    * otherwise. Decals in pixels are copied into their slots, the body is tinted by the
	    * model's mask and colours, and the result is encoded as BMP. Any failure reports a fatal
	    * error and returns null. i also indexes slotOffsets, which has three rows.
	    */
	   private Texture buildCarTexture(int i, int[] coloring, int[][] pixels) {
	      Texture tex = null;

	      try {
	         Image encimg = null;
	         if (i == 0) {
	            encimg = Image.createImage("/PLAYER_CAR2_BODY_128X128.png");
	         } else {
	            encimg = Image.createImage("/Car" + (i + 1) + "_body_128X128.png");
	         }

	         int width = encimg.getWidth();
	         int height = encimg.getHeight();
	         int[] bodypxls = new int[width * height];
	         encimg.getRGB(bodypxls, 0, width, 0, 0, width, height);
	         if (pixels != null) {
	            // copy each decal into its slot on the body texture at double size
	            for(int j = 0; j < pixels.length; ++j) {
	               if (pixels[j] != null) {
	                  // decalSizes[j] is {a, b}. Slot 0 writes column ox + z and row oy + q and
	                  // reads the decal from its last element backwards. Slot 1 swaps the axes:
	                  // row oy + z and column ox + b - q, so columns run from ox + b down to ox -
	                  // b + 1. Halving z and q makes each source pixel fill a 2 × 2 block; z = 3,
	                  // q = 5 reads index 1 + 2b. Other slots are ignored.
	                  for(int z = 0; z < GameData.decalSizes[j][0] * 2; ++z) {
	                     for(int q = 0; q < GameData.decalSizes[j][1] * 2; ++q) {
	                        switch(j) {
	                        case 0:
	                           bodypxls[slotOffsets[i][j][0] + z + (slotOffsets[i][j][1] + q) * width] = pixels[j][pixels[j].length - 1 - (z / 2 + q / 2 * GameData.decalSizes[j][1])];
	                           break;
	                        case 1:
	                           bodypxls[slotOffsets[i][j][0] + GameData.decalSizes[j][1] - q + (slotOffsets[i][j][1] + z) * width] = pixels[j][z / 2 + q / 2 * GameData.decalSizes[j][0]];
	                        }
	                     }
	                  }
	               }
	            }
	         }

	         this.applyCarPixels(bodypxls, coloring, width, height, i);
	         byte[] buf = Matrix3DUtil.encodeBmp(bodypxls, width, height, 16777215);
	         tex = new Texture(buf, true);
	      } catch (IOException ex) {
	         this.midlet.onFatalError();
	      } catch (Throwable ex) {
	         this.midlet.onFatalError();
	      }

	      return tex;
	   }

	   /**
	    * Puts tex on car slot carId while two nodes keep their own textures: the first of ids
	    * 5005, 5007 and 5008 found under the car, and the first pit button from 6000 to 6003.
	    * Their textures are read before car.setTexture and set again after it.
	    */
	   private void replaceTexture(int carId, Texture tex) {
	      NodeGroup car = (NodeGroup)this.carNodes[carId];
	      Texture keptTexture = null;
	      SceneNode kept = car.findById(5005);
	      if (kept == null) {
	         kept = car.findById(5007);
	      }

	      if (kept == null) {
	         kept = car.findById(5008);
	      }

	      if (kept != null) {
	         keptTexture = kept.getTexture();
	      }

	      Texture buttonTexture = null;
	      SceneNode button = null;

	      for(int i = 0; i < 4; ++i) {
	         if ((button = car.findById(6000 + i)) != null) {
	            // Setting i to 4 ends the loop at the first button found.
	            i = 4;
	         }
	      }

	      if (button != null) {
	         buttonTexture = button.getTexture();
	      }

	      car.setTexture(tex);
	      if (kept != null) {
	         kept.setTexture(keptTexture);
	      }

	      if (button != null) {
	         button.setTexture(buttonTexture);
	      }

	      System.gc();
	   }

	   /**
	    * Tints body pixels by a per-pixel mask from /car<i>_pixel_data.dat: two shorts whose
	    * product is the mask length, then one byte per pixel. Mask 0 takes coloring[0], 1 takes
	    * coloring[2], 2 takes coloring[3] and 3 takes coloring[1]; other values leave the pixel as
	    * it is. The mask must be at least as long as pixels, and coloring must hold at least four
	    * entries.
	    */
	   private void applyCarPixels(int[] pixels, int[] coloring, int w, int h, int i) {
	      byte[] buffer = null;
	      InputStream is = null;
	      DataInputStream dis = null;

	      try {
	         try {
	            is = this.getClass().getResourceAsStream("/car" + i + "_pixel_data.dat");
	            dis = new DataInputStream(is);
	            buffer = new byte[dis.readShort() * dis.readShort()];

	            for(int q = 0; q < buffer.length; ++q) {
	               buffer[q] = dis.readByte();
	            }
	         } catch (Throwable ex) {
	            this.midlet.onFatalError();
	         } finally {
	            is.close();
	         }

	         for(int cnt = 0; cnt < pixels.length; ++cnt) {
	            int r = (pixels[cnt] & 16711680) >> 16;
	            int g = (pixels[cnt] & 65280) >> 8;
	            int b = pixels[cnt] & 255;
	            // Pixels in this red range (r 161 to 239, g 1 to 79, b 1 to 63) stay untouched
	            // whatever the mask says.
	            if (r > 160 && r < 240 && g > 0 && g < 80 && b > 0 && b < 64) {
	               ;
	            } else if (buffer[cnt] == 1) {
	               pixels[cnt] = blendTint(-1, pixels[cnt], coloring[2]);
	            } else if (buffer[cnt] == 2) {
	               pixels[cnt] = blendTint(-1, pixels[cnt], coloring[3]);
	            } else if (buffer[cnt] == 3) {
	               pixels[cnt] = blendTint(-1, pixels[cnt], coloring[1]);
	            } else if (buffer[cnt] == 0) {
	               pixels[cnt] = blendTint(-1, pixels[cnt], coloring[0]);
	            }
	         }
	      } catch (Exception ex) {
	         this.midlet.onFatalError();
	      }

	      System.gc();
	   }

	   /**
	    * Shifts the tint by how far the original lies below the reference. delta is the mean of
	    * the three channel differences; it is subtracted from each tint channel, and the result is
	    * clamped, with alpha taken from the tint. With a white reference and a grey of 200, delta
	    * is 55, so a tint of (255, 0, 0) becomes (200, 0, 0).
	    */
	   private static int blendTint(int refColorARGB, int origColorARGB, int tintColorARGB) {
	      int rDelta = ((refColorARGB & 16711680) >> 16) - ((origColorARGB & 16711680) >> 16);
	      int gDelta = ((refColorARGB & 65280) >> 8) - ((origColorARGB & 65280) >> 8);
	      int bDelta = (refColorARGB & 255) - (origColorARGB & 255);
	      int delta = (rDelta + gDelta + bDelta) / 3;
	      int newr = clampColor(((tintColorARGB & 16711680) >> 16) - delta);
	      int newg = clampColor(((tintColorARGB & 65280) >> 8) - delta);
	      int newb = clampColor((tintColorARGB & 255) - delta);
	      return (tintColorARGB & -16777216) + (newr << 16) + (newg << 8) + newb;
	   }

	   private static int clampColor(int color) {
	      if (color < 0) {
	         color = 0;
	      } else if (color > 255) {
	         color = 255;
	      }

	      return color;
	   }

	   /**
	    * Paints the 256 × 256 atlas: four labels, each with a down-pointing triangle, in 40-pixel
	    * cells along the top row (read by createPitButtons at 40 × i, 0), the flame image at (0,
	    * 40) and the training marker image in the bottom-left corner. The rest stays white. A
	    * missing image leaves its area white. The image is encoded to BMP with white as the colour
	    * argument and becomes atlasTexture.
	    */
	   private void createFontTexture() {
	      try {
	         int px = 0;
	         int py = 0;
	         int i = 0;
	         Image img = null;
	         Graphics gfx = null;
	         img = Image.createImage(256, 256);
	         gfx = img.getGraphics();
	         gfx.setFont(GameData.font);
	         gfx.setColor(16777215);
	         gfx.fillRect(0, 0, img.getWidth(), img.getHeight());

	         for(i = 0; i < 4; ++i) {
	            // Each label is drawn twice, in black one pixel right and down and then in red on
	            // top, giving a shadow. Anchor 17 is TOP | HCENTER, which centres the text on x 20
	            // + px.
	            gfx.setColor(0);
	            gfx.drawString(GameData.getLabel(i), 20 + px + 1, 3, 17);
	            gfx.fillTriangle(20 + px - 6, 29, 20 + px + 6, 29, 20 + px, 39);
	            gfx.setColor(16711680);
	            gfx.drawString(GameData.getLabel(i), 20 + px, 2, 17);
	            gfx.fillTriangle(20 + px - 6, 28, 20 + px + 6, 28, 20 + px, 38);
	            px += 40;
	         }

	         try {
	            // createFlameMarkers takes its two 16 × 32 tiles from the area starting at (0,
	            // 40), where this image is drawn.
	            Image flamebox = Image.createImage("/flame0.png");
	            gfx.drawImage(flamebox, py, 40, 20);
	         } catch (IOException ex) {
	         }

	         try {
	            Image markbox = Image.createImage("/trainingmarker.png");
	            gfx.drawImage(markbox, py, 256 - markbox.getHeight(), 20);
	         } catch (IOException ex) {
	         }

	         int[] buffer = new int[img.getWidth() * img.getHeight()];
	         img.getRGB(buffer, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
	         byte[] encmap = Matrix3DUtil.encodeBmp(buffer, img.getWidth(), img.getHeight(), 16777215);
	         this.atlasTexture = new Texture(encmap, true);
	      } catch (Exception ex) {
	         this.midlet.onFatalError();
	      }

	   }

	   /**
	    * Cuts four 40 × 40 quads, one per label, from the atlas top row, with colour keying. Each
	    * is scaled by buttonWidth and buttonDepth, raised by buttonHeight, numbered 6000 + i and
	    * stored in car slots 2 to 5. The atlas must exist first.
	    */
	   private void createPitButtons() {
	      Vector3D v = new Vector3D(buttonWidth, 0, buttonDepth);

	      for(int i = 0; i < 4; ++i) {
	         this.carNodes[2 + i] = MeshNode.createTexturedQuad(this.atlasTexture, 40 * i, 0, 40, 40);
	         ((MeshNode)this.carNodes[2 + i]).setColorKeyEnabled(true);
	         this.carNodes[2 + i].setScale(v);
	         this.carNodes[2 + i].translate(0, buttonHeight, 0);
	         this.carNodes[2 + i].nodeId = 6000 + i;
	      }

	   }

	   /**
	    * Builds the car tree for slot i from model n (aicar<n>.mbac for n > 0, car.mbac
	    * otherwise): a root, a middle group and an inner group that holds the model, numbered i, i
	    * + 1 and i + 2. moveCar, dragCar and getChild rely on these three levels. The tree goes
	    * into carNodes[i] before any texture work, because replaceTexture and applyCarTexture read
	    * it from there.
	    */
	   private NodeGroup createCar(int i, int n) {
	      FigureNode fig = null;
	      NodeGroup root = null;

	      try {
	         if (n > 0) {
	            fig = new FigureNode(new Figure("/aicar" + n + ".mbac"), null);
	         } else {
	            fig = new FigureNode(new Figure("/car.mbac"), null);
	         }

	         // Records which model each slot uses; the setup methods compare playerCarIndex with
	         // the selection to decide whether to rebuild.
	         if (i == 0) {
	            this.playerCarIndex = n;
	         } else {
	            this.opponentIndex = n;
	         }

	         fig.setScale(new Vector3D(this.fixedTwo, this.fixedTwo, this.fixedTwo));
	         NodeGroup child = new NodeGroup();
	         child.nodeId = i + 2;
	         child.addChild(fig);
	         NodeGroup group = new NodeGroup();
	         group.nodeId = i + 1;
	         group.addChild(child);
	         root = new NodeGroup();
	         root.nodeId = i + 0;
	         root.addChild(group);
	         this.carNodes[i] = root;
	         // Only slot 0 is textured here. Model 0 takes the career colours, decals and parts,
	         // and any other model its AI colours; slot 1 gets no texture in this method.
	         if (i == 0) {
	            if (n == 0) {
	               this.applyTextures(i, n, this.midlet.career.carColors, this.midlet.career.carDecals);
	               this.applyCarTexture(this.midlet.career.carParts);
	            } else {
	               this.applyTextures(i, n, this.midlet.career.getAiCarColors(n), null);
	            }
	         }

	         this.carBounds[i] = new int[3];
	         this.loadCarBounds(n, this.carBounds[i]);
	         this.carSizes[i] = new int[3];
	         this.loadCarSizes(n, this.carSizes[i]);
	      } catch (Throwable ex) {
	         this.midlet.onFatalError();
	      }

	      return root;
	   }

	   /**
	    * Follows the first child t times, and every node on the way must be a NodeGroup. With
	    * createCar's tree, t = 2 reaches the group that holds the model.
	    */
	   private NodeGroup getChild(SceneNode n, int t) {
	      NodeGroup _n = (NodeGroup)n;
	      int c = 0;

	      while(c++ < t) {
	         _n = (NodeGroup)_n.getChild(0);
	      }

	      return _n;
	   }

	   /**
	    * Makes an opaque w × h image. Each row gets a gradient colour with per-pixel jitter.
	    * pixels, a w2 × h2 image, is centred horizontally and aligned to the bottom rows, and its
	    * pixels replace the background only where alpha is above 127. Here x counts rows and y
	    * counts columns. With h = 128 and h2 = 48, the overlay covers rows 80 to 127.
	    */
	   public final Image createBackdropImage(int w, int h, int rgba, int rgbb, int[] pixels, int w2, int h2) {
	      int y = 0;
	      int index = h - h2;
	      int xoff = (w - w2) / 2;
	      int xoffMax = xoff + w2;
	      int[] bufferTemp = new int[h * w];
	      int[] bufferTemp2 = new int[h];
	      this.fillGradient(h, bufferTemp2, rgba, rgbb);

	      for(int x = 0; x < h; ++x) {
	         for(y = 0; y < w; ++y) {
	            int rgbt = this.jitterColor(bufferTemp2[x]);
	            if (x >= index && y >= xoff && y < xoffMax) {
	               int offset = (x - index) * w2 + (y - xoff);
	               int alpha = pixels[offset] >> 24 & 255;
	               if (alpha > 127) {
	                  rgbt = pixels[offset];
	               }
	            }

	            bufferTemp[x * w + y] = rgbt;
	         }
	      }

	      System.gc();
	      return Image.createRGBImage(bufferTemp, w, h, false);
	   }

	   /**
	    * Steps each channel from rgba toward rgbb by a 1/l share per row, so row l - 1 stops one
	    * step short of rgbb. With l = 128 and red going from 200 to 72 the step is 1.0, so row 0
	    * is 200 and row 1 is 199. Row 0 keeps rgba as given, while later rows carry no alpha bits.
	    */
	   private void fillGradient(int l, int[] rowColors, int rgba, int rgbb) {
	      float s1a = ((float)((rgba & 16711680) >> 16) - (float)((rgbb & 16711680) >> 16)) / (float)l;
	      float s1b = ((float)((rgba & 65280) >> 8) - (float)((rgbb & 65280) >> 8)) / (float)l;
	      float s1c = ((float)(rgba & 255) - (float)(rgbb & 255)) / (float)l;
	      float s2a = (float)((rgba & 16711680) >> 16);
	      float s2b = (float)((rgba & 65280) >> 8);
	      float s2c = (float)(rgba & 255);
	      int currentColor = rgba;
	      int z = 0;

	      while(z < l) {
	         rowColors[z] = currentColor;
	         s2a -= s1a;
	         s2b -= s1b;
	         s2c -= s1c;
	         currentColor = ((int)s2a & 255) << 16 | ((int)s2b & 255) << 8 | (int)s2c & 255;
	         ++z;
	      }

	   }

	   private int jitterColor(int n) {
	      int ch1 = (n & 16711680) >> 16;
	      int ch2 = (n & 65280) >> 8;
	      int ch3 = n & 255;
	      ch1 = this.jitterChannel(ch1);
	      ch2 = this.jitterChannel(ch2);
	      ch3 = this.jitterChannel(ch3);
	      return ch1 << 16 | ch2 << 8 | ch3;
	   }

	   /**
	    * nextInt() % 5 lies from -4 to 4, so each channel drifts by at most 4 and is clamped to
	    * 0..255.
	    */
	   private int jitterChannel(int c) {
	      int ca = c + this.random.nextInt() % 5;
	      if (ca < 0) {
	         ca = 0;
	      } else if (ca > 255) {
	         ca = 255;
	      }

	      return ca;
	   }

	   /**
	    * Turns a fixed-point length into the scene's whole units: scales by 39.37 × 2
	    * (fixedWidthScaled) and drops 12 fraction bits.
	    */
	   public static final int toWorldUnits(int x) {
	      return FixedMath.multiply(x, fixedWidthScaled) >> 12;
	   }

	   /**
	    * Ignored until a camera exists. Sets the backdrop position and ground colour for the mode,
	    * then sets the far plane to 32767 and centres the camera in the view.
	    */
	   public final void setMode(int o) {
	      this.sceneMode = o;
	      if (this.camera != null) {
	         switch(this.sceneMode) {
	         case 0:
	         case 1:
	         case 2:
	            // The 128-high backdrop ends a third of the way down the view in modes 0 to 2 and
	            // halfway in mode 3. Mode 4 pushes it fully above the top and uses the track's
	            // background fill. Any other mode keeps the previous values.
	            this.backdropY = (this.viewHeight + this.viewBaseY) / 3 - 128 - this.viewY;
	            this.fillColor = 6447714;
	            break;
	         case 3:
	            this.backdropY = (this.viewHeight + this.viewBaseY) / 2 - 128 - this.viewY;
	            this.fillColor = 6447714;
	            break;
	         case 4:
	            this.backdropY = -128;
	            this.fillColor = backgroundColors[this.trackIndex];
	         }

	         this.cameraNear = 256;
	         this.cameraFar = 32767;
	         this.updateCamera((int)((float)this.viewWidth * 0.5F), (int)((float)this.viewHeight * 0.5F), this.viewWidth, this.viewHeight);
	      }

	   }

	   /**
	    * Builds the flame group from two 16 × 32 atlas tiles at (0, 40) and (16, 40), colour-keyed
	    * and rolled -512 and +512 about z; their colours arrays go to markerPixels. The group
	    * starts hidden with id 5007 in slot 6, and a copy with id 5008 fills slot 7.
	    */
	   private void createFlameMarkers() {
	      this.markerPixels = new int[2][];
	      NodeGroup group = new NodeGroup();
	      MeshNode disp = MeshNode.createTiledPlane(this.atlasTexture, FixedMath.divide(flameWidth, 8192), flameDepth, 0, 40, 16, 32, 2, 2, flameWidth, flameDepth);
	      this.markerPixels[0] = disp.colors;
	      disp.setColorKeyEnabled(true);
	      disp.setRotation(new Vector3D(0, 0, -512));
	      group.addChild(disp);
	      disp = MeshNode.createTiledPlane(this.atlasTexture, FixedMath.divide(flameWidth, 8192), flameDepth, 16, 40, 16, 32, 2, 2, flameWidth, flameDepth);
	      this.markerPixels[1] = disp.colors;
	      disp.setColorKeyEnabled(true);
	      disp.setRotation(new Vector3D(0, 0, 512));
	      group.addChild(disp);
	      group.nodeId = 5007;
	      group.visible = false;
	      this.carNodes[6] = group;
	      group = (NodeGroup)group.copy();
	      group.nodeId = 5008;
	      this.carNodes[7] = group;
	   }

	   /**
	    * Lays out the track from /track<idx+1>.dat and returns the track texture. Up to ten
	    * segment and road models are loaded as templates. The file then gives a count and, for
	    * each entry, a type that picks the template, a position and a yaw. Each entry becomes a
	    * segment copy in trackGroup and a road copy in roadGroup, both numbered 9000 + n. An
	    * IOException returns the texture built so far; other failures are reported as fatal.
	    */
	   private Texture loadTrack(int idx) throws Exception {
	      Texture texture = null;
	      InputStream file = null;
	      DataInputStream src = null;
	      int total = 0;
	      int track = this.toFixedInt(idx) + 1;

	      try {
	         try {
	            file = this.getClass().getResourceAsStream("/track" + track + ".dat");
	            src = new DataInputStream(file);
	            int spare = 0;
	            tempVector.x = this.fixedTwo;
	            tempVector.y = this.fixedTwo;
	            tempVector.z = this.fixedTwo;
	            boolean[] exists = new boolean[10];
	            FigureNode[] segments = new FigureNode[10];
	            FigureNode[] rails = new FigureNode[10];
	            byte[] trackDat = Matrix3DUtil.loadImageAsBmp("/trackTexture.png", 16711935);
	            texture = new Texture(trackDat, true);

	            // A missing model pair is skipped, which leaves null templates. Every type the
	            // file names must have its pair, or copy() fails and the fatal handler runs.
	            for(int next = 0; next < exists.length; ++next) {
	               try {
	                  Figure fig = new Figure("/segment" + (next + 1) + ".mbac");
	                  segments[next] = new FigureNode(fig, null);
	                  segments[next].setTexture(texture);
	                  segments[next].setScale(tempVector);
	                  fig = new Figure("/road" + (next + 1) + ".mbac");
	                  rails[next] = new FigureNode(fig, null);
	                  rails[next].setTexture(texture);
	                  rails[next].setScale(tempVector);
	               } catch (IOException ex) {
	               }
	            }

	            total = src.readInt();
	            this.trackGroup = new NodeGroup();
	            this.roadGroup = new NodeGroup();
	            tempVector.x = 0;
	            tempVector.z = 0;

	            // each entry: segment type, position x/y/z and yaw
	            for(int n = 0; n < total; ++n) {
	               int t = src.readInt();
	               exists[t] = true;
	               // Coordinates are doubled by fixedTwo and then lose 12 fraction bits, so 8192
	               // in the file becomes 16384 and then 4.
	               int dx = FixedMath.multiply(src.readInt(), this.fixedTwo) >> 12;
	               int dy = FixedMath.multiply(src.readInt(), this.fixedTwo) >> 12;
	               int dz = FixedMath.multiply(src.readInt(), this.fixedTwo) >> 12;
	               int r = Matrix3DUtil.scaleAngle(src.readInt());
	               SceneNode s;
	               (s = segments[t].copy()).nodeId = 9000 + n;
	               SceneNode p;
	               (p = rails[t].copy()).nodeId = 9000 + n;
	               s.setPosition(dx, dy, dz);
	               p.setPosition(dx, dy, dz);
	               tempVector.x = 0;
	               tempVector.y = r;
	               tempVector.z = 0;
	               s.setRotation(tempVector);
	               p.setRotation(tempVector);
	               this.trackGroup.addChild(s);
	               this.roadGroup.addChild(p);
	               this.roadGroup.flushAfter = true;
	            }

	            // The road group is added before the track group; setupRace then inserts the
	            // opponent at index 1, between them.
	            this.rootGroup.addChild(this.roadGroup);
	            this.rootGroup.addChild(this.trackGroup);
	            this.trackSegments = new FigureNode[total];
	            this.roadSegments = new FigureNode[total];

	            // findById rebuilds index n from the shared id, so index order matches file order
	            // for setSegmentActive.
	            for(int n = 0; n < this.trackSegments.length; ++n) {
	               this.trackSegments[n] = (FigureNode)this.trackGroup.findById(9000 + n);
	               this.roadSegments[n] = (FigureNode)this.roadGroup.findById(9000 + n);
	            }
	         } catch (IOException ex) {
	            return texture;
	         } finally {
	            if (file != null) {
	               file.close();
	            }

	         }
	      } catch (Exception ex) {
	         this.midlet.onFatalError();
	      }

	      return texture;
	   }

	   static {
	      fixedTwo = FixedMath.fromFloat(2.0F);
	      fixedWidth = FixedMath.fromFloat(39.37F);
	      // toWorldUnits reads fixedWidthScaled, so it must be set before any toWorldUnits call
	      // below. Any constant computed earlier would see 0.
	      fixedWidthScaled = FixedMath.multiply(fixedWidth, fixedTwo);
	      slotOffsets = new int[][][]{{{29, 17}, {15, 54}}, {{29, 17}, {15, 54}}, {{44, 4}, {14, 40}}};
	      lapLineDepth = FixedMath.multiply(FixedMath.fromFloat(0.6F), fixedTwo);
	      markerWidth = FixedMath.multiply(FixedMath.fromFloat(7.5F), fixedTwo);
	      markerDepth = FixedMath.multiply(FixedMath.fromFloat(7.5F), fixedTwo);
	      replayCamX = toWorldUnits(FixedMath.fromFloat(0.0F));
	      replayCamY = toWorldUnits(FixedMath.fromFloat(1.0F));
	      replayCamZ = toWorldUnits(FixedMath.fromFloat(1.5F));
	      replayCarTilt = Matrix3DUtil.scaleAngle(FixedMath.fromFloat(22.0F));
	      garageCamX = toWorldUnits(FixedMath.fromFloat(0.0F));
	      garageCamY = toWorldUnits(FixedMath.fromFloat(1.0F));
	      garageCamZ = toWorldUnits(FixedMath.fromFloat(2.75F));
	      garageCarTilt = Matrix3DUtil.scaleAngle(FixedMath.fromFloat(30.0F));
	      pitCamX = toWorldUnits(FixedMath.fromFloat(0.0F));
	      pitCamY = toWorldUnits(FixedMath.fromFloat(1.0F));
	      pitCamZ = toWorldUnits(FixedMath.fromFloat(2.75F));
	      pitTilt = Matrix3DUtil.scaleAngle(FixedMath.fromFloat(30.0F));
	      backdropWidth = toWorldUnits(FixedMath.fromFloat(10.0F));
	      backdropDepth = toWorldUnits(FixedMath.fromFloat(10.0F));
	      buttonWidth = FixedMath.multiply(FixedMath.fromFloat(3.5F), fixedTwo);
	      buttonDepth = FixedMath.multiply(FixedMath.fromFloat(3.5F), fixedTwo);
	      buttonHeight = toWorldUnits(FixedMath.fromFloat(2.5F));
	      markerSideDivisor = FixedMath.fromFloat(4.0F);
	      markerHeight = toWorldUnits(FixedMath.fromFloat(0.3F));
	      flameWidth = FixedMath.multiply(16, fixedTwo);
	      flameDepth = FixedMath.multiply(64, fixedTwo);
	      zoomLimit = Matrix3DUtil.scaleAngle(FixedMath.fromFloat(15.0F));
	      shakeAmplitude = toWorldUnits(FixedMath.fromFloat(0.1F));
	      zoomStep = Matrix3DUtil.scaleAngle(8192);
	      skidWidth = FixedMath.multiply(FixedMath.fromFloat(0.35F), fixedTwo);
	      // Half the skid width in world units; addSkidmark subtracts it from trackOffset to set
	      // the sideways distance of each line.
	      trackCenterOffset = FixedMath.divide(toWorldUnits(skidWidth), 8192);
	      trackCenterDivisor = FixedMath.fromFloat(3.5F);
	      skyColors = new int[][]{{10801382, 16765640}, {4352421, 12879216}, {726821, 4724992}};
	      backgroundColors = new int[]{1845522, 1845522, 0};
	      relativeTrans = new AffineTrans();
	      tempVector = new Vector3D();
	   }
	}
