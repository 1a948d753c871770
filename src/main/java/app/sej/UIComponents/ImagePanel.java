/*
 * Shows one image scaled to the panel's width less a 10-pixel margin, keeping its aspect ratio,
 * for use inside a scroll pane. The source image is kept as given, and a scaled copy is rebuilt on
 * every resize and every setImage call. Painting and the preferred size read only that scaled
 * copy.
 */
package app.sej.UIComponents;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.Scrollable;

public class ImagePanel extends JPanel implements Scrollable {
    private BufferedImage image = null;
    private BufferedImage scaled;

    public ImagePanel() {
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                resizeImageToFitWidth();
            }
        });
    }

    /**
     * Scales the height by the same ratio as the width. For example, a 410-pixel panel and an
     * 800x600 image give a target of 400 and a height of 400 / 800 * 600 = 300.
     */
    private void resizeImageToFitWidth() {
        if (image == null) return;

        float targetWidth = getWidth() - 10;
        float imageWidth = image.getWidth();
        float imageHeight = image.getHeight();

        float drawHeight = (targetWidth / imageWidth) * imageHeight;

        // Panel not laid out yet or too small to hold a scaled copy
        if ((int) targetWidth <= 0 || (int) drawHeight <= 0) return;

        // ARGB keeps any transparency the source image has.
        scaled = new BufferedImage((int) targetWidth, (int) drawHeight, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2 = scaled.createGraphics();

        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(image, 0, 0, (int) targetWidth, (int) drawHeight, null);
        g2.dispose();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (scaled == null) return;

        g.drawImage(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
    }

    @Override
    public Dimension getPreferredSize() {
        if (scaled == null)
            return super.getPreferredSize();
        else
            return new Dimension(scaled.getWidth(), scaled.getHeight());
    }

    public void setImage(BufferedImage image) {
        this.image = image;

        // The resize below returns early on null, so the old scaled copy must be dropped here or
        // it would still be painted.
        if (image == null) scaled = null;

        resizeImageToFitWidth();

        // The preferred size follows the scaled copy, so layout must run again after it changes.
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() { return null; }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return 10; }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) { return 10; }

    /**
     * Tracking the viewport width makes a scroll pane resize this panel to its width, which fires
     * the rescale. Not tracking the height leaves vertical scrolling for tall images.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() { return true; }

    @Override
    public boolean getScrollableTracksViewportHeight() { return false; }
}
