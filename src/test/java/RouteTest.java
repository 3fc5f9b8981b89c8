/*
 * Route tests set the start and the end by running a route command and then pressing FIRE at a
 * node's map point, or by running it from an object form. They then run the shortest or fastest
 * route command and check the info form's time and distance, the alerts for a missing end or no
 * route, the street list of the route description, and whether the green route line is drawn.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RouteTest {
    /**
     * The colour whose presence in the repainted map shows that a route is drawn.
     */
    static final int GREEN = 0x00ff80;

    MapCanvas canvas;
    TreeNode[] nodes;

    @Before
    public void start() throws Exception {
        canvas = Host.start();
        // The nodes come from the started midlet, and the tests refer to them by index.
        nodes = canvas.map.nodes;
    }

    /** Takes a route end with the command, then FIRE at the node's place on the map. */
    private void pick(Command command, TreeNode node) throws InterruptedException {
        Host.command(command);
        // Only the low 16 bits of the node's x and y are used as its map point.
        Host.fireAt(canvas, node.x & 0xffff, node.y & 0xffff);
    }

    /** Start at the west end of бул. Руски, end at its east end. */
    private void pickTheEndsOfBulRuski() throws InterruptedException {
        pick(MobileMap.routeStartCommand, nodes[0]);
        pick(MobileMap.routeEndCommand, nodes[4]);
    }

    /**
     * The info form is titled with the command's label; item 0 holds the time and item 1 the
     * distance.
     */
    private InfoForm route(Command command, String time, String distance) throws InterruptedException {
        Host.command(command);
        InfoForm info = Host.await(InfoForm.class);
        assertEquals(command.getLabel(), info.getTitle());
        assertEquals(time, ((StringItem) info.get(0)).getText());
        assertEquals(distance, ((StringItem) info.get(1)).getText());
        return info;
    }

    private void alert(Command command, String message) throws InterruptedException {
        Host.command(command);
        Host.dismissAlert(message);
    }

    @Test
    public void routeEndsAreTakenAtTheCursorAndFromTheObjectForm() throws Exception {
        Host.command(MobileMap.routeStartCommand);
        // Pick mode 1 waits for the start; FIRE takes the node at the cursor and ends pick mode.
        assertEquals(1, canvas.pickMode);
        Host.fireAt(canvas, nodes[0].x & 0xffff, nodes[0].y & 0xffff);
        assertSame(nodes[0], canvas.startPoint);
        assertEquals(0, canvas.pickMode);
        pick(MobileMap.routeEndCommand, nodes[4]);
        assertSame(nodes[4], canvas.endPoint);

        // The route found here is cleared when the end is taken again below.
        Host.command(MobileMap.shortestRouteCommand);
        Host.await(InfoForm.class);
        Host.command(MobileMap.backCommand);
        Host.await(MapCanvas.class);

        // the region Център (22768, 30768): its nearest node is the second on бул. Руски
        Host.fireAt(canvas, 22768, 30768);
        MapObjectForm form = Host.await(MapObjectForm.class);
        assertEquals("Райони", form.getTitle());
        // Run from the object form, the end command takes the object's nearest node and clears the
        // earlier route.
        Host.command(MobileMap.routeEndCommand);
        Host.await(MapCanvas.class);
        assertSame(nodes[1], canvas.endPoint);
        assertNull(canvas.route);
    }

    @Test
    public void fastestAndShortestRoutesDiffer() throws Exception {
        pickTheEndsOfBulRuski();

        // The shortest route is 4000 m in 12:00, while the fastest is 8000 m but takes 11:00; both
        // have four edges, and the fastest one's third edge leaves for node 7.
        route(MobileMap.shortestRouteCommand, "12:00", "4000");
        assertEquals(4, canvas.route.edges.length);
        Host.command(MobileMap.backCommand);
        Host.await(MapCanvas.class);
        route(MobileMap.fastestRouteCommand, "11:00", "8000");
        assertEquals(4, canvas.route.edges.length);
        assertSame(nodes[7], canvas.route.edges[2].target);
    }

    @Test
    public void routeAlertsForMissingEndsAndNoRoute() throws Exception {
        // With neither end set, the missing start is reported first.
        alert(MobileMap.fastestRouteCommand, "Начална точка не е зададена");
        pick(MobileMap.routeStartCommand, nodes[0]);
        alert(MobileMap.shortestRouteCommand, "Крайна точка не е зададена");

        // ул. Тиха joins no other street
        pick(MobileMap.routeEndCommand, nodes[8]);
        // Neither route command finds a route to a street with no junction, and no route is kept.
        alert(MobileMap.shortestRouteCommand, "Не е намерен маршрут");
        alert(MobileMap.fastestRouteCommand, "Не е намерен маршрут");
        assertNull(canvas.route);
    }

    @Test
    public void routeDescriptionListsTheStreetsAndShowsTheChosenOne() throws Exception {
        pickTheEndsOfBulRuski();
        // The description lists the streets of the fastest route in the order the route takes
        // them.
        route(MobileMap.fastestRouteCommand, "11:00", "8000");

        Host.command(MobileMap.routeDescriptionCommand);
        RouteDescriptionList list = Host.await(RouteDescriptionList.class);
        String[] streets = {"ул. Гладстон", "бул. Марица", "ул. Иван Вазов"};
        assertEquals(streets.length, list.size());
        for (int i = 0; i < streets.length; i++) {
            assertEquals(streets[i], list.getString(i));
        }
        // Choosing a street returns to the map with that street selected.
        Host.choose(list, 1);
        Host.await(MapCanvas.class);
        assertEquals("бул. Марица", canvas.map.places[canvas.selectedStreet].name);

        // The description can be opened again for the same route.
        Host.command(MobileMap.routeDescriptionCommand);
        Host.choose(Host.await(RouteDescriptionList.class), 2);
        Host.await(MapCanvas.class);
        assertEquals("ул. Иван Вазов", canvas.map.places[canvas.selectedStreet].name);
    }

    @Test
    public void mapRedrawsWhenTheRouteIsFoundOrCleared() throws Exception {
        pickTheEndsOfBulRuski();
        // Both ends are set, but no route is drawn before a route command runs.
        assertFalse(Host.shows(canvas, GREEN));

        route(MobileMap.shortestRouteCommand, "12:00", "4000");
        Host.command(MobileMap.backCommand);
        Host.await(MapCanvas.class);
        // The route is drawn after returning from its info form.
        assertTrue(Host.shows(canvas, GREEN));

        // a new end clears the route
        pick(MobileMap.routeEndCommand, nodes[4]);
        assertFalse(Host.shows(canvas, GREEN));
    }
}
