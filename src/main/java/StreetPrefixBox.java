/*
 * Reads a street-name prefix. On Search it asks the map for a start index, scans forward to find
 * where the listing should end, and opens PlaceListForm over the range from startIndex up to end.
 * Any other command returns to the map canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class StreetPrefixBox extends TextBox implements CommandListener {

    MapCanvas canvas;

    StreetPrefixBox(MapCanvas canvas) {

        super("Префикс на улица", "", 256, TextField.ANY);
        this.canvas = canvas;
        setCommandListener(this);

        addCommand(MobileMap.searchCommand);
        addCommand(MobileMap.backCommand);

        Display.getDisplay(canvas.map).setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {

        if (command == MobileMap.searchCommand) {
            String prefix = getString();
            // The scan below treats the matching names as one consecutive run that begins at or
            // after this index.
            int startIndex = canvas.map.findPlaceIndex(prefix);
            boolean any = false;
            int end = startIndex;
            Place[] places = canvas.map.places;
            // stop after the matching run ends, or after 10 entries if nothing matched
            for (; end < places.length; end++) {
                if (places[end].name.startsWith(prefix)) {
                    any = true;
                }
                else if (any || end - startIndex >= 10) {
                    break;
                }
            }
            new PlaceListForm(canvas, startIndex, end);
        }
        else {
            Display.getDisplay(canvas.map).setCurrent(canvas);
        }
    }
}
