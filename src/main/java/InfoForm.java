/*
 * Presents the time and distance of the canvas's current route in a form, with Back returning to
 * the map and a second command opening the route description list. Time is formatted as hh:mm:ss,
 * leaving out the hour part when it is zero.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InfoForm extends Form implements CommandListener {
    MapCanvas canvas;

    /**
     * Values under 10 get a leading zero; longer results, such as 100 hours or more, are returned
     * as they are.
     */
    private static String padTwoDigits(int value) {
        String text = Integer.toString(value);
        return text.length() == 1 ? "0" + text : text;
    }

    /**
     * Example: 3725 seconds gives 3725 / 3600 = 1 hour, 3725 / 60 % 60 = 2 minutes and 3725 % 60 =
     * 5 seconds, so 01:02:05; 125 seconds gives 02:05 with no hour part.
     */
    private static String formatDuration(int seconds) {
        StringBuffer buffer = new StringBuffer();
        if (seconds / 3600 != 0) {
            buffer.append(padTwoDigits(seconds / 3600));
            buffer.append(':');
        }

        buffer.append(padTwoDigits(seconds / 60 % 60));
        buffer.append(':');
        buffer.append(padTwoDigits(seconds % 60));
        return buffer.toString();
    }

    /**
     * Constructing the form shows it, using the route already stored in canvas.route.
     */
    InfoForm(MapCanvas canvas, String title) {
        super(title);
        this.canvas = canvas;
        this.append(new StringItem("Време", formatDuration(canvas.route.time)));
        // The distance is shown as a bare integer with no unit.
        this.append(new StringItem("Разстояние", Integer.toString(canvas.route.distance)));
        this.setCommandListener(this);
        this.addCommand(MobileMap.backCommand);
        this.addCommand(MobileMap.routeDescriptionCommand);
        Display.getDisplay(canvas.map).setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == MobileMap.routeDescriptionCommand) {
            new RouteDescriptionList(this.canvas);
        } else {
            // Any command other than the route description one, Back included, returns to the
            // canvas.
            Display.getDisplay(this.canvas.map).setCurrent(this.canvas);
        }

    }
}
