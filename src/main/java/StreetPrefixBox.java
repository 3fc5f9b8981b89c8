import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class StreetPrefixBox extends TextBox implements CommandListener {

    MapCanvas map;

    StreetPrefixBox(MapCanvas map) {

        super("Префикс на улица", "", 256, TextField.ANY);
        this.map = map;
        setCommandListener(this);

        addCommand(MobileMap.searchCommand);
        addCommand(MobileMap.backCommand);

        Display.getDisplay(map.map).setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {

        if (command == MobileMap.searchCommand) {
            String prefix = getString();
            int startIndex = map.map.findPlaceIndex(prefix);
            boolean any = false;
            // end is exclusive, so the list covers places from startIndex up to end.
            int end = startIndex;
            Place[] places = map.map.places;
            // stop after the matching run ends, or after 10 entries if nothing matched
            for (; end < places.length; end++) {
                if (places[end].name.startsWith(prefix)) {
                    any = true;
                }
                else if (any || end - startIndex >= 10) {
                    break;
                }
            }
            // If startIndex is already past the last place, the range is empty.
            new PlaceListForm(map, startIndex, end);
        }
        else {
            Display.getDisplay(map.map).setCurrent(map);
        }
    }
}
