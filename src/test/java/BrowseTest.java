/*
 * Each test drives a freshly started MobileMap only through Host, using key presses, taps, drags,
 * soft-key commands and list choices, then checks the canvas fields or the repainted pixels. The
 * canvas state read here is as follows: viewX and viewY are the view's map origin, viewSize is its
 * span in map units, zoom is a 16.16 fixed-point scale from map units to pixels, and cursorX and
 * cursorY are in screen pixels. The search helper opens the prefix box with key 5 and returns the
 * list of names found.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class BrowseTest {
    MapCanvas canvas;

    @Before
    public void start() throws Exception {
        // Host.start quits a MobileMap left current by an earlier test, so every test begins at
        // the fit zoom with no selection, route ends or pick mode.
        canvas = Host.start();
    }

    /**
     * Each await polls up to 100 times every 50 ms and fails the test if that screen type never
     * becomes current.
     */
    private PlaceListForm search(String text) throws InterruptedException {
        Host.key(Canvas.KEY_NUM5);
        StreetPrefixBox box = Host.await(StreetPrefixBox.class);
        box.setString(text);
        Host.command(MobileMap.searchCommand);
        return Host.await(PlaceListForm.class);
    }

    @Test
    public void keysAndDragPanTheView() throws Exception {
        // Star zooms in one step, as the zoom test shows, before the view is panned.
        Host.key(Canvas.KEY_STAR);
        // A pan step is a quarter of the view's span in map units.
        int x = canvas.viewX, y = canvas.viewY, step = canvas.viewSize >> 2;

        // Key 6 pans right one step; key 1 then pans left and up together, bringing x back and
        // lowering y by one step.
        Host.key(Canvas.KEY_NUM6);
        assertEquals(x + step, canvas.viewX);
        Host.key(Canvas.KEY_NUM1);
        assertEquals(x, canvas.viewX);
        assertEquals(y - step, canvas.viewY);

        // The pointer moves 20 pixels left and 10 up, and the view follows by the same distance in
        // map units, pixels × 65536 / zoom.
        Host.display().pointerPressed(100, 100);
        Host.display().pointerDragged(80, 90);
        Host.display().pointerReleased(80, 90);
        // The pointer events go straight to the display, so settle is needed before the view is
        // read.
        Host.settle();
        assertEquals(x + (20 << 16) / canvas.zoom, canvas.viewX);
        assertEquals(y - step + (10 << 16) / canvas.zoom, canvas.viewY);
    }

    @Test
    public void cursorMovesAndScrollsTheViewWhenItLeavesTheScreen() throws Exception {
        Host.key(Canvas.KEY_STAR);
        // The tap places the cursor at screen (50, 100).
        Host.tap(50, 100);
        int x = canvas.viewX;

        // Each arrow moves the cursor 4 pixels, giving (54, 104), and the view stays put while the
        // cursor remains on screen.
        Host.key(canvas.getKeyCode(Canvas.RIGHT));
        Host.key(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(54, canvas.cursorX);
        assertEquals(104, canvas.cursorY);
        assertEquals(x, canvas.viewX);

        Host.tap(2, 100);
        // From x = 2 a left step puts the cursor at -2, off screen, so the view scrolls left by
        // half its span and the cursor keeps its map point: -2 plus that half span converted to
        // pixels.
        Host.key(canvas.getKeyCode(Canvas.LEFT));
        assertEquals(x - (canvas.viewSize >> 1), canvas.viewX);
        assertEquals(-2 + (canvas.viewSize >> 1) * canvas.zoom / 65536, canvas.cursorX);
    }

    @Test
    public void zoomChangesTheDetailLevelAndZoomingOutToTheFitResetsTheView() throws Exception {
        // At the start the zoom is fitZoom and the detail level is 0.
        assertFalse(Host.shows(canvas, 0x804000));

        // Zooming in doubles the zoom and raises the detail level.
        Host.command(MobileMap.zoomInCommand);
        assertEquals(2 * canvas.fitZoom, canvas.zoom);
        assertEquals(1, canvas.level);
        // the building is drawn from level 1 on
        assertTrue(Host.shows(canvas, 0x804000));
        Host.key(Canvas.KEY_STAR);
        assertEquals(4 * canvas.fitZoom, canvas.zoom);

        // Pound halves the zoom; zooming out once more returns to the fit, which also resets level
        // and view origin to 0.
        Host.key(Canvas.KEY_POUND);
        assertEquals(2 * canvas.fitZoom, canvas.zoom);
        Host.command(MobileMap.zoomOutCommand);
        assertEquals(canvas.fitZoom, canvas.zoom);
        assertEquals(0, canvas.level);
        assertEquals(0, canvas.viewX);
        assertEquals(0, canvas.viewY);
    }

    @Test
    public void overviewShowsTheWholeMapAndClearsSelectionAndPickMode() throws Exception {
        // Result 2 of the "ул." search is a street, as the search test shows; routeStartCommand
        // then sets pick mode 1.
        Host.choose(search("ул."), 2);
        Host.await(MapCanvas.class);
        Host.command(MobileMap.routeStartCommand);
        assertEquals(1, canvas.pickMode);

        // Key 0 zooms to the fit and also drops the selected street and the pick mode.
        Host.key(Canvas.KEY_NUM0);
        assertEquals(canvas.fitZoom, canvas.zoom);
        assertEquals(0, canvas.viewX);
        assertEquals(-1, canvas.selectedStreet);
        assertEquals(0, canvas.pickMode);

        // The overview command resets the zoom in the same way.
        Host.command(MobileMap.zoomInCommand);
        Host.command(MobileMap.overviewCommand);
        assertEquals(canvas.fitZoom, canvas.zoom);
    }

    @Test
    public void searchListsTheNamesFoundAndShowsTheChosenOne() throws Exception {
        // The list shows the names that start with "ул.", in the list's own order.
        PlaceListForm list = search("ул.");
        assertEquals("Намерени", list.getTitle());
        assertEquals(4, list.size());
        assertEquals("ул. Гладстон", list.getString(0));
        Host.choose(list, 2);
        Host.await(MapCanvas.class);
        assertEquals("ул. Отец Паисий", canvas.map.places[canvas.selectedStreet].name);
        // the street (x = 30768, y = 22768..38768) fills half of the view, at its centre
        assertEquals(16383, canvas.viewSize);
        // Traced: the street's centre is (22768 + 38768) / 2 = 30768, so viewX = 30768 − 8191 =
        // 22577.
        assertEquals(30768, canvas.viewX + (canvas.viewSize >> 1));
        assertEquals(30768, canvas.viewY + (canvas.viewSize >> 1));
        // The selected street is drawn in magenta.
        assertTrue(Host.shows(canvas, 0xff00ff));

        list = search("Марица");
        // no name starts with it: the list runs from the first that contains it, to the end here
        assertEquals(7, list.size());
        assertEquals("бул. Марица", list.getString(0));
        // Going back from the list clears the selection, and with it the magenta.
        Host.command(MobileMap.backCommand);
        Host.await(MapCanvas.class);
        assertEquals(-1, canvas.selectedStreet);
        assertFalse(Host.shows(canvas, 0xff00ff));
    }

    @Test
    public void searchForATextNoNameHoldsListsNothing() throws Exception {
        // A text that no name holds gives an empty list rather than an alert.
        assertEquals(0, search("xyz").size());
    }

    @Test
    public void indexListsTheCategoriesAndTheirPlaces() throws Exception {
        Host.command(MobileMap.indexCommand);
        IndexListForm index = Host.await(IndexListForm.class);
        String[] titles = {"Улици", "Райони", "Магазини", "Ресторанти", "Хотели"};
        assertEquals(titles.length, index.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], index.getString(i));
        }

        // Entry 4 is the hotels category, which holds one place.
        Host.choose(index, 4);
        CategoryListForm hotels = Host.await(CategoryListForm.class);
        assertEquals("Хотели", hotels.getTitle());
        assertEquals(1, hotels.size());
        assertEquals("Хотел Тракия", hotels.getString(0));
        Host.command(MobileMap.backCommand);
        // Back returns the same index form, not a new one.
        assertSame(index, Host.await(IndexListForm.class));

        Host.choose(index, 0);
        // In the streets category, entry 5 is ул. Тиха, and choosing it selects that street on the
        // map.
        Host.choose(Host.await(CategoryListForm.class), 5);
        Host.await(MapCanvas.class);
        assertEquals("ул. Тиха", canvas.map.places[canvas.selectedStreet].name);

        // Back from the index goes straight to the map.
        Host.command(MobileMap.indexCommand);
        Host.command(MobileMap.backCommand);
        Host.await(MapCanvas.class);
    }

    @Test
    public void fireShowsTheObjectNearestTheCursorOrAnAlert() throws Exception {
        // FIRE near the hotel shows a form titled with its category, whose second item holds the
        // name with its address.
        Host.fireAt(canvas, 42768, 26768);
        MapObjectForm form = Host.await(MapObjectForm.class);
        assertEquals("Хотели", form.getTitle());
        assertEquals("Хотел Тракия\nул. Иван Вазов 5", ((StringItem) form.get(1)).getText());
        Host.command(MobileMap.backCommand);
        Host.await(MapCanvas.class);

        // nothing lies in the top left grid cell
        Host.fireAt(canvas, 2000, 2000);
        Host.dismissAlert("Не е избран обект");

        // below the map's last row, which the tall screen shows at the fit zoom
        Host.tap(88, 215);
        // FIRE there finds no object either.
        Host.key(canvas.getKeyCode(Canvas.FIRE));
        Host.dismissAlert("Не е избран обект");
    }

    @Test
    public void holdingFiveOnAKeypadPhoneOpensOneSearchBox() throws Exception {
        // The keypad device has no pointer, so key 5 is pressed and released by hand with a 500 ms
        // hold between.
        canvas = Host.start("org/microemu/device/default/keypad.xml");
        assertFalse(canvas.hasPointerEvents());
        Host.display().keyPressed(Canvas.KEY_NUM5);
        StreetPrefixBox box = Host.await(StreetPrefixBox.class);
        Thread.sleep(500);
        Host.display().keyReleased(Canvas.KEY_NUM5);
        // Holding the key leaves the one box it opened as the current screen.
        assertSame(box, Host.display().getCurrent());
    }

    @Test
    public void helpShowsTheHelpFormAndAnyCommandReturns() throws Exception {
        // Back from help returns to the map.
        Host.command(MobileMap.helpCommand);
        assertEquals("Помощ", Host.await(HelpForm.class).getTitle());
        Host.command(MobileMap.backCommand);
        Host.await(MapCanvas.class);
    }

    @Test
    public void exitQuitsTheMidlet() {
        MobileMap midlet = canvas.map;
        Host.command(MobileMap.exitCommand);
        // After exit the host's current midlet is no longer the one that was started.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
