/*
 * Simulates one character on the tile map: kind 0 is the player (steered by key actions, leading
 * the camera, ending the game when destroyed), kind 1 routes toward the player's marker and
 * shoots, and kind 2 shuttles between two random markers. Each tick, update either runs the
 * destruction countdown or, in state 0, steers (applyAction for the player, updateMovement along
 * marker routes for the others) and calls move. move advances any shot, tests the next position
 * against other characters and map walls, and on a wall enters state 1, which turns toward a
 * deflection heading. Heading moves in 10-degree steps, and updateDirection recomputes dirX, dirY
 * and sector after every change. render draws sprite, shot and explosion and sets visible, which
 * tryFire reads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Character {

    /**
     * Passed to GameCanvas.checkLine with each tested point in move and advanceShot.
     */
    int owner;
    /**
     * 0 is the player (key input, camera, game over on death), 1 follows routes toward the
     * player's marker and fires, 2 shuttles between two random markers and never fires.
     */
    byte kind;
    byte stunTimer; //collisions left before this char is destroyed
    byte flashTimer; //frames of the destruction animation, -2 while alive
    /**
     * 0 moves normally; 1 means move hit a wall and the character is turning to targetHeading
     * without moving.
     */
    int state;
    /**
     * Integer position; posX/posY hold the same coordinates as FixedVectors with a fractional
     * part, and move updates all of them together.
     */
    Point pos;
    Point prevPos;
    FixedVector posX;
    FixedVector posY;

    /**
     * Degrees in steps of 10, kept in 0..350; getSector and turnDirection only handle such values.
     */
    int heading;
    int sector; //one of 16 sectors
    /**
     * Deflection heading chosen by move, or -1 when no deflection applies.
     */
    int targetHeading;
    /**
     * -1 means not yet chosen, 0 turns by decreasing heading, 1 by increasing it.
     */
    int turnDir;
    /**
     * Direction for heading from GameCanvas.cos and sin; move scales it by speed to get each step.
     */
    FixedVector dirX;
    FixedVector dirY;
    /**
     * Acceleration accumulator: accel is added on each accelerating tick and every 10 gained adds
     * 1 to speed, so accel 4 raises speed on the 3rd, 5th and 8th tick.
     */
    int fraction = 0;

    /**
     * Step length per tick; applyAction lets the player go down to -4 to reverse, while
     * updateMovement keeps the others in 0..maxSpeed.
     */
    int speed;
    byte accel;
    byte maxSpeed;
    /**
     * Shots left; each fire costs one.
     */
    byte energy;

    /**
     * Point ahead of the player by speed*6, used to lead the camera.
     */
    Point aimPoint;
    /**
     * 1 if the last render found the character on screen, else 0; tryFire only shoots when it is
     * 1.
     */
    byte visible;

    /**
     * Player only: the marker the player is assigned to, with targets holding up to 8 markers
     * collected for it and targetCount how many are filled.
     */
    MapMarker target = null;
    int targetCount;
    MapMarker[] targets;
    /**
     * Heading of the current leg toward goal, and nextRouteHeading that of the leg after it; when
     * they differ the character must stop at goal to turn.
     */
    int routeHeading = 0;
    int nextRouteHeading = -1;
    /**
     * Non-player marker being driven to; goals holds kind 2's two destination marker indices and
     * goalIndex which one is active.
     */
    MapMarker goal;
    int goalIndex;
    int[] goals;

    /**
     * Ticks to skip route turning after a deflection, set to 3 in update.
     */
    byte turnDelay = 0;
    /**
     * Ticks to skip accelerating, counted down in updateMovement while above 0.
     */
    byte moveDelay = 0;
    /**
     * Ticks since the last goal or target change; past 60 on a route or 100 for the player the
     * route is reset.
     */
    byte stuckTimer = 0;

    /**
     * True while a shot is in flight; only one shot exists at a time.
     */
    boolean shooting;
    FixedVector shotPosX;
    FixedVector shotPosY;
    FixedVector shotDirX;
    FixedVector shotDirY;
    int shotSpeed;
    FixedVector shotVelX;
    FixedVector shotVelY;
    /**
     * Frames left to draw the hit sprite at the shot's last position.
     */
    byte hitFlash;
    /**
     * Calls of tryFire to wait before the next shot can go.
     */
    byte reloadTimer;

    /**
     * For kinds 0 to 2 the start position only selects the nearest map marker, and the character
     * is placed exactly on it.
     */
    Character(int owner, byte kind, Point position, int heading, byte accel, byte maxSpeed) {
        this.owner = owner;
        this.kind = kind;
        this.stunTimer = 10;
        this.flashTimer = -2;
        this.state = 0;
        this.pos = new Point(position);
        switch (this.kind) {
            case 0:
                this.target = GameCanvas.map.findNearestMarker(this.pos.x, this.pos.y);
                this.pos.assign(this.target.position);
                // The player keeps up to 8 markers collected for its current target;
                // collectMarkers' result becomes targetCount.
                this.targets = new MapMarker[8];
                this.targetCount = GameCanvas.map.collectMarkers((byte)this.target.id, this.targets);
                break;
            case 1:
                // Kind 1 survives 20 collisions instead of 10.
                this.stunTimer = 20;
                this.goal = GameCanvas.map.findNearestMarker(this.pos.x, this.pos.y);
                this.pos.assign(this.goal.position);
                break;
            case 2:
                this.stunTimer = 10;
                this.goal = GameCanvas.map.findNearestMarker(this.pos.x, this.pos.y);
                this.pos.assign(this.goal.position);
                this.goalIndex = 0;
                this.goals = new int[2];
                this.goals[0] = GameCanvas.random(GameCanvas.map.markers.length - 1);

                // Draws again until the two goals differ, so kind 2 always has two distinct
                // destinations.
                do {
                    this.goals[1] = GameCanvas.random(GameCanvas.map.markers.length - 1);
                } while (this.goals[0] == this.goals[1]);
        }

        // prevPos, posX/posY and aimPoint start at the snapped position, not at the one passed in.
        this.prevPos = new Point(this.pos);
        this.posX = new FixedVector(this.pos.x);
        this.posY = new FixedVector(this.pos.y);
        this.aimPoint = new Point(this.pos);
        this.heading = heading;
        this.accel = accel;
        this.maxSpeed = maxSpeed;
        if (this.kind == 1) {
            this.energy = 100;
        } else {
            this.energy = 30;
        }

        // Speed is capped at 10 whatever value is passed.
        if (this.maxSpeed > 10) {
            this.maxSpeed = 10;
        }

        // Kind 2 gets no shot vectors; its shooting stays false, so advanceShot and render never
        // touch them.
        if (this.kind != 2) {
            this.shooting = false;
            this.shotPosX = new FixedVector(-1);
            this.shotPosY = new FixedVector(-1);
            this.shotDirX = new FixedVector(-1);
            this.shotDirY = new FixedVector(-1);
            this.shotVelX = new FixedVector(-1);
            this.shotVelY = new FixedVector(-1);
            this.hitFlash = 0;
            this.reloadTimer = 10;
        }

        // Computes dirX, dirY and sector, which move, tryFire and render need before the first
        // tick.
        this.updateDirection();
    }

    /**
     * Drops all point and vector references; the object must not be updated or rendered
     * afterwards.
     */
    final void releaseRefs() {
        this.pos = null;
        this.prevPos = null;
        this.posX = null;
        this.posY = null;
        this.dirX = null;
        this.dirY = null;
        this.aimPoint = null;
        this.goal = null;
        this.targets = null;
        this.shotPosX = null;
        this.shotPosY = null;
        this.shotDirX = null;
        this.shotDirY = null;
        this.shotVelX = null;
        this.shotVelY = null;
    }

    /**
     * Called by updateMovement for kind 1 each tick. It probes the point 60 direction units ahead
     * and fires only when checkTarget reports the player there and reloadTimer has run out;
     * otherwise the timer counts down. Starting at 10, the earliest shot comes on the 11th visible
     * call, and later shots are at least 26 such calls apart.
     */
    final void tryFire() {
        if (this.visible == 1 && this.energy > 0 && !this.shooting) {
            this.shotSpeed = 60;
            // shotVelX/Y serve as scratch space for the probe; fire overwrites them with the real
            // velocity.
            this.shotVelX.copyFrom(this.dirX);
            this.shotVelY.copyFrom(this.dirY);
            this.shotVelX.scale(this.shotSpeed);
            this.shotVelY.scale(this.shotSpeed);
            FixedVector nextX = new FixedVector(this.posX);
            FixedVector nextY = new FixedVector(this.posY);
            nextX.add(this.shotVelX);
            nextY.add(this.shotVelY);
            Point nextPoint = new Point(nextX.x, nextY.x);
            if (this.reloadTimer == 0) {
                if (GameCanvas.checkTarget(GameCanvas.player, nextPoint, 60, 0, 0)) {
                    this.reloadTimer = 25;
                    this.fire();
                }
            } else {
                --this.reloadTimer;
                if (this.reloadTimer < 0) {
                    this.reloadTimer = 0;
                }
            }
        }

    }

    /**
     * Launches a shot from the current position along the current heading at speed 16, costing one
     * energy; ignored while a shot is in flight or energy is 0.
     */
    final void fire() {
        if (this.energy > 0 && !this.shooting) {
            --this.energy;
            this.shooting = true;
            this.shotPosX.copyFrom(this.posX);
            this.shotPosY.copyFrom(this.posY);
            this.shotDirX.copyFrom(this.dirX);
            this.shotDirY.copyFrom(this.dirY);
            this.shotSpeed = 16;
            this.shotVelX.copyFrom(this.shotDirX);
            this.shotVelY.copyFrom(this.shotDirY);
            this.shotVelX.scale(this.shotSpeed);
            this.shotVelY.scale(this.shotSpeed);
        }

    }

    /**
     * Moves the shot one velocity step per move call. A checkLine hit stops it and starts a
     * 10-frame hit flash, a wall (angleAt other than -100) stops it silently, and otherwise the
     * shot advances. shotPos stays at the last free position, where render draws the flash.
     */
    final void advanceShot() {
        if (this.shooting) {
            FixedVector nextX = new FixedVector(this.shotPosX);
            FixedVector nextY = new FixedVector(this.shotPosY);
            nextX.add(this.shotVelX);
            nextY.add(this.shotVelY);
            Point hitPoint = new Point(nextX.x, nextY.x);
            if (GameCanvas.checkLine(this.owner, hitPoint, 16, 2, -2)) {
                this.shooting = false;
                this.hitFlash = 10;
            } else {
                if (GameCanvas.map.angleAt(hitPoint.x, hitPoint.y, this.shotPosX.x, this.shotPosY.x, true) != -100) {
                    this.shooting = false;
                } else {
                    this.shotPosX.copyFrom(nextX);
                    this.shotPosY.copyFrom(nextY);
                }
            }
        }

    }

    /**
     * Heading 360 is folded to 0 first so getSector can map it.
     */
    final void updateDirection() {
        if (this.heading == 360) {
            this.heading = 0;
        }

        this.dirX = GameCanvas.cos(this.heading);
        this.dirY = GameCanvas.sin(this.heading);
        this.sector = this.getSector();
    }

    /**
     * Counts 10-degree steps upward from from to to and returns 1 (increase heading) when under 18
     * steps, i.e. less than 180 degrees, else 0. From 350 to 20 takes 3 steps and gives 1; from 20
     * to 350 takes 33 and gives 0. Both must be multiples of 10 in 0..350, because the loop ends
     * only on landing exactly on to; equal arguments go the full circle and give 0.
     */
    final int turnDirection(int from, int to) {
        int angle = from;
        int steps = 0;

        do {
            ++steps;
            if ((angle += 10) == 360) {
                angle = 0;
            }
        } while (angle != to);

        if (steps < 18) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Applies one player key per tick: UP gains speed through fraction, LEFT and RIGHT rotate 10
     * degrees with wrap-around, DOWN slows by one down to -4 so the player can reverse, FIRE
     * launches a shot.
     */
    final void applyAction(int action) {
        switch (action) {
            case Canvas.UP:
                this.fraction += this.accel;
                if (this.fraction >= 10) {
                    this.fraction %= 10;
                    ++this.speed;
                    if (this.maxSpeed < this.speed) {
                        this.speed = this.maxSpeed;
                    }
                }
                break;
            case Canvas.LEFT:
                this.heading -= 10;
                if (this.heading < 0) {
                    this.heading = 350;
                }

                this.updateDirection();
                break;
            case Canvas.RIGHT:
                this.heading += 10;
                if (this.heading == 360) {
                    this.heading = 0;
                }

                if (this.heading > 360) {
                    this.heading = 10;
                }

                this.updateDirection();
                break;
            case Canvas.DOWN:
                --this.speed;
                if (this.speed < -4) {
                    this.speed = -4;
                }
                break;
            case Canvas.FIRE:
                this.fire();
        }

    }

    /**
     * Places aimPoint speed*6 direction units ahead, e.g. speed 5 gives 30; with negative speed it
     * falls behind the player.
     */
    final void updateAim() {
        FixedVector stepX = new FixedVector(this.dirX);
        FixedVector stepY = new FixedVector(this.dirY);
        int distance = this.speed * 6;
        stepX.scale(distance);
        stepY.scale(distance);
        FixedVector aimX = new FixedVector(this.posX);
        FixedVector aimY = new FixedVector(this.posY);
        aimX.add(stepX);
        aimY.add(stepY);
        this.aimPoint.setPosition(aimX.x, aimY.x);
    }

    /**
     * Returns the id of the listed marker closest by Manhattan distance, or -1 when targetCount is
     * 0; ties keep the earlier entry. chooseGoal calls it on the player for kind 1.
     */
    final int findNearestTarget() {
        int nearestId = -1;
        int nearestDistance = 1000000;

        for (int index = 0; index < this.targetCount; ++index) {
            MapMarker marker = this.targets[index];
            int distance = marker.position.manhattanDistance(this.pos.x, this.pos.y);
            if (distance < nearestDistance) {
                nearestId = marker.id;
                nearestDistance = distance;
            }
        }

        return nearestId;
    }

    /**
     * Switches to the nearest listed marker once the character is within its radius+14 and more
     * than radius+7 away from the current target. targetCount must be above 0, or nearest stays
     * null.
     */
    final void retarget() {
        // Counts calls made without switching target.
        ++this.stuckTimer;
        int nearestDistance = 10000000;
        MapMarker nearest = null;

        for (int index = 0; index < this.targetCount; ++index) {
            MapMarker marker = this.targets[index];
            int distance = marker.position.manhattanDistance(this.pos.x, this.pos.y);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = marker;
            }
        }

        // E.g. a nearest marker of radius 10 needs the player within 24 of it, and a current
        // target of radius 10 needs the player more than 17 away from that.
        if (nearestDistance < nearest.radius + 14 && this.target.position.manhattanDistance(this.pos.x, this.pos.y) > this.target.radius + 7) {
            this.stuckTimer = 0;
            this.target = nearest;
            // Refills targets with the markers collected for the new target, so later calls
            // compare against those.
            this.targetCount = GameCanvas.map.collectMarkers((byte)this.target.id, this.targets);
        }

        // After more than 100 calls without a switch, falls back to the nearest marker on the
        // whole map.
        if (this.stuckTimer > 100) {
            this.stuckTimer = 0;
            this.target = GameCanvas.map.findNearestMarker(this.pos.x, this.pos.y);
            this.targetCount = GameCanvas.map.collectMarkers((byte)this.target.id, this.targets);
        }

    }

    /**
     * cellRecords is read as a markers.length by markers.length table at from*count+to: entry [0]
     * is the heading code of the next leg and [2] the marker it leads to. With 5 markers, from 1
     * to 3 reads row 8. The second lookup, from that marker toward the same destination, gives the
     * heading after arriving, which updateMovement compares to decide whether to stop and turn.
     */
    final void setGoal(int fromId, int toId) {
        int index = GameCanvas.map.markers.length * fromId + toId;
        this.routeHeading = GameCanvas.map.toDegrees(GameCanvas.map.cellRecords[index][0]);
        this.goal = GameCanvas.map.markers[GameCanvas.map.cellRecords[index][2]];
        index = GameCanvas.map.markers.length * this.goal.id + toId;
        this.nextRouteHeading = GameCanvas.map.toDegrees(GameCanvas.map.cellRecords[index][0]);
    }

    /**
     * Kind 1 routes toward the marker the player is assigned to or, when it already stands on it,
     * toward the player's nearest listed marker. Kind 2 heads to its active goal and flips
     * goalIndex between 0 and 1 once it has reached it. stuckTimer restarts so the new leg gets a
     * full 60 ticks.
     */
    final void chooseGoal() {
        int fromId;
        int toId;
        if (this.kind == 1) {
            fromId = this.goal.id;
            toId = GameCanvas.player.target.id;
            if (fromId == toId) {
                toId = GameCanvas.player.findNearestTarget();
            }

            this.setGoal(fromId, toId);
        } else {
            if (this.goals[this.goalIndex] == this.goal.id) {
                this.goalIndex = (this.goalIndex + 1) % 2;
            }

            this.setGoal(this.goal.id, this.goals[this.goalIndex]);
        }

        this.stuckTimer = 0;
    }

    final void updateMovement() {
        ++this.stuckTimer;
        // Brakes by 3 per tick inside the goal radius when the next leg needs a turn.
        if (this.routeHeading != this.nextRouteHeading && this.goal.position.manhattanDistance(this.pos.x, this.pos.y) < this.goal.radius) {
            this.speed -= 3;
            if (this.speed < 0) {
                this.speed = 0;
            }
        }

        if (this.routeHeading != this.nextRouteHeading) {
            if (this.stuckTimer > 60 || this.goal.position.manhattanDistance(this.pos.x, this.pos.y) < this.goal.radius && this.speed == 0) {
                // Snaps exactly onto the marker and rebuilds posX/posY, dropping any fractional
                // part, so the next leg starts from the marker itself.
                this.pos.assign(this.goal.position);
                this.posX = new FixedVector(this.pos.x);
                this.posY = new FixedVector(this.pos.y);
                this.chooseGoal();
            }
        } else if (this.stuckTimer > 60 || this.goal.position.manhattanDistance(this.pos.x, this.pos.y) < this.goal.radius) {
            this.chooseGoal();
        }

        // routeHeading is compared with heading directly, so it must use the same 0..350 steps of
        // 10.
        if (this.routeHeading != this.heading) {
            // Turning pauses while turnDelay counts down; each turning tick also costs one speed.
            if (this.turnDelay == 0) {
                --this.speed;
                if (this.speed < 0) {
                    this.speed = 0;
                }

                // The turn direction is chosen once and kept until heading matches, so the
                // character does not swing back and forth.
                if (this.turnDir == -1) {
                    this.turnDir = this.turnDirection(this.heading, this.routeHeading);
                }

                if (this.turnDir == 0) {
                    this.heading -= 10;
                    if (this.heading < 0) {
                        this.heading = 350;
                    }
                } else {
                    this.heading += 10;
                    if (this.heading == 360) {
                        this.heading = 0;
                    }
                }

                this.updateDirection();
            } else {
                --this.turnDelay;
            }
        } else {
            // Aligned with the route: forget the turn direction and accelerate through fraction,
            // keeping speed in 0..maxSpeed.
            this.turnDir = -1;
            if (this.moveDelay == 0) {
                if (this.speed != this.maxSpeed) {
                    this.fraction += this.accel;
                    if (this.fraction >= 10) {
                        this.fraction %= 10;
                        if (this.speed < this.maxSpeed) {
                            ++this.speed;
                        }
                    }

                    if (this.speed > this.maxSpeed) {
                        --this.speed;
                    }

                    if (this.speed < 0) {
                        this.speed = 0;
                    }

                    if (this.maxSpeed < this.speed) {
                        this.speed = this.maxSpeed;
                    }
                }
            } else {
                --this.moveDelay;
            }
        }

        // Only kind 1 shoots.
        if (this.kind == 1) {
            this.tryFire();
        }

    }

    /**
     * One tick. A destroyed character (stunTimer at or below 0) only runs flashTimer from 0 up to
     * 20 with speed 0, and the player's first such tick sets gameOver. Otherwise state 0 steers
     * and moves, and state 1 turns without moving, so the shot does not advance either.
     */
    final void update(int action) {
        if (this.stunTimer <= 0) {
            if (this.flashTimer == -2) {
                if (this.kind == 0) {
                    GameCanvas.map.gameOver = 1;
                }

                this.flashTimer = 0;
            }

            if (this.flashTimer < 20) {
                ++this.flashTimer;
            }

            this.speed = 0;
        } else {
            switch (this.state) {
                case 0:
                    switch (this.kind) {
                        case 0:
                            this.retarget();
                            this.applyAction(action);
                            break;
                        default:
                            this.updateMovement();
                        }

                    this.move(action);
                    break;
                case 1:
                    // State 1 turns 10 degrees per tick toward the deflection heading chosen in
                    // move, slowing as it goes.
                    if (this.targetHeading != this.heading) {
                        --this.speed;
                        if (this.speed < 0) {
                            this.speed = 0;
                        }

                        if (this.turnDir == 0) {
                            this.heading -= 10;
                            if (this.heading < 0) {
                                this.heading = 350;
                            }
                        } else {
                            this.heading += 10;
                            if (this.heading == 360) {
                                this.heading = 0;
                            }
                        }
                    } else {
                        // Deflection done: it costs one stunTimer, so each wall deflection counts
                        // as a collision. Non-player characters then take one more 10-degree step,
                        // restart at speed 2 and wait 3 ticks before route steering turns them
                        // again.
                        this.state = 0;
                        --this.stunTimer;
                        if (this.kind != 0) {
                            this.speed = 2;
                            if (this.turnDir == 0) {
                                this.heading -= 10;
                                if (this.heading < 0) {
                                    this.heading = 350;
                                }
                            } else {
                                this.heading += 10;
                                if (this.heading == 360) {
                                    this.heading = 0;
                                }
                            }

                            this.turnDelay = 3;
                        }

                        this.turnDir = -1;
                    }

                    // Refreshes dirX, dirY and sector for the heading just changed, including the
                    // extra step above.
                    this.updateDirection();
            }
        }

        // The player leads the camera to the midpoint of pos and aimPoint (+ binds tighter than
        // >>), e.g. pos.x 100 and aimPoint.x 130 give 115; the old camera goes to prevCamera. This
        // also runs after destruction, where speed 0 puts aimPoint on pos.
        if (this.kind == 0) {
            this.updateAim();
            GameCanvas.prevCamera.x = GameCanvas.camera.x;
            GameCanvas.prevCamera.y = GameCanvas.camera.y;
            GameCanvas.camera.x = this.pos.x + this.aimPoint.x >> 1;
            GameCanvas.camera.y = this.pos.y + this.aimPoint.y >> 1;
        }
    }

    /**
     * Advances the shot, then tries one step of speed along the heading. A checkLine hit at the
     * step sets speed to 0 and nothing moves. A wall angle from angleAt (anything but -100) picks
     * a deflection heading and turn direction from the wall angle and the current heading band and
     * enters state 1. Only a free step is committed to pos, prevPos and posX/posY.
     */
    final void move(int action) {
        this.advanceShot();
        FixedVector stepX = new FixedVector(this.dirX);
        FixedVector stepY = new FixedVector(this.dirY);
        stepX.scale(this.speed);
        stepY.scale(this.speed);
        FixedVector nextX = new FixedVector(this.posX);
        FixedVector nextY = new FixedVector(this.posY);
        nextX.add(stepX);
        nextY.add(stepY);
        Point nextPoint = new Point(nextX.x, nextY.x);
        int angle = GameCanvas.map.angleAt(nextPoint.x, nextPoint.y, this.pos.x, this.pos.y, true);
        if (GameCanvas.checkLine(this.owner, nextPoint, 14, 2, -1)) {
            this.speed = 0;
        } else {
            if (angle != -100) {
                this.targetHeading = -1;
                if (this.kind == 0) {
                    GameCanvas.playSound(6, 1);
                }

                // A heading outside both bands of its case leaves targetHeading at -1 and just
                // stops the character.
                switch (angle) {
                    case 45:
                        if (this.heading >= 45 && this.heading < 135) {
                            this.targetHeading = 40;
                            this.turnDir = 0;
                        } else if (this.heading >= 135 && this.heading < 225) {
                            this.targetHeading = 230;
                            this.turnDir = 1;
                        } else {
                            this.speed = 0;
                        }
                        break;
                    // E.g. heading 120 here picks 190 with increasing turns, so state 1 turns for
                    // 7 ticks, losing 1 speed each, and completes on the 8th.
                    case 90:
                        if (this.heading >= 90 && this.heading < 180) {
                            this.targetHeading = 190;
                            this.turnDir = 1;
                        } else if (this.heading >= 0 && this.heading < 90) {
                            this.targetHeading = 350;
                            this.turnDir = 0;
                        } else {
                            this.speed = 0;
                        }
                        break;
                    case 135:
                        if (this.heading >= 45 && this.heading <= 135) {
                            this.targetHeading = 140;
                            this.turnDir = 1;
                        } else if (this.heading >= 0 && this.heading < 45 || this.heading > 315 && this.heading < 360) {
                            this.targetHeading = 310;
                            this.turnDir = 0;
                        } else {
                            this.speed = 0;
                        }
                        break;
                    case 180:
                        if (this.heading >= 270 && this.heading < 360) {
                            this.targetHeading = 260;
                            this.turnDir = 0;
                        } else if (this.heading >= 0 && this.heading < 90) {
                            this.targetHeading = 100;
                            this.turnDir = 1;
                        } else {
                            this.speed = 0;
                        }
                        break;
                    case 225:
                        if (this.heading >= 225 && this.heading <= 315) {
                            this.targetHeading = 220;
                            this.turnDir = 0;
                        } else if (this.heading >= 0 && this.heading < 45 || this.heading > 315 && this.heading < 360) {
                            this.targetHeading = 50;
                            this.turnDir = 1;
                        } else {
                            this.speed = 0;
                        }
                        break;
                    case 270:
                        if (this.heading >= 270 && this.heading < 360) {
                            this.targetHeading = 10;
                            this.turnDir = 1;
                        } else if (this.heading >= 180 && this.heading < 270) {
                            this.targetHeading = 170;
                            this.turnDir = 0;
                        } else {
                            this.speed = 0;
                        }
                        break;
                    case 315:
                        if (this.heading >= 135 && this.heading < 225) {
                            this.targetHeading = 130;
                            this.turnDir = 0;
                        } else if (this.heading >= 225 && this.heading < 315) {
                            this.targetHeading = 320;
                            this.turnDir = 1;
                        } else {
                            this.speed = 0;
                        }
                        break;
                    case 360:
                        if (this.heading >= 90 && this.heading < 180) {
                            this.targetHeading = 80;
                            this.turnDir = 0;
                        } else if (this.heading >= 180 && this.heading < 270) {
                            this.targetHeading = 280;
                            this.turnDir = 1;
                        } else {
                            this.speed = 0;
                        }
                }

                // Only a chosen deflection switches to state 1; a plain stop stays in state 0.
                if (this.targetHeading != -1) {
                    this.state = 1;
                }
            } else {
                // prevPos keeps the position from before this step.
                this.prevPos.assign(this.pos);
                this.pos.assign(nextPoint);
                this.posX.copyFrom(nextX);
                this.posY.copyFrom(nextY);
            }

        }
    }

    /**
     * Maps heading to the frame passed to drawSprite, 0..15, with 0, 10 and 350 on frame 11 and
     * the index falling as heading grows; any heading not a multiple of 10 in 0..350 gives -1.
     */
    final int getSector() {
        switch (this.heading) {
            case 0:
            case 10:
            case 350:
                return 11;
            case 20:
            case 30:
                return 10;
            case 40:
            case 50:
                return 9;
            case 60:
            case 70:
                return 8;
            case 80:
            case 90:
            case 100:
                return 7;
            case 110:
            case 120:
            case 130:
                return 6;
            case 140:
            case 150:
                return 5;
            case 160:
            case 170:
                return 4;
            case 180:
            case 190:
                return 3;
            case 200:
            case 210:
                return 2;
            case 220:
            case 230:
                return 1;
            case 240:
            case 250:
                return 0;
            case 260:
            case 270:
            case 280:
                return 15;
            case 290:
            case 300:
                return 14;
            case 310:
            case 320:
                return 13;
            case 330:
            case 340:
                return 12;
            default:
                return -1;
        }
    }

    /**
     * Draws the shot, the hit flash and either the explosion or the live sprite. It also sets
     * visible and counts hitFlash down, so it must run each frame for tryFire and the flash to
     * work.
     */
    final void render(Graphics g) {
        Point shotPos;
        // The shot is a yellow 4-pixel dot with a black outline, drawn only when its screen
        // position lies inside the screen.
        if (this.shooting && (shotPos = GameCanvas.toScreen(new Point(this.shotPosX.x, this.shotPosY.x))).x <= GameCanvas.screenWidth && shotPos.x >= 0 && shotPos.y <= GameCanvas.screenHeight && shotPos.y >= 0) {
            g.setColor(0xFFFF00);
            g.fillArc(shotPos.x - 2, shotPos.y - 2, 4, 4, 0, 360);
            g.setColor(0);
            g.drawArc(shotPos.x - 2, shotPos.y - 2, 4, 4, 0, 360);
        }

        if (this.hitFlash > 0) {
            --this.hitFlash;
            Point hitPos = GameCanvas.toScreen(new Point(this.shotPosX.x, this.shotPosY.x));
            if (hitPos.x <= GameCanvas.screenWidth && hitPos.x >= 0 && hitPos.y <= GameCanvas.screenHeight && hitPos.y >= 0) {
                // blink alternates the hit sprite between frames 12 and 13.
                if (GameCanvas.blink == 0) {
                    GameCanvas.drawSprite(g, 2, hitPos.x - 16, hitPos.y - 16, 12);
                } else {
                    GameCanvas.drawSprite(g, 2, hitPos.x - 16, hitPos.y - 16, 13);
                }
            }
        }

        // Explosion frames run 8, 9, 10, 11 over each 10 values of flashTimer (0-1, 2-4, 5-7,
        // 8-9), so they play twice before flashTimer reaches 20 and nothing is drawn. A flashTimer
        // of -2, seen between the last deflection and the next update, gives a negative remainder
        // and draws nothing.
        if (this.stunTimer <= 0) {
            if (this.flashTimer < 20) {
                Point deathPos = GameCanvas.toScreen(this.pos);
                if (this.flashTimer % 10 >= 0 && this.flashTimer % 10 < 2) {
                    GameCanvas.drawSprite(g, 2, deathPos.x - 16, deathPos.y - 16, 8);
                }

                if (this.flashTimer % 10 >= 2 && this.flashTimer % 10 < 5) {
                    GameCanvas.drawSprite(g, 2, deathPos.x - 16, deathPos.y - 16, 9);
                }

                if (this.flashTimer % 10 >= 5 && this.flashTimer % 10 < 8) {
                    GameCanvas.drawSprite(g, 2, deathPos.x - 16, deathPos.y - 16, 10);
                }

                if (this.flashTimer % 10 >= 8) {
                    GameCanvas.drawSprite(g, 2, deathPos.x - 16, deathPos.y - 16, 11);
                }
            }
        } else {
            Point screenPos = GameCanvas.toScreen(this.pos);
            if (screenPos.x <= GameCanvas.screenWidth && screenPos.x >= 0) {
                if (screenPos.y <= GameCanvas.screenHeight && screenPos.y >= 0) {
                    // Coming back on screen clears the turn direction and turn delay, so steering
                    // is chosen afresh.
                    if (this.visible == 0) {
                        this.turnDir = -1;
                        this.turnDelay = 0;
                    }

                    this.visible = 1;
                    switch (this.kind) {
                        case 0:
                            GameCanvas.drawSprite(g, 5, screenPos.x, screenPos.y, this.sector);
                            break;
                        case 1:
                            GameCanvas.drawSprite(g, 6, screenPos.x, screenPos.y, this.sector);
                            // Kind 1 carries a 2x2 dot blinking between yellow and red.
                            if (GameCanvas.blink == 0) {
                                g.setColor(0xFFFF00);
                            } else {
                                g.setColor(0xFF0000);
                            }

                            g.fillRect(screenPos.x - 1, screenPos.y - 1, 2, 2);
                            break;
                        case 2:
                            GameCanvas.drawSprite(g, 7, screenPos.x, screenPos.y, this.sector);
                    }

                } else {
                    this.visible = 0;
                }
            } else {
                this.visible = 0;
            }
        }
    }
}
