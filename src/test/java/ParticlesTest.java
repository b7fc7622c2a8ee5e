/*
 * Checks that a Particles spray sets done only on the update after its last dot dies, with the
 * headless host started first.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ParticlesTest {

    @BeforeClass
    public static void startHost() {
        Host.start();
    }

    /**
     * True when every dot is dead, and also for an empty particles array.
     */
    private static boolean allDead(Particles effect) {
        for (int i = 0; i < effect.particles.length; i++) {
            if (!effect.particles[i].dead) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void aSprayEndsOnTheUpdateAfterItsLastDotDies() {
        Particles spray = new Particles(5, 40, 40, 20, 20, 25, 4);
        int updates = 0;
        while (!allDead(spray)) {
            assertFalse(spray.done);
            spray.update();
            updates++;
        }
        // Lifetimes are below 4, so every dot has died by the fourth update.
        assertTrue(updates <= 4);
        // Every dot is dead, yet done stays false until one more update.
        assertFalse(spray.done);
        spray.update();
        assertTrue(spray.done);
    }
}
