/**
 * Drives one chase car around a moving target through five numbered states: 0 slides in along z, 1
 * swings round a half circle, 2 trails the target opposite its heading, 3 sits on the heading side
 * at the close-chase distance, and 4 holds a placed spot. The caller passes the target pose to
 * update each frame. Each branch computes posX, posY and posZ, hands them to the Mascot3DManager
 * with setCarPosition, and turns the car toward the target through aimAt. In states 2 and 3, the
 * Rope pair built at construction can push the car back from walls through collideRopes. Angles
 * use 4096 units per degree.
 */
public final class CharacterController {
    private static final int turnSpeed = FixedMath.parseFixed("3.0");
    /** The close chase's reach, and the horizontal distance aimAt takes outside state 4. */
    private static final int closeReach = FixedMath.parseFixed("8.4");
    /** Height above the target in states 0 to 2. */
    private static final int chaseHeight = FixedMath.parseFixed("4.0");
    /** Radius of the half circle, and the far chase's distance and reach. */
    private static final int chaseDistance = FixedMath.parseFixed("13.2");
    /**
     * Initial pitch; setState(0) applies it negated through dragCar.
     */
    private static final int startPitch = FixedMath.parseFixed("12");
    /**
     * Distance along z from the target where state 0 starts the car; stage.forward picks the side.
     */
    private static final int approachStart = FixedMath.parseFixed("35.0");
    /**
     * Speed shared by the state 0 slide and the state 1 arc; both multiply the timer by it.
     */
    private static final int approachSpeed = FixedMath.parseFixed("25.0");
    private GameMidlet game;
    private Mascot3DManager manager;
    private Stage stage;
    private Rope[] ropes;
    /**
     * Filled only in states 2 and 3. Entries 0 to 2 hold the car position before the update and 3
     * to 5 the position after it. collideRopes rewrites 3 and 5 when it moves the car.
     */
    public int[] ropeEnds;
    /**
     * Segment from the target to the car's state 2 position before any wall push. It is the input
     * to the rope tests, and only state 2 writes it.
     */
    private int[] tetherSegment;
    /**
     * Ten ints shared as input and output by Rope.collide and solveReach.
     */
    private int[] collisionBuffer;
    public int state;
    /**
     * Car slot passed to the manager by setState(0), setCarPosition and place.
     */
    private int index;
    /**
     * Phase of the state 1 half circle in angle units; setState(1) resets it to 0.
     */
    private int arcAngle;
    private int posX;
    private int posY;
    private int posZ;
    /**
     * Accumulates elapsed in states 0 and 1. setState(0) and setState(1) reset it, so each leg
     * measures its own time.
     */
    private int timer;
    /**
     * Holds 1 or 2. update flips it at random, and isPrimary reports whether it is 1.
     */
    private int mode;
    /**
     * Counts update calls made with allowRandom outside state 4. Random switching is tried only
     * once the count passes 50, and the count returns to 0 only when a switch happens.
     */
    private int idleCounter;
    /**
     * When true, aimAt adds 180 degrees to the heading, so the car faces directly away from the
     * target.
     */
    public boolean flipped;

    public CharacterController(GameMidlet game, Mascot3DManager manager, Stage stage, int index) {
        this.game = game;
        this.manager = manager;
        this.stage = stage;
        this.index = index;
        this.ropeEnds = new int[6];
        this.tetherSegment = new int[6];
        this.collisionBuffer = new int[10];
        // stage must be assigned before this call, because createRopes reads the track number from
        // it.
        this.createRopes();
        this.mode = 1;
    }

    /**
     * True during the scripted entry: the straight slide and the half circle.
     */
    public final boolean isFlyingIn() {
        return this.state == 0 || this.state == 1;
    }

