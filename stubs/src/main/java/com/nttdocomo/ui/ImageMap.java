/* Stand-in of the DoJa phone runtime (not the real one): a map of image cells seen through a window. */
package com.nttdocomo.ui;

public class ImageMap {

    private final int cellWidth;
    private final int cellHeight;
    private final int cols;
    private final int rows;
    private final byte[] data;
    private final Image[] images;
    private int windowX;
    private int windowY;
    private int windowCols;
    private int windowRows;

    public ImageMap(int cellWidth, int cellHeight, int cols, int rows, byte[] data, Image[] images) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.cols = cols;
        this.rows = rows;
        this.data = data;
        this.images = images;
    }

    public void setWindow(int x, int y, int cols, int rows) {
        windowX = x;
        windowY = y;
        windowCols = cols;
        windowRows = rows;
    }

    /** Draws the window's cells with its top-left cell at (x, y); cells outside the map are not drawn. */
    void draw(Graphics g, int x, int y) {
        for (int row = 0; row < windowRows; row++) {
            for (int col = 0; col < windowCols; col++) {
                int mapX = windowX + col;
                int mapY = windowY + row;
                if (mapX < 0 || mapY < 0 || mapX >= cols || mapY >= rows) {
                    continue;
                }
                Image cell = images[data[mapX + mapY * cols] & 0xff];
                if (cell != null) {
                    g.drawImage(cell, x + col * cellWidth, y + row * cellHeight);
                }
            }
        }
    }
}
