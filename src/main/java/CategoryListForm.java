/*
 * Shows the places of one category as a selectable list, each entry carrying the category's icon,
 * and makes itself the current screen as soon as it is built. Choosing an entry turns its list
 * position back into a global place index, passes that to canvas.selectStreet and returns to the
 * map canvas. Back, or a selection on an empty list, returns to the screen that opened the list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class CategoryListForm extends List implements CommandListener {
    MapCanvas canvas;
    int categoryId;
    Displayable returnScreen;

    CategoryListForm(MapCanvas canvas, Displayable returnScreen, int categoryId) {
        // The category id indexes both the label table and the icon array, so it must be a valid
        // category id.
        super(CategoryLabels.categoryLabels[categoryId], IMPLICIT);
        this.canvas = canvas;
        this.categoryId = categoryId;
        this.returnScreen = returnScreen;
        MobileMap map = canvas.map;
        Place[] places = map.places;

        for(int i = 0; i < places.length; ++i) {
            if (places[i].categoryId == categoryId) {
                this.append(PlaceListForm.firstLine(places[i].name), map.images[categoryId]);
            }
        }

        this.setCommandListener(this);
        this.addCommand(MobileMap.backCommand);
        Display.getDisplay(map).setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        int selectedIndex;
        // getSelectedIndex gives -1 for an empty list, which falls through to the return screen.
        if (command != MobileMap.backCommand && (selectedIndex = this.getSelectedIndex()) >= 0) {
            Place[] places = this.canvas.map.places;

            // map the list position back to the place index within this category
            for(int i = 0; i < places.length; ++i) {
                if (places[i].categoryId == this.categoryId) {
                    // Example: with this category's places at global indices 3, 7 and 9, list
                    // position 2 is decremented at 3 and at 7, reaches 0 at 9, and selectStreet(9)
                    // is called; this relies on places keeping the order used when the list was
                    // built.
                    if (selectedIndex == 0) {
                        this.canvas.selectStreet(i);
                        Display.getDisplay(this.canvas.map).setCurrent(this.canvas);
                        return;
                    }

                    --selectedIndex;
                }
            }
        }

        Display.getDisplay(this.canvas.map).setCurrent(this.returnScreen);
    }
}
