/*
 * Loads a map of 32-pixel tiles together with a tile sheet for one pitch type, and sets Actor's
 * friction and bounce for that type. resize sets up two offscreen buffers. updateCamera clamps the
 * focus point to the map, works out every offset, redraws the visible tiles into the back buffer
 * and swaps the two buffers. paint copies the front buffer to the screen, then draws a scrolling
 * banner strip and moves its animation on by one step each call. The needed order is load, resize,
 * updateCamera, then paint.
 */
package unnamed;

import app.App;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap 
{
	private static final int[] pitchFactors = {
        230, 179,
        204, 192,
        192, 153};
	
	public Image[] tiles;
	public int mapCols;
	public int mapRows;
	public int mapPixelWidth;
	public int mapPixelHeight;
	/**
	 * load reads mapCols * mapRows tile indices into this array, so that product must fit its
	 * length.
	 */
	public byte[] mapData = new byte[374];
	public int viewWidth;
	public int viewHeight;
	public int halfViewWidth;
	public int halfViewHeight;
	public int cameraX;
	public int cameraY;
	public int focusX;
	public int focusY;
	public int offsetX;
	public int offsetY;
	public int scrollDx;
	public int scrollDy;
	public int rightEdge;
	public int bottomEdge;
	public int originX;
	public int originY;
	public int drawOffsetX;
	public int drawOffsetY;
	/**
	 * Two buffers are kept: updateCamera draws into the back one and swaps, so paint always copies
	 * a complete frame.
	 */
	private Image frontBuffer;
	private Image backBuffer;
	private Graphics frontGraphics;
	private Graphics backGraphics;
	public static Image bannerImage;
	/**
	 * These three form a banner animation state that paint advances once per call.
	 */
	public static byte bannerTimer;
	public static byte bannerOffset;
	public static byte bannerLimit;
    
	public static final Bouncer[] obstacles = {
		new Bouncer(2, -12032, -76544, 0, 23808, 0, 6912, 25), 
		new Bouncer(3, -12032, -76544, 0, 0, 2816, 6912, 25), 
		new Bouncer(3, 11776, -76544, 0, 0, 2816, 6912, 25), 
		new Bouncer(1, -12032, -76544, 6912, 23808, 2816, 0, 25), 
		new Bouncer(6, -12032, -73728, 0, 512, 512, 6912, 153), 
		new Bouncer(6, 11776, -73728, 0, 512, 512, 6912, 153), 
		new Bouncer(4, -12032, -73728, 6912, 23808, 512, 512, 153), 
		new Bouncer(2, -12032, 76544, 0, 23808, 0, 6912, 25), 
		new Bouncer(3, -12032, 73728, 0, 0, 2816, 6912, 25), 
		new Bouncer(3, 11776, 73728, 0, 0, 2816, 6912, 25), 
		new Bouncer(1, -12032, 73728, 6912, 23808, 2816, 0, 25), 
		new Bouncer(6, -12032, 73728, 0, 512, 512, 6912, 153), 
		new Bouncer(6, 11776, 73728, 0, 512, 512, 6912, 153), 
		new Bouncer(4, -12032, 73728, 6912, 23808, 512, 512, 153), 
		new Bouncer(2, -128000, -80640, 0, 256000, 0, 256000, 51),
	};

	public final boolean load(int type)
	{
		String mapPath = "/campo.map";
        String tileIndexPath = "/tiles.i";
        // The tile sheet is picked by type, so type 1 reads "/tiles.p1".
        String tilePath = "/tiles.p" + type;
        // pitchFactors holds a friction, bounce pair for each pitch type, so type must be 0 to 2.
        Actor.friction = pitchFactors[type << 1];
        Actor.bounce = pitchFactors[(type << 1) + 1];
        InputStream stream;
        try
        {
        	if ((stream = getClass().getResourceAsStream(mapPath)) == null)
        		return false;
            // The map file begins with a column byte and a row byte, followed by one tile index
            // per cell in row-major order.
            mapPixelWidth = (mapCols = stream.read()) * 32;
            mapPixelHeight = (mapRows = stream.read()) * 32;
            Engine.readFully(stream, mapData, 0, mapCols * mapRows);
            stream.close();
            tiles = App.loadTiles(tileIndexPath, tilePath, 32, 32);
            bannerLimit = 0;
            bannerOffset = 0;
            bannerTimer = 0;
            bannerImage = Image.createImage("/publi.png");                     
        } catch (Exception e) {
            e.printStackTrace();             
            return false;
        }
		return true;
	}

	public final void unload()
	{
		// tiles must have been set by a successful load, because tiles.length is read here.
		for (int i = 0; i < tiles.length; i++) 
        	tiles[i] = null;
		tiles = null;		
		bannerImage = null;   
	}

	public final void resize(int width, int height)
	{
		if (width != viewWidth || height != viewHeight)
		{
			viewWidth = width;
			halfViewWidth = width >> 1;
			viewHeight = height;
			halfViewHeight = height >> 1;			
			// The old buffers are dropped and collected before the new ones are made, so two sets
			// are never held at once. The new buffers stay blank until the next updateCamera.
			backGraphics = null;
			frontGraphics = null;
			backBuffer = null;
			frontBuffer = null;
			System.gc();
            frontBuffer = Image.createImage(width, height);
            frontGraphics = frontBuffer.getGraphics();
            backBuffer = Image.createImage(width, height);
            backGraphics = backBuffer.getGraphics();
		}
	}

	public final int toScreenX(int worldX)
	{
		// drawOffsetX comes from the last updateCamera call, so results lag behind until the
		// camera is updated.
		return drawOffsetX + worldX;
	}

	public final int toScreenY(int worldY)
	{
		return drawOffsetY + worldY;
	}

	private final void drawTiles(Graphics g, int viewX, int viewY, int viewWidth, int viewHeight)
	{
		if (viewWidth != 0 && viewHeight != 0)
		{
			g.setClip(viewX, viewY, viewWidth, viewHeight);
            // Turns the view rectangle into map pixel space and then into a tile range. For
            // example, a view 176 wide starting at map pixel 100 covers columns 3 to 8, so cols is
            // 6; with mapCols 20, skipEnd is 14.
            int startCol = (focusX - halfViewWidth + viewX) >> 5; //divide by 32
            int startRow = (focusY - halfViewHeight + viewY) >> 5; //divide by 32
            int endCol = (((focusX - halfViewWidth + viewX) + viewWidth) - 1) >> 5; //divide by 32
            int endRow = (((focusY - halfViewHeight + viewY) + viewHeight) - 1) >> 5; //divide by 32
			int cols = (endCol - startCol) + 1;
			int rows = (endRow - startRow) + 1;
			int skipEnd = mapCols - cols;
			int drawX = originX + (startCol << 5);
			int firstX = drawX;
			int drawY = originY + (startRow << 5);
			int mapIndex = startRow * mapCols + startCol;
            for (int i = rows; i != 0; drawY += 32, i--) 
            {
                drawX = firstX;
            	for (int j = cols; j != 0; drawX += 32, j--) 
            	{
            		g.drawImage(tiles[mapData[mapIndex]], drawX, drawY, 0);
            		mapIndex++;
                }
                // After one row of cols tiles, skipping mapCols - cols cells lands on startCol of
                // the next row.
                mapIndex += skipEnd;
            }
		}
	}

	public final void updateCamera(int worldX, int worldY, boolean forceUpdate)
	{
		// World coordinates are offset by 272 and 352 into map pixels, and the focus is clamped so
		// the view stays on the map. For example, with halfViewWidth 88 and mapPixelWidth 640,
		// worldX 0 gives focusX 272, originX -184 and drawOffsetX 88, so world x 0 is drawn at
		// screen x 88.
		focusX = App.clamp(worldX + 272, halfViewWidth, mapPixelWidth - halfViewWidth - 1);
		focusY = App.clamp(worldY + 352, halfViewHeight, mapPixelHeight - halfViewHeight - 1);
		scrollDx = focusX - halfViewWidth - 272;
		rightEdge = (scrollDx + viewWidth) - 1; //for the publi.png
		scrollDy = focusY - halfViewHeight - 352;
		bottomEdge = (scrollDy + viewHeight) - 1;
		originX = halfViewWidth - focusX;
		drawOffsetX = 272 + originX;
		originY = halfViewHeight - focusY;
		drawOffsetY = 352 + originY;
    	// The whole view is redrawn on every call, and the swap then makes the new frame the one
    	// paint shows.
    	drawTiles(backGraphics, 0, 0, viewWidth, viewHeight);
    	Image temp = frontBuffer;
		frontBuffer = backBuffer;
		backBuffer = temp;
    	Graphics g = frontGraphics;
    	frontGraphics = backGraphics;
    	backGraphics = g;
		cameraX = focusX;
		cameraY = focusY;
		offsetX = focusX - 272;
		offsetY = focusY - 352;
	}

	public final void paint(Graphics g, int screenX, int screenY)
	{
		g.drawImage(frontBuffer, screenX, screenY, 0);		
        // The banner strip is drawn only once scrollDy falls below -314.
        if (scrollDy < -314) //only when necessary
        {
        	// Rounds scrollDx down to a multiple of 68 so that copies line up on a fixed grid.
        	// Division truncates toward zero, so negative values need one more step: -100 becomes
        	// -136.
        	int drawX = scrollDx / 68;
			if (scrollDx < 0)
				drawX--;
			drawX *= 68;
			int drawY = drawOffsetY - 325;
			g.setClip(0, drawY, viewWidth, 11);
			while (drawX <= rightEdge)
			{
				g.drawImage(bannerImage, drawOffsetX + drawX, drawY - bannerOffset, 0);  
				// When bannerLimit equals the image height, a second copy fills the gap left below
				// the one that has scrolled up.
				if (bannerLimit == bannerImage.getHeight())
					g.drawImage(bannerImage, drawOffsetX + drawX, drawY + (bannerImage.getHeight() - bannerOffset), 0);  
				drawX += 68;
			}
        }   	
	    // bannerOffset moves one pixel per paint until it reaches bannerLimit, and wraps both to 0
	    // at the image height. Between moves, 80 paints pass before bannerLimit grows by 11 and
	    // the next scroll starts.
	    if (bannerOffset != bannerLimit)	
	    {
	       	if ( ++bannerOffset >= bannerImage.getHeight() )
	       	{
                bannerLimit = 0;
                bannerOffset = 0;
	       	}
	    }
	    else
	    	if ( ++bannerTimer == 80)
	    	{
	    		bannerLimit += 11;
				bannerTimer = 0;			
	    	}
	}	
}