    /**
     * Stores the new state and sets the manager mode to the same number. Only states 0 and 1 reset
     * the timer, and only state 0 also resets the car's heading and pitch. Any other value just
     * stores the number, and update then does nothing for it.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 0:
                this.manager.setMode(0);
                this.timer = 0;
                // The starting heading is 0 or 180 degrees depending on stage.forward, matching
                // the side state 0 approaches from.
                this.manager.moveCar(this.index, this.stage.forward ? 0 : 737280, 0, 4096, 0);
                this.manager.dragCar(this.index, -startPitch, 4096, 0, 0);
                break;
            case 1:
                this.manager.setMode(1);
                this.timer = 0;
                this.arcAngle = 0;
                break;
            case 2:
                this.state = 2;
                this.manager.setMode(2);
                break;
            case 3:
                this.state = 3;
                this.manager.setMode(3);
                break;
            case 4:
                this.state = 4;
                this.manager.setMode(4);
        }

        this.state = newState;
    }

    public final boolean isCloseChase() {
        return this.state == 3;
    }

    /**
     * Advances the active state by one frame. It returns true only on the frame the half circle
     * ends, and update leaves state at 1, so the caller has to move on with setState. heading
     * orients states 2 and 3, roll is used only in state 3, and extra is passed through unread.
     */
    public final boolean update(int targetX, int targetY, int targetZ, int heading, int roll, int elapsed, int extra, boolean allowRandom) {
        boolean finished = false;
        // Java's % keeps the sign of nextInt(), so the remainder lies in -4 to 4 and a roll of 1
        // is one of nine outcomes. The first roll swaps states 2 and 3, and any state other than
        // 2, including 0 and 1, goes to 2. If that roll fails, a second roll swaps mode.
        if (allowRandom && this.state != 4) {
            ++this.idleCounter;
            if (this.idleCounter > 50) {
                if (GameData.random.nextInt() % 5 == 1) {
                    if (this.state == 2) {
                        this.setState(3);
                    } else {
                        this.setState(2);
                    }

                    this.idleCounter = 0;
                } else if (GameData.random.nextInt() % 5 == 1) {
                    if (this.mode == 1) {
                        this.mode = 2;
                    } else {
                        this.mode = 1;
                    }

                    this.idleCounter = 0;
                }
            }
        }

        switch (this.state) {
            case 0: {
                this.timer += elapsed;
                // The car slides along z toward the target at approachSpeed per time unit and stops
                // once it is chaseDistance away. Since 35.0 - 13.2 = 21.8, it stops at progress
                // 21.8, on the radius that state 1 circles at.
                int progress = FixedMath.multiply(this.timer, approachSpeed);
                this.posX = targetX;
                this.posY = targetY + chaseHeight;
                // With forward set, the car starts at targetZ + 35.0 and moves toward smaller z;
                // otherwise the path is mirrored from targetZ - 35.0.
                this.posZ = targetZ + (this.stage.forward ? approachStart - progress : -approachStart + progress);
                this.manager.setCarPosition(this.index, this.posX, this.posY, this.posZ);
                this.aimAt(targetX, targetY, targetZ, true, true);
                // The test runs after the car has been positioned, so on the last frame the car
                // may sit a little closer than chaseDistance before setState(1) resets the timer.
                if (progress + chaseDistance >= approachStart) {
                    this.setState(1);
                }
                break;
            }
            case 1: {
                this.timer += elapsed;
                // length of the half circle (pi * radius)
                int halfCircle = FixedMath.multiply(12867, chaseDistance);
                // Phase is 180 degrees times the arc length covered divided by the half-circle
                // length, so the car keeps the approachSpeed it had in state 0.
                this.arcAngle = FixedMath.multiply(737280, FixedMath.divide(FixedMath.multiply(this.timer, approachSpeed), halfCircle));
                // At arcAngle 0 the offset is (0, 13.2), where state 0 stopped. At 90 degrees the
                // car is 13.2 toward -x from the target, and at 180 degrees it is on the other z
                // side.
                int offsetX = FixedMath.multiply(chaseDistance, FixedMath.sin(this.arcAngle, true));
                int offsetZ = FixedMath.multiply(chaseDistance, FixedMath.cos(this.arcAngle, true));
                this.posX = targetX - offsetX;
                this.posY = targetY + chaseHeight;
                this.posZ = targetZ + (this.stage.forward ? offsetZ : -offsetZ);
                this.manager.setCarPosition(this.index, this.posX, this.posY, this.posZ);
                this.aimAt(targetX, targetY, targetZ, true, true);
                // 729088 is 178 degrees, so the turn ends just short of the half. With halfCircle
                // about 41.47, timer times approachSpeed must reach about 41.0.
                if (this.arcAngle >= 729088) {
                    // The close chase (3) follows unless playMode is 2 or the stage is mirrored;
                    // either of those leads to the far chase (2).
                    if (this.game.playMode != 2 && !this.stage.isMirrored()) {
                        this.state = 3;
                    } else {
                        this.state = 2;
                    }

                    // run one step of the following state, then stay here until the caller switches
                    this.update(targetX, targetY, targetZ, heading, roll, elapsed, extra, allowRandom);
                    this.state = 1;
                    finished = true;
                }
                break;
            }
            case 2: {
                // The car sits chaseDistance from the target against the heading. For example,
                // heading 0 gives offset (0, 13.2), which puts the car at targetZ - 13.2 before
                // any wall push.
                int offsetX = FixedMath.multiply(chaseDistance, FixedMath.sin(heading, true));
                int offsetZ = FixedMath.multiply(chaseDistance, FixedMath.cos(heading, true));
                this.ropeEnds[0] = this.posX;
                this.ropeEnds[1] = this.posY;
                this.ropeEnds[2] = this.posZ;
                this.posX = targetX - offsetX;
                this.posY = targetY + chaseHeight;
                this.posZ = targetZ - offsetZ;
                this.ropeEnds[3] = this.posX;
                this.ropeEnds[4] = this.posY;
                this.ropeEnds[5] = this.posZ;
                this.tetherSegment[0] = targetX;
                this.tetherSegment[1] = targetY;
                this.tetherSegment[2] = targetZ;
                this.tetherSegment[3] = this.posX;
                this.tetherSegment[4] = this.posY;
                this.tetherSegment[5] = this.posZ;
                // collideRopes may move posX and posZ back from a wall before the car is placed.
                this.collideRopes(targetX, targetZ, heading);
                this.manager.setCarPosition(this.index, this.posX, this.posY, this.posZ);
                this.aimAt(targetX, targetY, targetZ, true, true);
                break;
            }
            case 3: {
                // Unlike state 2, the offset is added here. tetherSegment is not written in this
                // state, so the rope test sees the values state 2 last stored.
                int offsetX = FixedMath.multiply(GameConfig.closeChaseDistance, FixedMath.sin(heading, true));
                int offsetZ = FixedMath.multiply(GameConfig.closeChaseDistance, FixedMath.cos(heading, true));
                this.ropeEnds[0] = this.posX;
                this.ropeEnds[1] = this.posY;
                this.ropeEnds[2] = this.posZ;
                this.posX = targetX + offsetX;
                this.posY = targetY + GameConfig.closeChaseHeight;
                this.posZ = targetZ + offsetZ;
                this.ropeEnds[3] = this.posX;
                this.ropeEnds[4] = this.posY;
                this.ropeEnds[5] = this.posZ;
                this.collideRopes(targetX, targetZ, heading);
                this.manager.setCarPosition(this.index, this.posX, this.posY, this.posZ);
                // Sets the heading only, with no pitch; the car is then rolled by roll through
                // dragCar on index -1, the same index aimAt uses.
                this.aimAt(targetX, targetY, targetZ, false, false);
                this.manager.dragCar(-1, roll, 0, 0, 4096);
                break;
            }
            case 4: {
                // Pitch here is not limited and uses the true horizontal distance. The car does
                // not move in this state, so only the target's motion can end it.
                this.aimAt(targetX, targetY, targetZ, true, false);
                int deltaX = this.posX - targetX;
                int deltaZ = this.posZ - targetZ;
                // Compares squared horizontal distance with placedRangeSquared; moving beyond it
                // hands control to state 2.
                if (FixedMath.multiply(deltaX, deltaX) + FixedMath.multiply(deltaZ, deltaZ) > GameConfig.placedRangeSquared) {
                    this.setState(2);
                }
                break;
            }
            default:
                break;
        }

        return finished;
    }

