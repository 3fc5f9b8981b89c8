/**
 * Holds the display label for each category id, indexed the same way as CategoryKeys, and turns
 * the single-byte place names read from the map file into Java strings. Bytes 0 to 127 pass
 * through unchanged, and negative bytes are mapped into the Cyrillic block of Unicode.
 */
public final class CategoryLabels {
    static final String[] categoryLabels = new String[]{"Улици", "Райони", "Метро", "Магазини", "Ресторанти", "Банки и банкомати", "Паметници", "Паркинги", "Музеи", "Информация за туристи", "Театри и кина", "Клубове, кафенета", "Автосервизи", "Обществен транспорт", "Посолства", "Държавни институции", "Медицински обекти", "Хотели", "Пощенски станции", "Религиозни обекти", "Училища и библиотеки", "Спортни комплекси", "Други", "Бензин/газ станции", "Паркове", "Реки", "Сгради"};

    // maps single-byte Cyrillic text to Unicode characters
    static String decodeBytes(byte[] bytes) {
        char[] chars = new char[bytes.length];

        for(int i = 0; i < bytes.length; ++i) {
            byte value = bytes[i];
            char ch;
            if (value < 0) {
                if (value == -88) {
                    ch = '\u0401';
                } else if (value == -72) {
                    ch = '\u0451';
                } else {
                    // Other negative bytes are shifted arithmetically: for example -64 gives (-64
                    // & 127) - 48 = 16, and 0x400 | 16 = 0x410.
                    ch = (char)('\u0400' | (value & 127) - 48);
                }
            } else {
                // Non-negative bytes keep their value as the character code.
                ch = (char)value;
            }

            chars[i] = ch;
        }

        return new String(chars);
    }
}
