/*
 * Shows the map's 23 categories that hold at least one place, each with its icon, and opens a
 * CategoryListForm for the one picked. The constructor makes the list current at once.
 * commandAction turns a list position back into a category index by skipping empty categories the
 * same way the constructor does, so both loops must use the same count test.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class IndexListForm extends List implements CommandListener {

    MapCanvas canvas;

    IndexListForm(MapCanvas canvas) {

        super("Индекс", IMPLICIT);

        this.canvas = canvas;
        MobileMap mobileMap = canvas.map;

        // Only categories with a nonzero count get an entry, so list positions stop matching
        // category indices once any category is empty.
        for (int i = 0; i < 23; i++) {
            if (mobileMap.categoryCounts[i] != 0) {
                append(CategoryLabels.categoryLabels[i], mobileMap.images[i]);
            }
        }
        setCommandListener(this);
        addCommand(MobileMap.backCommand);
        Display.getDisplay(canvas.map).setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {

        if (command != MobileMap.backCommand) {
            int selected = getSelectedIndex();
            if (selected >= 0) {
                MobileMap mobileMap = canvas.map;
                // With counts {0,5,2} and selected 1, category 0 is skipped, category 1 drops
                // selected to 0, and category 2 is opened.
                for (int i = 0; i < 23; i++) {
                    if (mobileMap.categoryCounts[i] != 0) {
                        if (selected == 0) {
                            new CategoryListForm(canvas, this, i);
                            return;
                        }
                        selected--;
                    }
                }
            }
        }
        // Reached on Back, with no selection, or when no category matches; returns to the map
        // canvas.
        Display.getDisplay(canvas.map).setCurrent(canvas);
    }
}