    /**
     * Swaps between the far and close chase; in states 0, 1 and 4 it does nothing.
     */
    public final void toggleState() {
        if (this.state == 2) {
            this.setState(3);
        } else if (this.state == 3) {
            this.setState(2);
        }

    }

    /**
     * Drops the manager, stage, ropes and buffers, releasing each non-null Rope before clearing
     * its slot. Any later call that reaches the manager, such as update, place or toggleState,
     * then throws NullPointerException, so this must be the last call.
     */
    public final void release() {
        this.manager = null;
        this.stage = null;
        if (this.ropes != null) {
            for(int ropeIndex = 0; ropeIndex < this.ropes.length; ++ropeIndex) {
                if (this.ropes[ropeIndex] != null) {
                    this.ropes[ropeIndex].release();
                    this.ropes[ropeIndex] = null;
                }
            }
        }

        this.ropes = null;
        this.ropeEnds = null;
        this.tetherSegment = null;
        this.collisionBuffer = null;
        System.gc();
    }

    /**
     * Enters state 4 with the car at (x, placedHeight, z). update then only turns the car toward
     * the target until the target moves outside placedRangeSquared.
     */
    public final void place(int x, int z) {
        this.setState(4);
        this.posX = x;
        this.posY = GameConfig.placedHeight;
        this.posZ = z;
        this.manager.setCarPosition(this.index, this.posX, this.posY, this.posZ);
    }

