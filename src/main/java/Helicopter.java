/*
 * Player helicopter: position and speeds are kept in thousandths of a pixel, and the position is
 * also the top-left of the view, with the craft drawn at view point (50, 32). move applies forward
 * and sideways speed along the heading, lets them decay, and undoes the move when it leaves the
 * map. fire spends ammo and adds shot objects aimed at the reticle that draw places ahead of the
 * craft. The static sin, cos, angle and square-root helpers work in whole degrees, scaled integers
 * and 5-degree table steps, and GameObject uses them too.
 */
import javax.microedition.lcdui.Graphics;

class Helicopter
{
    private GameCanvas world;
    public int shadowSprite;
    public int bodySprite;
    /**
     * Thousandths of a pixel; getPixelX and getPixelY divide by 1000 to give the view origin in
     * pixels.
     */
    public int posX;
    public int posY;
    public int heading;
    /**
     * Thousandths of a pixel per move call, kept in -5000..5000 by adjustSpeed.
     */
    public int forwardSpeed;
    public int sideSpeed;
    public int health;
    public int[] ammo;
    public int weapon;

    /**
     * Two entries per 5-degree step: the even slot is read by sinScaled and the odd slot by
     * cosScaled, and both divide the product by 256.
     */
    static int[] trigTable = { 0, 256, 23, 256, 45, 253, 67, 248, 88, 241, 109, 233, 128, 222,
        147, 210, 165, 197, 182, 182, 197, 165, 210, 147,
        222, 129, 233, 109, 241, 88, 248, 67, 253, 45, 256, 23,
        256, 1, 256, -22, 253, -44, 248, -66, 241, -87, 233, -108,
        222, -127, 210, -146, 197, -164, 182, -181, 165, -196, 147, -209,
        128, -221, 109, -232, 88, -240, 67, -247, 45, -252, 23, -255,
        1, -256, -22, -255, -44, -252, -66, -247, -87, -240, -108, -232,
        -127, -221, -146, -209, -164, -196, -181, -181, -196, -164, -209, -146,
        -221, -128, -232, -108, -240, -87, -247, -66, -252, -44, -255, -22, -256,
        0, -255, 23, -252, 45, -247, 67, -240, 88, -232, 109, -221,
        129, -209, 147, -196, 165, -181, 182, -164, 197, -146, 210, -128,
        222, -108, 233, -87, 241, -66, 248, -44, 253, -22, 256
    };

    public Helicopter(GameCanvas world) {
        this.world = world;
        ammo = new int[2];
        heading = 270;
        posY = 100;
        posX = 100;
        // The later assignment wins, so the helicopter starts with heading 45.
        heading = 45;
    }

    public int getPixelX() {
        return posX / 1000;
    }

    public int getPixelY() {
        return posY / 1000;
    }

    public void fire(int weaponType) {
        // Ammo is checked and spent on the slot selected by weapon, while the kind of shot comes
        // from weaponType.
        if (ammo[weapon] > 0) {
            GameObject shot = null;
            ammo[weapon]--;

            switch (weaponType) {
                case 1:
                    shot = new GameObject(world, weaponType,
                        world.player.getPixelX() + 50, world.player.getPixelY() + 32,
                        0, 0, 0);
                    shot.angle = world.player.heading;
                    // The range matches the reticle distance 30 - forwardSpeed / 600 at 8 px per
                    // tick: speed 0 gives 30 / 8 = 3 ticks, and speed 5000 gives 22 / 8 = 2.
                    shot.countdown = (30 - forwardSpeed / 600) / 8;
                    shot.energy = 10;
                    world.heli.playMelody(1);
                    break;

                case 2:
                    int offset;
                    int angleOffset;
                    // The parity of the remaining ammo alternates the launch point between heading
                    // + 90 and heading + 270, 9 px from the centre. Each shot is tilted 15 degrees
                    // back toward the flight line, so successive shots cross ahead.
                    if (ammo[weapon] % 2 == 0) {
                        offset = 90;
                        angleOffset = 345;
                    } else {
                        offset = 270;
                        angleOffset = 15;
                    }
                    shot = new GameObject(world, weaponType,
                        world.player.getPixelX() +
                            cosScaled((heading + offset) % 360, 9) + 50,
                        world.player.getPixelY() +
                            sinScaled((heading + offset) % 360, 9) + 32,
                        0, 0, 0);
                    shot.angle = (world.player.heading + angleOffset) % 360;
                    // Kind 2 moves 4 px per tick, so the reticle distance is divided by 4: speed 0
                    // gives 7 ticks.
                    shot.countdown = (30 - forwardSpeed / 600) / 4;
                    shot.energy = 100;
                    world.heli.playMelody(2);
                    break;
            }
            world.objects.addElement(shot);
            world.activeObjects.addElement(shot);
        }
    }

    public boolean isInBounds() {
        // The four checks reduce to posX >= -23000, posY >= -8000, posX <= mapWidth * 8000 - 77000
        // and posY <= mapHeight * 8000 - 58000, with the map measured in 8-pixel units.
        if (posX + 50000 >= 27000 && posY + 50000 >= 42000 &&
            posX - 50000 - world.mapWidth * 8 * 1000 <= -127000 &&
            posY - 32000 - world.mapHeight * 8 * 1000 <= -90000)
        {
            return true;
        } else {
            return false;
        }
    }

