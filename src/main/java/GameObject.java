/*
 * Game entities whose behaviour is chosen by kind: short-lived projectiles (1, 2), static targets
 * (3, 4), explosion effects (5, 6), a directional object (7), a turret that tracks the player (8)
 * and units that patrol a looping waypoint route and turn to fire when hostile (10, 11). Positions
 * are kept in thousandths of a pixel, relative to the same world origin as the player helicopter.
 * update runs one tick of behaviour and returns true when the object should be dropped. syncSprite
 * then moves and re-frames its sprite in the shared sprite vector, and drawTrail draws projectiles
 * as short lines. New shots and debris are appended to both world.objects and world.activeObjects.
 */
import com.siemens.mp.game.Sprite;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameObject
{
    private GameCanvas world;
    private SpriteLoader sprites;
    /**
     * nextInt can be negative, so nextInt() % 10 lies in -9..9 and equals 0 for about one call in
     * ten; the firing and debris code relies on this.
     */
    Random random = new Random();

    /**
     * Index into sprites.sprites, the handle passed to getSprite; kinds 1 and 2 are built with 0
     * and have no sprite of their own while flying.
     */
    public int spriteIndex;

    /**
     * Must be given a Vector before addWaypoint or getWaypoint is used, since the constructor
     * leaves it null.
     */
    public Vector waypoints;
    public int waypointIndex;
    /**
     * Per-tick movement toward the next waypoint, in thousandths of a pixel, set by
     * aimAtNextWaypoint.
     */
    private int stepX;
    private int stepY;
    /**
     * Patrol direction in degrees, biased by +22 so that its 15-degree bucket is compared the same
     * way as the +22-biased target angle used when attacking.
     */
    private int heading;
    public boolean hostile;

    public int posX;
    public int posY;
    public int width;
    public int height;
    /**
     * Meaning depends on kind: remaining flight ticks for shots, remaining frames for explosions,
     * remaining patrol ticks for kinds 10 and 11, and scratch storage for the target angle in kind
     * 8.
     */
    public int countdown;

    /**
     * Degrees, changed only in steps of 5 by the turning code, so it stays within 0..359.
     */
    public int angle;
    public int kind;
    public int energy;
    public int maxEnergy;
    public GameObject owner;

    private int screenX;
    private int screenY;

    /**
     * x and y are whole pixels; they are stored multiplied by 1000, so a spawn at (12, 7) holds
     * posX 12000 and posY 7000.
     */
    GameObject(GameCanvas world, int kind, int x, int y, int width, int height, int spriteIndex) {
        this.world = world;
        sprites = world.spriteBank;
        this.kind = kind;
        posX = x * 1000;
        posY = y * 1000;
        this.width = width;
        this.height = height;
        this.spriteIndex = spriteIndex;
    }

    public void addWaypoint(int x, int y) {
        Waypoint point = new Waypoint(x, y);
        waypoints.addElement(point);
    }

    public Waypoint getWaypoint(int index) {
        // The index wraps, so asking for one past the last waypoint returns the first and the
        // route loops; an empty Vector makes the modulo divide by zero.
        return (Waypoint)waypoints.elementAt(index % waypoints.size());
    }

    /**
     * Aims from the current pixel position at the waypoint after waypointIndex, without advancing
     * the index. For dx 30 and dy 40, isqrt gives 50, so each tick adds (600, 800) and countdown
     * is 50 ticks.
     */
    public void aimAtNextWaypoint() {
        Waypoint next = getWaypoint(waypointIndex + 1);
        int dx = next.x - posX / 1000;
        int dy = next.y - posY / 1000;
        int dist = Helicopter.isqrt(dx * dx + dy * dy);
        // Kind 11 doubles the distance, which halves each step and doubles the tick count: (300,
        // 400) per tick for 100 ticks in the example above.
        if (kind == 11) dist *= 2;
        countdown = dist;
        if (dist > 0) {
            stepX = dx * 1000 / dist;
            stepY = dy * 1000 / dist;
            if (countdown != 65535)
                heading = (Helicopter.atan2Deg(stepX, stepY) + 22) % 360;
        } else {
            // Already standing on the waypoint, so movement stops; this also avoids dividing by a
            // zero distance.
            stepX = stepY = 0;
        }
    }

    private boolean isOnScreen() {
        // Both offsets are measured from the player's position, which is the top-left of the view:
        // the object counts as visible from 20 px above or left of it to 121 px right and 84 px
        // down.
        int dx = posX - world.player.posX;
        int dy = posY - world.player.posY;
        return dx >= -20000 && dy >= -20000 && dx < 121000 && dy < 84000;
    }

    private int angleToPlayer() {
        // Angle from the object's top-left pixel to view point (50, 32), where the helicopter is
        // drawn; it is resolved to 10-degree buckets by atan2Deg.
        return Helicopter.atan2Deg(
                world.player.posX / 1000 + 50 - posX / 1000,
                world.player.posY / 1000 + 32 - posY / 1000);
    }

    /**
     * Returns true only for a kind 1 shot that has landed or a kind 5 or 6 explosion that has
     * finished; every other path returns false and the object stays.
     */
    public boolean update() {
        Sprite sprite;
        GameObject shot;
        int frame;
        int target;
        int diff;
        switch (kind) {
            case 1:
                posX += Helicopter.cosScaled(angle, 8000);
                posY += Helicopter.sinScaled(angle, 8000);
                countdown--;
                if (countdown < 0) {
                    // Kind 1 moves 8 px per tick, so a countdown of 5 lands it about 48 px away
                    // after 6 ticks before hitTargets is applied at that point.
                    world.hitTargets(posX, posY, 5, energy, owner);
                    return true;
                }
                break;

            case 2:
                posX += Helicopter.cosScaled(angle, 4000);
                posY += Helicopter.sinScaled(angle, 4000);
                countdown--;
                if (countdown < 0) {
                    world.hitTargets(posX, posY, 8, energy, owner);
                    // A kind 2 shot does not vanish when it lands: it gains an explosion sprite
                    // from set 7, which has 4 frames, and becomes kind 6 with countdown 3, so
                    // syncSprite shows frames 0 to 3 before case 6 removes it.
                    spriteIndex = sprites.addSprite(7);
                    world.objectManager.addObject(sprites.getSprite(spriteIndex));
                    kind = 6;
                    countdown = 3;
                }
                break;

            case 3: // fall through to case 4
            case 4:
                sprite = (Sprite)sprites.sprites.elementAt(spriteIndex);
                frame = 0;
                // Targets show frame 1 once their energy is used up.
                if (energy <= 0) frame = 1;
                sprite.setFrame(frame);
                break;

            case 5: // fall through to case 6
            case 6:
                countdown--;
                if (countdown < 0) {
                    world.objectManager.deleteObject((Sprite)sprites.sprites.elementAt(spriteIndex));
                    // The slot is set to null rather than removed, so the indices held by other
                    // objects stay valid.
                    sprites.sprites.setElementAt(null, spriteIndex);
                    return true;
                }
                break;

            case 7:
                sprite = (Sprite)sprites.sprites.elementAt(spriteIndex);
                frame = angle;
                // While alive the angle itself is the frame number; frame 4 marks destruction.
                if (energy <= 0) frame = 4;
                sprite.setFrame(frame);
                break;

            case 8:
                if (energy > 0 && isOnScreen()) {
                    // countdown is reused here to hold the angle toward the player for this tick.
                    countdown = angleToPlayer();
                    diff = (angle - countdown + 360) % 360;
                    // Turns 5 degrees per tick the short way round, with 355 acting as -5. Angle
                    // 100 with target 90 gives diff 10, so the angle becomes 95; angle 80 with
                    // target 90 gives diff 350, so it becomes 85.
                    angle = (angle + (diff < 180 ? 355 : 5)) % 360;

                    // Fires only when the turret and the target fall in the same 15-degree bucket,
                    // about once in ten such ticks; the shot flies at the exact target angle
                    // rather than the turret's current angle.
                    if (angle / 15 == countdown / 15 && random.nextInt() % 10 == 0) {
                        shot = new GameObject(world, 1, posX / 1000 + width / 2, posY / 1000 + height / 2, 0, 0, 0);
                        shot.angle = countdown;
                        shot.countdown = 5;
                        shot.energy = maxEnergy;
                        shot.owner = this;
                        // The shot is appended to both lists, matching what Helicopter.fire does
                        // for the player's shots.
                        world.objects.addElement(shot);
                        world.activeObjects.addElement(shot);
                    }
                }
                break;

            case 10: // fall through to case 11
            case 11:
                if (energy > 0) {
                    if (isOnScreen() && hostile) {
                        // Uses the fixed-point difference; the 50000/32000 offsets are the
                        // player's screen centre in fixed-point units.
                        target = (Helicopter.atan2Deg(
                                world.player.posX - posX + 50000,
                                world.player.posY - posY + 32000) + 22) % 360;
                        diff = (angle - target + 360) % 360;
                        if (angle / 15 != target / 15) {
                            angle = (angle + (diff < 180 ? 355 : 5)) % 360;
                        } else if (random.nextInt() % 10 == 0) {
                            shot = new GameObject(world, 1, posX / 1000 + width / 2, posY / 1000 + height / 2, 0, 0, 0);
                            shot.angle = angle;
                            shot.countdown = 5;
                            shot.energy = maxEnergy;
                            shot.owner = this;
                            world.objects.addElement(shot);
                            world.activeObjects.addElement(shot);
                        }
                    } else {
                        // While patrolling, the unit first turns toward heading and does not move
                        // until angle reaches the same 15-degree bucket.
                        if (heading / 15 != angle / 15) {
                            diff = (angle - heading + 360) % 360;
                            angle = (angle + (diff < 180 ? 355 : 5)) % 360;
                        } else {
                            posX += stepX;
                            posY += stepY;
                            countdown--;
                            if (countdown < 0) {
                                // When the tick budget runs out, aimAtNextWaypoint recomputes the
                                // step and countdown from the current position toward the same
                                // waypoint, which corrects drift from integer steps.
                                countdown = 65535;
                                aimAtNextWaypoint();
                            }

                            Waypoint next = getWaypoint(waypointIndex + 1);
                            // Arrival needs an exact pixel match; only then does the index
                            // advance, so the next aim targets the waypoint after it.
                            if (posX / 1000 == next.x && posY / 1000 == next.y) {
                                waypointIndex++;
                                aimAtNextWaypoint();
                            }
                        }
                    }
                }
                break;
        }
        return false;
    }

    private void computeScreenPos() {
        // View-relative coordinates for direct Graphics drawing, found by subtracting the player's
        // pixel position (the view origin).
        screenX = posX / 1000 - world.player.getPixelX();
        screenY = posY / 1000 - world.player.getPixelY();
    }

    public void syncSprite() {
        // Unlike computeScreenPos, this keeps world pixel coordinates, which are the positions
        // given to sprites.
        screenX = posX / 1000;
        screenY = posY / 1000;

        switch (kind) {
            case 3:
            case 4:
                sprites.getSprite(spriteIndex).setPosition(screenX, screenY);
                sprites.getSprite(spriteIndex).setFrame(0);
                break;
            case 5:
                // Debris stays hidden until countdown reaches 2; frames 0, 1 and 2 then follow as
                // countdown goes 2, 1, 0. The start delay of 2 to 6 ticks staggers the blasts.
                if (countdown <= 2) {
                    sprites.getSprite(spriteIndex).setPosition(screenX - 12, screenY - 12);
                    sprites.getSprite(spriteIndex).setFrame(2 - countdown);
                }
                break;
            case 6:
                if (countdown <= 3) {
                    // Frames 0 to 3 follow as countdown goes 3 to 0, shifted 8 px up and left.
                    sprites.getSprite(spriteIndex).setPosition(screenX - 8, screenY - 8);
                    sprites.getSprite(spriteIndex).setFrame(3 - countdown);
                }
                break;
            case 7:
                sprites.getSprite(spriteIndex).setPosition(screenX, screenY);
                sprites.getSprite(spriteIndex).setFrame(angle);
                break;
            case 8:
                sprites.getSprite(spriteIndex).setPosition(screenX, screenY);
                // ((angle + 90) % 360) / 45 gives 8 direction frames: angle 0 gives frame 2, and
                // angle 270 gives frame 0; frame 8 is the wreck.
                if (energy > 0)
                    sprites.getSprite(spriteIndex).setFrame(((angle + 90) % 360) / 45);
                else
                    sprites.getSprite(spriteIndex).setFrame(8);
                break;
            case 10:
                sprites.getSprite(spriteIndex).setPosition(screenX, screenY);
                if (energy > 0) {
                    // The 8 directions each have two frames, so the base frame is doubled: angle
                    // 90 gives 4 * 2 = 8.
                    int direction = (((angle + 90) % 360) / 45) * 2;
                    // Switches between the pair every 4 canvas frames, so 16 live frames are
                    // followed by the wreck frame 16.
                    int blink = world.frameCount / 4 % 2;
                    sprites.getSprite(spriteIndex).setFrame(direction + blink);
                } else {
                    sprites.getSprite(spriteIndex).setFrame(16);
                }
                break;
            case 11:
                sprites.getSprite(spriteIndex).setPosition(screenX, screenY);
                if (energy > 0) {
                    // Divides by 90 instead, giving 4 directions with 2 frames each and a blink
                    // every 8 canvas frames; frame 8 is the wreck.
                    int direction = (((angle + 90) % 360) / 90) * 2;
                    int blink = world.frameCount / 8 % 2;
                    sprites.getSprite(spriteIndex).setFrame(direction + blink);
                } else {
                    sprites.getSprite(spriteIndex).setFrame(8);
                }
                break;
        }
    }

    public void drawTrail(Graphics gfx) {
        switch (kind) {
            case 1:
                computeScreenPos();
                // Draws a 3 px line, or a 5 px line for kind 2, along the flight angle from the
                // shot's view position.
                gfx.drawLine(screenX, screenY,
                        screenX + Helicopter.cosScaled(angle, 3),
                        screenY + Helicopter.sinScaled(angle, 3));
                break;
            case 2:
                computeScreenPos();
                gfx.drawLine(screenX, screenY,
                        screenX + Helicopter.cosScaled(angle, 5),
                        screenY + Helicopter.sinScaled(angle, 5));
                break;
        }
    }

    private void spawnDebris(int count) {
        while (count-- > 0) {
            // Picks a random pixel inside the object's box; Math.abs keeps the offset within
            // 0..width-1.
            int wX = posX / 1000 + Math.abs(random.nextInt() % width);
            int wY = posY / 1000 + Math.abs(random.nextInt() % height);
            GameObject debris = new GameObject(world, 5, wX, wY, 24, 24, sprites.addSprite(3));
            world.objectManager.addObject(sprites.getSprite(debris.spriteIndex));
            // Each piece of debris lives 2 to 6 ticks, which feeds the staggered display in
            // syncSprite.
            debris.countdown = 2 + Math.abs(random.nextInt() % 5);
            debris.owner = this;
            world.objects.addElement(debris);
            world.activeObjects.addElement(debris);
        }
    }

    public void explode() {
        // Every kind loses its energy, but only kinds 3, 4, 8 and 10 spawn debris, with 5, 5, 2
        // and 3 pieces.
        energy = 0;
        switch (kind) {
            case 3:
            case 4:
                spawnDebris(5);
                break;
            case 8:
                spawnDebris(2);
                break;
            case 10:
                spawnDebris(3);
                break;
        }
    }
}