    private void createRopes() {
        this.ropes = new Rope[2];
        // Rope names come from the track number, so track 3 gives "3_1_2" and "3_1_3". The second
        // constructor argument is 1 for the first rope and 0 for the second.
        this.ropes[0] = new Rope((new StringBuffer()).append(this.stage.getTrackNumber()).append("_").append(1).append("_2").toString(), 1);
        this.ropes[0].setBend(GameConfig.wallMargin);
        this.ropes[1] = new Rope((new StringBuffer()).append(this.stage.getTrackNumber()).append("_").append(1).append("_3").toString(), 0);
        this.ropes[1].setBend(GameConfig.wallMargin);
        // wallBends is indexed from track 1, so getTrackNumber() must be at least 1. The two
        // ropes get opposite bends.
        this.ropes[0].setBend(GameConfig.wallBends[this.stage.getTrackNumber() - 1]);
        this.ropes[1].setBend(-GameConfig.wallBends[this.stage.getTrackNumber() - 1]);
    }

    /**
     * Tests the tether against both ropes using the stage's wall window. On a hit, it moves the
     * car to a point at the state's reach from the anchor, or to the hit point itself when
     * solveReach finds none. If both ropes report a hit, the second rope's result is used. Only x
     * and z change.
     */
    private void collideRopes(int anchorX, int anchorZ, int heading) {
        boolean hit = false;
        boolean firstRope = false;
        // Both ropes are positioned at the car's x and z before any wall push.
        this.ropes[0].setPosition(this.tetherSegment[3], this.tetherSegment[5]);
        this.ropes[1].setPosition(this.tetherSegment[3], this.tetherSegment[5]);
        if (this.ropes[0].collide(this.tetherSegment, true, this.collisionBuffer, GameConfig.wallWindows[this.stage.stageIndex])) {
            hit = true;
            firstRope = true;
        }

        if (this.ropes[1].collide(this.tetherSegment, true, this.collisionBuffer, GameConfig.wallWindows[this.stage.stageIndex])) {
            hit = true;
            firstRope = false;
        }

        if (hit) {
            // The hit point is copied out first because solveReach writes into the same buffer.
            // After that call, entry 0 is the solution count, entries 1 and 2 the first point, and
            // entries 3 and 4 the second.
            int hitX = this.collisionBuffer[0];
            int hitZ = this.collisionBuffer[1];
            boolean solved;
            if (firstRope) {
                // Reach is chaseDistance in state 2 and closeReach in state 3.
                solved = this.ropes[0].solveReach(anchorX, anchorZ, this.state == 2 ? chaseDistance : closeReach, this.collisionBuffer[8], this.collisionBuffer[9], this.collisionBuffer);
            } else {
                solved = this.ropes[1].solveReach(anchorX, anchorZ, this.state == 2 ? chaseDistance : closeReach, this.collisionBuffer[8], this.collisionBuffer[9], this.collisionBuffer);
            }

            if (solved) {
                // take the single solution, or the one closer to the hit point
                if (this.collisionBuffer[0] == 1) {
                    this.posX = this.collisionBuffer[1];
                    this.posZ = this.collisionBuffer[2];
                } else if (FixedMath.square(hitX - this.collisionBuffer[1]) + FixedMath.square(hitZ - this.collisionBuffer[2]) < FixedMath.square(hitX - this.collisionBuffer[3]) + FixedMath.square(hitZ - this.collisionBuffer[4])) {
                    this.posX = this.collisionBuffer[1];
                    this.posZ = this.collisionBuffer[2];
                } else {
                    this.posX = this.collisionBuffer[3];
                    this.posZ = this.collisionBuffer[4];
                }
            } else {
                this.posX = hitX;
                this.posZ = hitZ;
            }

            // ropeEnds[4] keeps the height computed by the state.
            this.ropeEnds[3] = this.posX;
            this.ropeEnds[5] = this.posZ;
        }
    }

