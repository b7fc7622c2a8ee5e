/*
 * Runs short-lived moving particles, either as a burst of filled dots or as one image drawn as a
 * projectile that can damage a Character. update moves and ages every particle, and paint draws
 * them shifted by a camera offset. checkHit tests a projectile against one actor. done becomes
 * true once no particle is left alive or once a projectile has hit, and a hit adds a dot burst
 * through addEffect.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Particles {
    Particle[] particles;
    Image image = null;
    boolean done = false;
    int imageWidth;
    int imageHeight;
    int damage;
    static final byte TYPE_DOTS = 0;
    static final byte TYPE_IMAGE = 1;
    byte type;

    /**
     * Dot burst: each particle starts at (x, y) and gets a step made from a random int modulo the
     * spread, so dx lies in -(spreadX-1)..spreadX-1 and can point either way. spreadX, spreadY,
     * maxLifetime and maxSize must be non-zero, or the modulo throws.
     */
    public Particles(int maxSize, int x, int y, int spreadX, int spreadY, int count, int maxLifetime) {
        type = TYPE_DOTS;
        particles = new Particle[count];
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Particle();
            int randomX = GameCanvas.random.nextInt();
            int randomY = GameCanvas.random.nextInt();
            // The unsigned shift makes the value non-negative, so lifetime falls in
            // 0..maxLifetime-1; size is drawn the same way.
            int randomLife = GameCanvas.random.nextInt() >>> 1;
            particles[i].x = x;
            particles[i].y = y;
            particles[i].dx = randomX % spreadX;
            particles[i].dy = randomY % spreadY;
            particles[i].lifetime = randomLife % maxLifetime;
            if (image == null) {
                int randomSize = GameCanvas.random.nextInt() >>> 1;
                particles[i].size = randomSize % maxSize;
            }
        }
    }

    /**
     * Projectile: a single particle carrying the image, whose size is cached for the test points
     * in checkHit.
     */
    public Particles(Image image, int x, int y, int dx, int dy, int lifetime, int damage) {
        type = TYPE_IMAGE;
        this.damage = damage;
        this.image = image;
        particles = new Particle[1];
        particles[0] = new Particle(x, y, dx, dy, lifetime);
        imageWidth = this.image.getWidth();
        imageHeight = this.image.getHeight();
    }

    public void paint(Graphics g, int offsetX, int offsetY) {
        for (int i = 0; i < particles.length; i++) {
            if (!particles[i].dead) {
                if (image == null) {
                    g.fillArc(particles[i].x + offsetX, particles[i].y + offsetY, particles[i].size, particles[i].size, 0, 360);
                } else {
                    g.drawImage(image, particles[i].x + offsetX, particles[i].y + offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public void update() {
        int alive = 0;
        for (int i = 0; i < particles.length; i++) {
            if (!particles[i].dead) {
                particles[i].x += particles[i].dx;
                particles[i].y += particles[i].dy;
                // A particle is still moved and counted alive on the update that kills it, so done
                // turns true only on a later update that finds none alive.
                if (++particles[i].age > particles[i].lifetime) {
                    particles[i].dead = true;
                }
                alive++;
            }
        }
        if (alive == 0) {
            done = true;
        }
    }

    /**
     * Only a projectile that has not yet hit does anything here; once done is set, later checks
     * are skipped.
     */
    public void checkHit(Character actor) {
        if (!done && type == TYPE_IMAGE) {
            int hit = 0;
            // The first live particle touching any of the five test points wins. If none does, the
            // method returns with done still false, so the projectile keeps flying.
            while (true) {
                if (hit >= particles.length) {
                    return;
                }
                int x = particles[hit].x;
                int y = particles[hit].y;
                // test the top, left, right, bottom and centre points of the image
                if (!particles[hit].dead && (actor.containsPoint(x + imageWidth / 2, y) || actor.containsPoint(x, y + imageHeight / 2)
                        || actor.containsPoint(x + imageWidth, y + imageHeight / 2)
                        || actor.containsPoint(x + imageWidth / 2, y + imageHeight)
                        || actor.containsPoint(x + imageWidth / 2, y + imageHeight / 2))) {
                    break;
                }
                hit++;
            }
            done = true;
            // Actors with typeId 10 or more take no damage and no push, yet the projectile is
            // still spent.
            if (actor.typeId < 10) {
                int loss = this.damage - actor.defense;
                if (loss < 0) {
                    // When defense outweighs damage, the actor still loses a random 10 to 19:
                    // damage 5 against defense 8 gives -3 and is replaced, while damage 30 against
                    // defense 12 takes 18.
                    loss = (GameCanvas.random.nextInt() >>> 1) % 10 + 10;
                }
                actor.health -= loss;
                // push the actor back unless it is at the map border
                if (actor.posX > 0 && actor.posX + actor.frameWidth < iApp.game.mapCols * 16 - 16 && actor.posY > 0
                        && actor.posY + actor.frameHeight < iApp.game.mapRows * 16 - 16) {
                    // The actor is pushed by the projectile's own step, and the push is undone if
                    // canUnitMove rejects the new position.
                    actor.posX += particles[hit].dx;
                    actor.posY += particles[hit].dy;
                    if (!iApp.game.canUnitMove(actor)) {
                        actor.posX -= particles[hit].dx;
                        actor.posY -= particles[hit].dy;
                    }
                }
                if (actor.health < 0) {
                    actor.health = 0;
                    actor.hidden = true;
                    iApp.game.dropLoot(actor);
                    if (actor.typeId == 9) {
                        iApp.game.showResultMessage(-1);
                    }
                } else {
                    actor.lastDamage = this.damage;
                    actor.damageFade = 0;
                }
                // The burst at the actor's centre has 25 dots of size 0 to 4, with steps within
                // ±19 and lifetimes 0 to 3.
                iApp.game.addEffect(new Particles(5, actor.posX + actor.frameWidth / 2, actor.posY + actor.frameHeight / 2, 20, 20, 25, 4));
            }
        }
    }
}
