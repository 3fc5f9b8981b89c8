import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class PlaceListForm extends List implements CommandListener {
    MapCanvas canvas;
    int firstIndex;

    /**
     * Names can hold extra lines after a newline, and lists show only the first line.
     */
    static String firstLine(String text) {
        int newline = text.indexOf('\n');
        return newline >= 0 ? text.substring(0, newline) : text;
    }

    /**
     * Lists places from firstIndex up to, but not including, endIndex.
     */
    PlaceListForm(MapCanvas canvas, int firstIndex, int endIndex) {
        // An IMPLICIT list fires the command listener when an item is chosen.
        super("Намерени", IMPLICIT);
        this.canvas = canvas;
        this.firstIndex = firstIndex;
        Place[] places = canvas.map.places;

        for(int i = firstIndex; i < endIndex; ++i) {
            this.append(firstLine(places[i].name), null);
        }

        this.setCommandListener(this);
        this.addCommand(MobileMap.backCommand);
        Display.getDisplay(canvas.map).setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Back passes -1. Otherwise the list position is offset by firstIndex to get the place
        // index.
        this.canvas.selectStreet(command == MobileMap.backCommand ? -1 : this.firstIndex + this.getSelectedIndex());
        Display.getDisplay(this.canvas.map).setCurrent(this.canvas);
    }
}
