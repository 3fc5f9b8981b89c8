import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts MobileMap in MicroEmulator, headless in the tests' JVM, and drives it through the host's
 * own event paths, as the keypad, the pointer and the soft keys do.
 */
final class Host {
    static MobileMap midlet;

    /** A MobileMap newly started by the host on its default device, and the map it shows. */
    static MapCanvas start() throws Exception {
        return start("org/microemu/device/default/device.xml");
    }

    /** The same on the device that this descriptor on the class path describes. */
    static MapCanvas start(String device) throws Exception {
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.quit();
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", device, "MobileMap"});
        MapCanvas canvas = await(MapCanvas.class);
        midlet = canvas.map;
        return canvas;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the host shows a screen of the given type; setCurrent takes effect later. */
    static <T> T await(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Displayable current = MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null
                    ? null : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            if (type.isInstance(current)) {
                return type.cast(current);
            }
            Thread.sleep(50);
        }
        fail("the host does not show a " + type.getName());
        return null;
    }

    /** Checks the alert that the host shows, then dismisses it and waits for the map. */
    static void dismissAlert(String message) throws InterruptedException {
        Alert alert = await(Alert.class);
        assertEquals(message, alert.getString());
        display().commandAction(Alert.DISMISS_COMMAND, alert);
        await(MapCanvas.class);
    }

    static void command(Command command) {
        display().commandAction(command, display().getCurrent());
    }

    /** Waits until the host has handled the key and pointer events queued so far. */
    static void settle() throws InterruptedException {
        CountDownLatch handled = new CountDownLatch(1);
        display().getDisplay().callSerially(handled::countDown);
        if (!handled.await(5, TimeUnit.SECONDS)) {
            fail("the host does not handle its events");
        }
    }

    static void key(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle();
    }

    /** A tap, which puts the cursor there. */
    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        settle();
    }

    static void choose(List list, int index) {
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    /** Moves the cursor with the pointer onto a map point, then presses FIRE. */
    static void fireAt(MapCanvas canvas, int x, int y) throws InterruptedException {
        tap((x - canvas.viewX) * canvas.zoom >> 16, (y - canvas.viewY) * canvas.zoom >> 16);
        key(canvas.getKeyCode(Canvas.FIRE));
    }

    /** Whether the map's picture, once the host has repainted it, holds a pixel of this colour. */
    static boolean shows(MapCanvas canvas, int rgb) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            canvas.repaint();
            display().serviceRepaints();
            int[] pixels = new int[canvas.buffer.getWidth() * canvas.buffer.getHeight()];
            canvas.buffer.getRGB(pixels, 0, canvas.buffer.getWidth(), 0, 0, canvas.buffer.getWidth(), canvas.buffer.getHeight());
            for (int p = 0; p < pixels.length; p++) {
                if ((pixels[p] & 0xffffff) == rgb) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }
}
