/*
 * Shows one page of a PDF loaded with PDFBox and lets a caller pick a rectangle on it, which is
 * returned as a higher-resolution image. Each page is rendered twice: a display image fitted to
 * the panel width, and a print image at a fixed DPI. A selection is measured on the display image
 * and mapped by ratio onto the print image. getSelection turns on selection mode and returns a
 * future; the mouse handler tracks the drag and completes the future on release, and
 * cancelSelection or close complete it with null. Navigation and selection do nothing until load
 * has succeeded.
 */
package app.sej.UIComponents;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import javax.swing.JPanel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PDFSelectionPanel extends JPanel {
    private boolean documentLoaded = false;

    private PDDocument document;
    private PDFRenderer renderer;

    private BufferedImage currentPageDisplayImage;
    private BufferedImage currentPagePrintImage;

    private int currentPage = 0;

    private boolean selectionMode = false;
    private Rectangle selectionRect;
    private Point startPoint;
    private CompletableFuture<BufferedImage> selectionImage;

    /**
     * Page sizes are in points at 72 per inch, so at 300 DPI a 612-point-wide page renders 612 /
     * 72 * 300 = 2550 pixels wide.
     */
    private static final int PRINT_DPI = 300;

    private MouseAdapter mouseHandler = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            if (!selectionMode) return;

            // A press starts a zero-size rectangle that mouseDragged then grows.
            startPoint = e.getPoint();
            selectionRect = new Rectangle(startPoint);
            repaint();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (!selectionMode) return;

            BufferedImage result = null;

            // Clamps the rectangle to the display image, since a drag can leave the panel. For
            // example, on a 500-pixel-wide image, x = 450 with width 100 becomes width min(100,
            // 50) = 50.
            int x = Math.max(0, selectionRect.x);
            int y = Math.max(0, selectionRect.y);

            int width = Math.min(selectionRect.width, currentPageDisplayImage.getWidth() - x);
            int height = Math.min(selectionRect.height, currentPageDisplayImage.getHeight() - y);

            // A click without a drag gives zero width or height and leaves the result null.
            if (width > 0 && height > 0) {
                try {

                    // For example, a 600-pixel display image and a 2550-pixel print image give a
                    // ratio of 4.25, so x = 100 maps to 425.
                    double scaleRatio = (double) currentPagePrintImage.getWidth() / currentPageDisplayImage.getWidth();

                    result = currentPagePrintImage.getSubimage((int) (x * scaleRatio), (int) (y * scaleRatio), (int) (width * scaleRatio), (int) (height * scaleRatio));
                } catch (Exception _ignored) {
                    selectionImage.complete(null);
                }
            }

            selectionMode = false;
            selectionRect = null;
            startPoint = null;

            repaint();

            // The state is reset before the future completes, so a caller that reacts at once sees
            // the panel out of selection mode.
            if (selectionImage != null)
                selectionImage.complete(result);

            selectionImage = null;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (!selectionMode || startPoint == null) return;

            // Normalises the rectangle so that dragging left or up still gives a positive width
            // and height.
            int x = Math.min(startPoint.x, e.getX());
            int y = Math.min(startPoint.y, e.getY());
            int width = Math.abs(e.getX() - startPoint.x);
            int height = Math.abs(e.getY() - startPoint.y);

            selectionRect = new Rectangle(x, y, width, height);
            repaint();
        }
    };

    public PDFSelectionPanel() {
        // Re-renders so the display image follows the new width. Before a document is loaded,
        // document is null and the resulting exception is swallowed here.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                super.componentResized(e);
                try {
                    renderPage();
                } catch (Exception _ignored) {
                }
            }
        });

        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
    }

    /**
     * documentLoaded becomes true only after the first page has rendered; any failure leaves it
     * false.
     */
    public void load(File file) {
        try {
            document = Loader.loadPDF(file);
            renderer = new PDFRenderer(document);
            currentPage = 0;
            renderPage();
            documentLoaded = true;
        } catch (Exception e) {
            documentLoaded = false;
        }
    }

    public void close() {
        // A pending selection is completed with null first, so its caller does not wait forever.
        cancelSelection();
        try {
            if (document != null)
                document.close();
        } catch (Exception _ignored) {}

        document = null;
        renderer = null;
        currentPageDisplayImage = null;
        currentPage = 0;
        documentLoaded = false;
        selectionMode = false;

        revalidate();
        repaint();
    }

    public boolean isDocumentLoaded() {
        return documentLoaded;
    }

    public int getCurrentPageNumber() {
        // Page numbers are shown 1-based, and 0 means no document is loaded.
        if (!documentLoaded) return 0;

        return this.currentPage + 1;
    }

    public int getTotalPageCount() {
        if (!documentLoaded) return 0;

        return this.document.getNumberOfPages();
    }

    public void previousPage() throws IOException {
        if (!documentLoaded) return;
        // At the first page it stays there without re-rendering.
        if (currentPage <= 0) {
            currentPage = 0;
            return;
        }

        currentPage--;
        renderPage();
    }

    public void nextPage() throws IOException {
        if (!documentLoaded) return;
        // At the last page it stays there without re-rendering.
        if (currentPage >= getTotalPageCount() - 1) {
            currentPage = getTotalPageCount() - 1;
            return;
        }

        currentPage++;
        renderPage();
    }

    public CompletableFuture<BufferedImage> getSelection() {
        // Without a document the returned future is already complete with null, so callers need
        // not check first.
        if (!documentLoaded) return CompletableFuture.completedFuture(null);

        this.selectionMode = true;
        this.selectionRect = null;
        this.startPoint = null;
        selectionImage = new CompletableFuture<>();
        repaint();

        return selectionImage;
    }

    public void cancelSelection() {
        if (!documentLoaded || !this.selectionMode) return;

        this.selectionMode = false;
        this.selectionRect = null;
        this.startPoint = null;

        repaint();

        if (selectionImage != null)
            selectionImage.complete(null);
    }

    private void renderPage() throws IOException {
        // The scale is the available width (panel width minus 10) over the page width in points,
        // and the display DPI is 72 times that. For example, a 622-pixel panel and a 612-point
        // page give a scale of 1.0, which is 72 DPI and a 612-pixel image. Before layout the width
        // is 0, so the scale stays 1.
        PDPage page = document.getPage(currentPage);

        float pageWidth = page.getMediaBox().getWidth();
        float pageHeight = page.getMediaBox().getHeight();

        int panelWidth = getWidth();

        float scale = 1;
        if (panelWidth > 0) {
            float availableWidth = panelWidth - 10;
            scale = availableWidth / pageWidth;
        }

        float displayDPI = 72 * scale;

        this.currentPageDisplayImage = renderer.renderImageWithDPI(currentPage, displayDPI);
        // The print image is rendered again on every call, including each resize.
        this.currentPagePrintImage = renderer.renderImageWithDPI(currentPage, PRINT_DPI);

        // The preferred size matches the display image so an enclosing scroll pane can scroll over
        // the whole page.
        this.setPreferredSize(new Dimension(currentPageDisplayImage.getWidth(), currentPageDisplayImage.getHeight()));

        revalidate();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (this.currentPageDisplayImage != null) {
            g.drawImage(this.currentPageDisplayImage, 0, 0, null);
            Graphics2D g2 = (Graphics2D) g;

            // Selection mode dims the whole panel with translucent grey and draws a magenta border
            // around it.
            if (selectionMode) {
                g2.setColor(new Color(128, 128, 128, 150));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setColor(new Color(255, 0, 255));
                g2.setStroke(new BasicStroke(10));
                g2.draw(new Rectangle(0, 0, getWidth(), getHeight()));
            }

            if (selectionRect != null) {
                // Src copies the selected area straight from the page image, removing the grey
                // inside the rectangle. SrcOver then restores normal blending for the red outline.
                g2.setComposite(AlphaComposite.Src);
                g2.drawImage(this.currentPageDisplayImage, selectionRect.x, selectionRect.y, selectionRect.x + selectionRect.width, selectionRect.y + selectionRect.height, selectionRect.x, selectionRect.y, selectionRect.x + selectionRect.width, selectionRect.y + selectionRect.height, null);
                g2.setComposite(AlphaComposite.SrcOver);
                g2.setColor(new Color(255, 0, 0));
                g2.setStroke(new BasicStroke(2));
                g2.draw(selectionRect);
            }
        }
    }
}
