/*
 * Renders each list cell through the default renderer, which keeps its colours and selection look,
 * then gives the returned component a plain 22-point sans-serif font.
 */
package app.sej;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Draws list items in a large font.
 */
public class LargeFontCellRenderer extends DefaultListCellRenderer {
    private static final Font LARGE_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 22);

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // The font is set after super, because the default renderer copies the list's font onto
        // the component.
        component.setFont(LARGE_FONT);
        return component;
    }
}
