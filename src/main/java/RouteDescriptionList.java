/*
 * Lists the streets along the canvas's current route and merges consecutive edges that share a
 * place name into one entry. Choosing an entry finds the first edge of that run and asks the
 * canvas to highlight its street. The constructor needs canvas.route to be set, and the list is
 * shown at once.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class RouteDescriptionList extends List implements CommandListener {

    MapCanvas canvas;

    RouteDescriptionList(MapCanvas canvas) {

        super("Описание на пътя", IMPLICIT);
        this.canvas = canvas;

        RouteEdge[] edges = canvas.route.edges;
        Place[] places = canvas.map.places;

        String lastName = null;
        // Only changes of name add an entry. Edges named A, A, B, A give the entries A, B, A, so a
        // name that comes back later gets a second entry.
        for (int i = 0; i < edges.length; i++) {
            String name = places[edges[i].segment.placeIndex].name;
            if (!name.equals(lastName)) {
                append(name, null);
            }
            lastName = name;
        }

        setCommandListener(this);
        addCommand(MobileMap.backCommand);
        Display.getDisplay(canvas.map).setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {

        if (command != MobileMap.backCommand) {
            int selected = getSelectedIndex();
            if (selected >= 0) {
                RouteEdge[] edges = canvas.route.edges;
                Place[] places = canvas.map.places;

                // find the first edge of the selected street
                String lastName = places[edges[0].segment.placeIndex].name;
                int i = 0;
                // Repeats the constructor's merging: each name change uses up one selected step,
                // and i stops on the first edge of the chosen run. For edges A, A, B with selected
                // 1, i=1 keeps A, and i=2 changes to B, so the loop ends at i=2.
                for (; selected != 0;) {
                    i++;
                    String name = places[edges[i].segment.placeIndex].name;
                    if (!name.equals(lastName)) {
                        selected--;
                    }
                    lastName = name;
                }

                canvas.selectStreet(canvas.route.edges[i].segment.placeIndex);
            }
        }
        // Runs on Back as well as after a selection, returning to the map.
        Display.getDisplay(canvas.map).setCurrent(canvas);
    }
}
