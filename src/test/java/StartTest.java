/*
 * Starts MobileMap on the default device and checks the city map it loads: its places, its
 * per-category counts, its detail levels and nodes, and the colours that level 0 draws at the fit
 * zoom.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void hostStartsTheMapWithTheShippedCityMap() throws Exception {
        MapCanvas canvas = Host.start();
        MobileMap mobileMap = canvas.map;

        assertSame(canvas, Host.display().getCurrent());
        assertEquals(13, mobileMap.places.length);
        assertEquals("Магазин Централ", mobileMap.places[0].name);
        // A place's name can hold a second line, here the address.
        assertEquals("Хотел Тракия\nул. Иван Вазов 5", mobileMap.places[3].name);
        assertEquals("ул. Тиха", mobileMap.places[12].name);
        // streets; region, shop, restaurant, hotel; park, water, building
        int[] expected = new int[CategoryKeys.categoryKeys.length];
        expected[0] = 6;
        expected[1] = expected[3] = expected[4] = expected[17] = 1;
        expected[24] = expected[25] = expected[26] = 1;
        // Every category not set above must count zero, and the category key serves as the message
        // for a failing assertion.
        for (int i = 0; i < expected.length; i++) {
            assertEquals(CategoryKeys.categoryKeys[i], expected[i], mobileMap.categoryCounts[i]);
        }
        // The map has two detail levels and ten route nodes.
        assertEquals(2, mobileMap.levelCount);
        assertEquals(10, mobileMap.nodes.length);

        // level 0 at the fit zoom: streets, the park, the river and the region's label
        assertTrue(Host.shows(canvas, 0xffff7f));
        assertTrue(Host.shows(canvas, 0x00ff00));
        assertTrue(Host.shows(canvas, 0x0000ff));
        assertTrue(Host.shows(canvas, 0xff0000));
    }
}
