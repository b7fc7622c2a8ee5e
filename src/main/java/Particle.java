/**
 * One dot or projectile of a Particles effect: position, movement per update, lifetime in
 * updates, age so far and dot size.
 */
public class Particle {

    public int x;
    public int y;
    public int dx;
    public int dy;
    public int lifetime;
    public int age;
    public int size;
    public boolean dead;

    public Particle() {
    }

    public Particle(int x, int y, int dx, int dy, int lifetime) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.lifetime = lifetime;
    }
}
