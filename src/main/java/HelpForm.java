/*
 * Shows a fixed help form with the keypad shortcuts and credits, making itself the current screen
 * on construction. Any command takes the user back to the map canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class HelpForm extends Form implements CommandListener {
    MapCanvas canvas;

    HelpForm(MapCanvas canvas) {
        super("Помощ");
        this.canvas = canvas;
        this.append("mobileMap-Пловдив 2009-01\nАко харесвате това приложение, изпратете SMS с текст 'pay mgn' на номер 1924.\nЩе бъдете таксувани с 2.40 лв.\nБързи клавиши:\n[1] наляво и нагоре\n[2] нагоре\n[3] надясно и нагоре\n[4] наляво\n[5] търсене\n[6] надясно\n[7] наляво и надолу\n[8] надолу\n[9] надясно и надолу\n[*] увеличи\n[0] общ план\n[#] намали\n***\n(c) 2009 Иван Иванов\nhttp://javaapps.example\nПриложението е модификация на мидлета MobileMap2 (Петър Петров)\nОсновната част от картата е взета от topomaps.info.");
        this.addCommand(MobileMap.backCommand);
        this.setCommandListener(this);
        Display.getDisplay(canvas.map).setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The command argument is ignored: Back is the only command added, and the form always
        // returns to the canvas rather than to whatever screen opened it.
        Display.getDisplay(this.canvas.map).setCurrent(this.canvas);
    }
}