    public final boolean isPrimary() {
        return this.mode == 1;
    }

    public final boolean isPlaced() {
        return this.state == 4;
    }

    /**
     * Turns the car to face the target in the horizontal plane and, when pitch is set, tilts it
     * toward the target's height. Example: in states 0 to 2 the car is chaseHeight above the
     * target, so deltaY is -4.0 and the pitch is atan(-4.0 / 8.4), about -25.5 degrees, before
     * limitPitch shifts it by pitchOffset.
     */
    private void aimAt(int targetX, int targetY, int targetZ, boolean pitch, boolean limitPitch) {
        int deltaX = targetX - this.posX;
        int deltaY = targetY - this.posY;
        int deltaZ = targetZ - this.posZ;
        int angle = computeAngle(deltaX, deltaZ);
        this.manager.moveCar(-1, angle + (this.flipped ? 737280 : 0), 0, -4096, 0);
        if (pitch) {
            int pitchAngle;
            if (this.state == 4) {
                // State 4 uses the true horizontal distance; other states assume the fixed
                // closeReach distance.
                pitchAngle = FixedMath.atan(FixedMath.divide(deltaY, FixedMath.sqrt(FixedMath.square(deltaX) + FixedMath.square(deltaZ))));
            } else {
                pitchAngle = FixedMath.atan(FixedMath.divide(deltaY, closeReach));
            }

            if (limitPitch) {
                // Pitch moves toward zero by pitchOffset with no stop at zero, so a pitch smaller
                // than pitchOffset changes sign.
                if (pitchAngle > 0) {
                    pitchAngle -= GameConfig.pitchOffset;
                } else if (pitchAngle < 0) {
                    pitchAngle += GameConfig.pitchOffset;
                }
            }

            this.manager.dragCar(-1, pitchAngle, 4096, 0, 0);
        }

    }

    // heading in fixed-point degrees (737280 = 180) for the given x/z direction
    private int computeAngle(int deltaX, int deltaZ) {
        // 0 is -z and 90 is +x. (1, -1) gives 45 degrees, (1, 1) gives 135, (-1, 1) gives 225 and
        // (-1, -1) gives 315. A zero vector takes the deltaZ == 0 branch and gives 270.
        int angle = 0;
        if (deltaZ == 0) {
            if (deltaX > 0) {
                angle = 368640;
            } else {
                angle = 1105920;
            }
        } else if (deltaX == 0) {
            if (deltaZ < 0) {
                angle = 0;
            } else {
                angle = 737280;
            }
        } else {
            // atan of |dx| / |dz| gives an angle from 0 to 90 measured from the z axis, which the
            // branches below move into the right quadrant.
            angle = FixedMath.atan(FixedMath.divide(Math.abs(deltaX), Math.abs(deltaZ)));
            if (deltaX < 0) {
                if (deltaZ < 0) {
                    angle = 1474560 - angle;
                } else {
                    angle += 737280;
                }
            } else if (deltaZ > 0) {
                angle = 737280 - angle;
            }
        }

        return angle;
    }
}
