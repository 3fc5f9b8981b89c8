/*
 * Shows a place's category icon and name, and lets the user make the point remembered from the map
 * the start or end of a route on the shared canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

/**
 * Details screen for one place, opened at a map point; the constructor shows it at once.
 */
public final class MapObjectForm extends Form implements CommandListener {

    MapCanvas canvas;
    /**
     * Map coordinates where the form was opened. They are used later to look up the route
     * endpoint.
     */
    int x;
    int y;

    MapObjectForm(MapCanvas canvas, Place place, int x, int y) {

        // The place's categoryId indexes both the label table and canvas.map.images, so it must be
        // in range for both.
        super(CategoryLabels.categoryLabels[place.categoryId]);

        this.canvas = canvas;
        this.x = x;
        this.y = y;

        Image image = canvas.map.images[place.categoryId];
        append(new ImageItem(null, image, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, null));

        append(place.name);

        // Route commands are offered only when the map has nodes. Without them no route can be
        // built.
        if (canvas.map.nodes.length > 0) {
            addCommand(MobileMap.routeStartCommand);
            addCommand(MobileMap.routeEndCommand);
        }
        addCommand(MobileMap.backCommand);
        setCommandListener(this);

        Display.getDisplay(canvas.map).setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {

        if (command == MobileMap.routeStartCommand) {
            // The endpoint is the nearest point to the remembered map point, not the place itself.
            canvas.startPoint = canvas.nearestPoint(x, y);
            // Any earlier route is dropped, since it was built for the old endpoints.
            canvas.route = null;
            // When no nearest point is found, the method returns after showError without making
            // the canvas current here.
            if (canvas.startPoint == null) {
                canvas.showError("Не е избран обект");
                return;
            }
        } else if (command == MobileMap.routeEndCommand) {
            canvas.endPoint = canvas.nearestPoint(x, y);
            canvas.route = null;
            if (canvas.endPoint == null) {
                canvas.showError("Не е избран обект");
                return;
            }
        }

        Display.getDisplay(canvas.map).setCurrent(canvas);
    }
}
