import java.util.Vector;

import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts iApp once per test run the way MicroEmulator's headless host starts it. This also sets
 * up the emulated device that fonts and images need. The host logs "notifyDestroyed" inside the
 * MIDlet's own call, so the methods that called it are kept from that moment.
 */
final class Host {

    static final Vector destroyCallers = new Vector();
    private static boolean started;

    private Host() {
    }

    static synchronized void start() {
        if (!started) {
            started = true;
            Logger.addAppender(new LoggerAppender() {
                public void append(LoggingEvent event) {
                    if ("notifyDestroyed".equals(event.getMessage())) {
                        StackTraceElement[] stack = new Throwable().getStackTrace();
                        for (int i = 0; i < stack.length; i++) {
                            destroyCallers.addElement(stack[i].getClassName() + "." + stack[i].getMethodName());
                        }
                    }
                }
            });
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "iApp"});
        }
    }
}