    public void adjustSpeed(int forwardDelta, int sideDelta) {
        forwardSpeed += forwardDelta;
        // Each speed is clamped separately to -5000..5000.
        if (forwardSpeed < -5000) {
            forwardSpeed = -5000;
        } else if (forwardSpeed > 5000) {
            forwardSpeed = 5000;
        }

        sideSpeed += sideDelta;
        if (sideSpeed < -5000) {
            sideSpeed = -5000;
        } else if (sideSpeed > 5000) {
            sideSpeed = 5000;
        }
    }

    public void turn(int delta) {
        heading += delta;
        // One wrap handles any delta down to -360: heading 5 turned by -10 becomes -5 and then
        // 355.
        if (heading < 0)
            heading += 360;
        heading %= 360;
    }

    public void decelerate() {
        if (forwardSpeed < 0) {
            // Decays 100 per call toward zero.
            forwardSpeed += 100;
        } else if (forwardSpeed > 0) {
            forwardSpeed -= 100;
        }

        if (sideSpeed < 0) {
            sideSpeed += 100;
        } else if (sideSpeed > 0) {
            sideSpeed -= 100;
        }
    }

    public void move() {
        int oldX = posX;
        int oldY = posY;
        posX += cosScaled(heading, forwardSpeed);
        posY += sinScaled(heading, forwardSpeed);
        // Sideways motion uses the direction 90 degrees round from the heading.
        posX += cosScaled((heading + 90) % 360, sideSpeed);
        posY += sinScaled((heading + 90) % 360, sideSpeed);

        decelerate();
        // When out of bounds, the step is undone and forward speed drops to zero; sideways speed
        // is kept.
        if (!isInBounds()) {
            forwardSpeed = 0;
            posX = oldX;
            posY = oldY;
        }
    }

    public void draw(Graphics gfx) {
        // The reticle sits closer as forward speed rises: 30 px at rest and 22 px at 5000,
        // measured from view point (50, 32).
        int x = 50 + cosScaled(heading, 30 - forwardSpeed / 600);
        int y = 32 + sinScaled(heading, 30 - forwardSpeed / 600);

        gfx.setColor(0xFFFFFF);
        gfx.fillRect(x - 3, y - 1, 7, 3);
        gfx.fillRect(x - 1, y - 3, 3, 7);

        gfx.setColor(0x000000);
        gfx.drawLine(x - 2, y, x + 2, y);
        gfx.drawLine(x, y - 2, x, y + 2);
    }

    static int sinScaled(int deg, int mag) {
        // deg / 5 picks the 5-degree step, so 47 degrees reads index 18 and the result is the
        // entry times mag / 256; deg must be 0..359.
        return trigTable[deg / 5 * 2] * mag / 256;
    }

    static int cosScaled(int deg, int mag) {
        return trigTable[deg / 5 * 2 + 1] * mag / 256;
    }

    static int atan2Deg(int dx, int dy) {
        // A vertical direction gives 270 for negative dy, and 90 otherwise, including dy 0.
        if (dx == 0) {
            return (dy < 0) ? 270 : 90;
        }

        // The slope times 100 is matched against fixed thresholds to give the centre of a
        // 10-degree bucket; dx 10 and dy 10 give ratio 100, hence 45.
        int ratio = dy * 100 / dx;
        int deg;

        if (ratio >= 568) {
            deg = 85;
        } else if (ratio >= 275) {
            deg = 75;
        } else if (ratio >= 174) {
            deg = 65;
        } else if (ratio >= 120) {
            deg = 55;
        } else if (ratio >= 84) {
            deg = 45;
        } else if (ratio >= 58) {
            deg = 35;
        } else if (ratio >= 37) {
            deg = 25;
        } else if (ratio >= 18) {
            deg = 15;
        } else if (ratio >= 0) {
            deg = 5;
        } else if (ratio >= -17) {
            deg = -5;
        } else if (ratio >= -36) {
            deg = -15;
        } else if (ratio >= -57) {
            deg = -25;
        } else if (ratio >= -83) {
            deg = -35;
        } else if (ratio >= -119) {
            deg = -45;
        } else if (ratio >= -173) {
            deg = -55;
        } else if (ratio >= -274) {
            deg = -65;
        } else if (ratio >= -567) {
            deg = -75;
        } else {
            deg = -85;
        }

        // These checks move the result into the correct quadrant: dx -10 and dy 10 give -45 - 180
        // = -225, which becomes 135; dx -10 and dy -10 give 45 + 180 = 225.
        if (dx < 0 && dy < 0) {
            deg += 180;
        } else if (dx < 0) {
            deg -= 180;
        }
        return (deg + 360) % 360;
    }

    /**
     * Binary search for the integer square root that stops when the midpoint repeats, so it
     * returns the floor: n = 20 tries 10, 5, 3, 4, 4 and returns 4. n = 25 returns 5 exactly, and
     * n = 0 returns 0.
     */
    static int isqrt(int n) {
        int low = 1;
        int high = n;
        int result = -1;
        int prev = 0;

        for (int iter = 0; iter < 100; iter++) {
            result = (low + high) / 2;
            if (result == prev) break;
            prev = result;

            if (result * result > n) high = result;
            if (result * result < n) low = result;
            if (result * result == n) break;
        }
        return result;
    }
}
