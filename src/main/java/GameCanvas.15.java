import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Layout, Metrics, Input, Metrics2, Runnable, Constants
{
	public static int screenMode;

    private static int[] pixelBuffer;
    public static Graphics screenGraphics = null;
	
    public static void fillColorGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int dir)
    {
		int sr = (startColor >> 16) & 0xFF;
		int sg = (startColor >> 8) & 0xFF;
		int sb = startColor & 0xFF;
		int er = (endColor >> 16) & 0xFF;
		int eg = (endColor >> 8) & 0xFF;
		int eb = endColor & 0xFF;
		int dr = er - sr;
        int dg = eg - sg;
        int db = eb - sb;
		int x2 = x + width - 1;
        int y2 = y + height - 1;
        // Channels are kept in 16.16 fixed point so the small per-line steps add up without
        // rounding loss.
        int cr = sr << 16, cg = sg << 16, cb = sb << 16;

        // dir 4 runs from the right edge leftward, 8 left to right, 16 bottom to top, 32 top to
        // bottom; any other value draws nothing.
        if (dir == 4)
        {
			// The step divides by width - 1 so the last line gets exactly endColor; for example, a
			// width of 5 gives 4 steps.
			int delta = x + width - 1 - x;
            int incrR = (dr << 16) / delta;
            int incrG = (dg << 16) / delta;
            int incrB = (db << 16) / delta;
  			for (int i = x + width - 1; i >= x; i--)
            {
				int b = cb >> 16;
                int gg = cg >> 16;
                int rr = cr >> 16;
                g.setColor((rr << 16) | (gg << 8) | b);
                drawLine(g, i, y, i, y2);
                cr += incrR;
                cg += incrG;
                cb += incrB;
            }
        }
        else if (dir == 8)
        {
			int delta = x + width - 1 - x;
            int incrR = (dr << 16) / delta;
            int incrG = (dg << 16) / delta;
            int incrB = (db << 16) / delta;

            for (int i = x; i <= x + width - 1; i++)
            {
				int b = cb >> 16;
                int gg = cg >> 16;
                int rr = cr >> 16;
                g.setColor((rr << 16) | (gg << 8) | b);
             	drawLine(g, i, y, i, y2);
                cr += incrR;
                cg += incrG;
                cb += incrB;
            }
        }
		else if (dir == 16)
        {
			int delta = y + height - 1 - y;
            int incrR = (dr << 16) / delta;
            int incrG = (dg << 16) / delta;
            int incrB = (db << 16) / delta;
			for (int i = y + height - 1; i >= y; i--)
            {
				int b = cb >> 16;
                int gg = cg >> 16;
                int rr = cr >> 16;
                g.setColor((rr << 16) | (gg << 8) | b);
             	drawLine(g, x, i, x2, i);
                cr += incrR;
                cg += incrG;
                cb += incrB;
            }
        }
        else if (dir == 32)
        {
			int delta = y + height - 1 - y;
            int incrR = (dr << 16) / delta;
            int incrG = (dg << 16) / delta;
            int incrB = (db << 16) / delta;
			for (int i = y; i <= y + height - 1; i++)
            {
				int b = cb >> 16;
                int gg = cg >> 16;
                int rr = cr >> 16;
                g.setColor((rr << 16) | (gg << 8) | b);
             	drawLine(g, x, i, x2, i);
                cr += incrR;
                cg += incrG;
                cb += incrB;
            }
        }
	}
	
	private static void drawTiledGradient(int x, int y, int width, int height, int startColor, int endColor, int direction)
    {
		int allocationMultiplier;
        int gradientStep;
		int buffer[];
		
		allocationMultiplier = width;
		gradientStep = height;
        if (direction == 16 || direction == 32)
		{
			allocationMultiplier = height;
			gradientStep = width;
		}
		
		buffer = Sprite.getRgbBuffer(null);
  		// The strip thickness is capped so that one strip fits in the shared buffer; for example,
  		// a 4800-int buffer and a width of 240 allow at most 20 rows.
  		gradientStep = gradientStep < (buffer.length / allocationMultiplier) ? gradientStep : (buffer.length / allocationMultiplier);
  		
		// Swapping colours for the reversed directions lets the fill below always run from index 0
		// forward.
		if (direction == 4 || direction == 16)
		{
			int temp = startColor;
			startColor = endColor;
			endColor = temp;
		}
		int startA = (startColor >>> 24);
        int startR = ((startColor >> 16) & 0xff);
        int startG = ((startColor >> 8) & 0xff);
        int startB = (startColor & 0xff);
        int endA = ( endColor >>> 24);
        int endR = ((endColor >> 16) & 0xff);
        int endG = ((endColor >> 8) & 0xff);
        int endB = (endColor & 0xff);
		
		// The step count is one less than the length so that the last entry gets endColor exactly.
		--allocationMultiplier;
        int incrA = (endA - startA << 16) / allocationMultiplier;
        int incrR = (endR - startR << 16) / allocationMultiplier;
        int incrG = (endG - startG << 16) / allocationMultiplier;
        int incrB = (endB - startB << 16) / allocationMultiplier;
        ++allocationMultiplier;
		
		int a = startA << 16;
        int r = startR << 16;
        int g = startG << 16;
        int b = startB << 16;
		// startA is reused from here on as the write index into the buffer
		startA = 0;
  		
		int offset;
		int incr;
		if (direction == 4 || direction == 8)
		{
			offset = width;
			// This returns to the top row of the next column; with width 4 and a step of 3, the
			// index reaches 12 after a column, and adding 1 - 12 brings it to 1.
			incr = 1 - width * gradientStep;
		}
		else
		{
			offset = 1;
			incr = 0;
		}
		
		for (int i = 0;i < allocationMultiplier; ++i)
		{
			for (int j = gradientStep; --j >= 0;)
			{
            	buffer[startA] = startColor;
            	startA += offset;
      		}
      		
      		a += incrA;
      		r += incrR;
     		g += incrG;
      		b += incrB;
      		// Each 16.16 channel keeps only its integer byte: alpha moves up 8 bits, red is
      		// already in place, and green and blue move down.
      		startColor = (a << 8) & 0xff000000 |
      					(r & 0xff0000) |
      					(g >> 8) & 0xff00 |
      					(b >> 16) & 0xff;
      		startA += incr;
    	}
    	
    	// the buffer holds at most gradientStep rows/columns, so the area is drawn in strips
    	if (direction == 4 || direction == 8)
    	{
      		while (height > 0)
      		{
        		// Every strip is the same image, so the buffer is drawn again and again, and the
        		// last strip is cut to the height that remains.
        		drawRgb(GameCanvas.screenGraphics, buffer, 0, width, 0, y, width, gradientStep < height ? gradientStep : height, true, true, 0, -1, true);
        		height -= gradientStep;
        		y += gradientStep;
      		}
    	}
    	else if (direction == 16 || direction == 32)
    	{
      		while (width > 0)
      		{
        		drawRgb(GameCanvas.screenGraphics, buffer, 0, gradientStep, x, y, gradientStep < width ? gradientStep : width, height, true, true, 0, -1, true);
        		width -= gradientStep;
        		x += gradientStep;
      		}
      	}
	}
	
	public final void addCommand(Command cmd)
    {
        super.addCommand(cmd);
    }

	// Antialiased line; the alpha fades from startAlpha to endAlpha along the line.
	private static void drawGradientLine(Graphics gr, int x1, int y1, int x2, int y2, int color, int startAlpha, int endAlpha)
	{
      	int i = x2 - x1;
      	int j = y2 - y1;
      
	  	if ((i < 0 ? -i : i) > (j < 0 ? -j : j))
	  	{
	  		// mostly horizontal: step along x, two pixels per column
	  		if (x2 < x1)
	  		{
	  			int t = x1;
	  			x1 = x2;
	  			x2 = t;
	  			t = y1;
	  			y1 = y2;
	  			y2 = t;
	  			// Alphas are swapped with the endpoints so that each fade value stays tied to its
	  			// own end of the line.
	  			t = startAlpha;
	  			startAlpha = endAlpha;
	  			endAlpha = t;
	  		}
	  		int dx = x2 - x1;
	  		int dy = y2 - y1;
	  		int slope = 0;
	  		if (dx != 0)
	  			slope = (dy << 16) / dx;
	  		// The position starts one step past y1.
	  		int pos = (y1 << 16) + slope;
	  		int alphaStep = 0;
	  		if (dx != 0)
	  			alphaStep = (endAlpha - startAlpha << 16) / dx;
	  		int ai[] = Sprite.getRgbBuffer(null);
	  		int alpha = startAlpha << 16;
	  		int z = 0;
	  		int i6 = x1 > gr.getClipX() ? x1 : gr.getClipX();
	  		// The loop end is exclusive, so the column at x2 itself is never drawn.
	  		int i7 = x2 < gr.getClipX() + gr.getClipWidth() ? x2 : gr.getClipX() + gr.getClipWidth();
	  		// This moves position and alpha on to the first visible column so that clipping does
	  		// not shift the fade.
	  		int skip = i6 - x1;
	  		pos += slope * skip;
	  		alpha += alphaStep * skip;
	  		int i8 = gr.getClipY() + gr.getClipHeight();
	  		int clipY = gr.getClipY();
	  		for (; i6 < i7; i6++)
	  		{
	  			int i9;
	  			if ((i9 = pos >> 16) >= clipY && i9 < i8)
	  			{
	  				z = 1;
	  				int frac = pos & 0xffff;
	  				int inv = 65535 - frac;
	  				// The product can wrap past 32 bits, but the mask keeps only the top byte,
	  				// which is coverage times alpha divided by 256; the top byte of color is ORed
	  				// in on top, so it should be zero.
	  				ai[0] = (inv >> 8) * alpha & 0xff000000 | color;
	  				ai[1] = (frac >> 8) * alpha & 0xff000000 | color;
	  				drawRgb(gr, ai, 0, 1, i6, i9, 1, 2, true, true, 0, -1, true);
	  				pos += slope;
	  				alpha += alphaStep;
	  			}
	  			else
	  			{
	  				pos += slope;
	  				alpha += alphaStep;
	  				// The coordinate changes in one direction only, so once drawn pixels leave the
	  				// clip, no later pixel can come back into view.
	  				if (z != 0)
	  					return;
	  			}
	  		}
	  		return;
	  	}

	  	// mostly vertical: step along y, two pixels per row
	  	if (y2 < y1)
	  	{
	  		int t = x1;
	  		x1 = x2;
	  		x2 = t;
	  		t = y1;
	  		y1 = y2;
	  		y2 = t;
	  		t = startAlpha;
	  		startAlpha = endAlpha;
	  		endAlpha = t;
	  	}
	  	int dx = x2 - x1;
	  	int dy = y2 - y1;
	  	int slope = 0;
	  	if (dy != 0)
	  		slope = (dx << 16) / dy;
	  	int pos = (x1 << 16) + slope;
	  	int alphaStep = 0;
	  	if (dy != 0)
	  		alphaStep = (endAlpha - startAlpha << 16) / dy;
	  	int alpha = startAlpha << 16;
	  	int ai[] = Sprite.rgbScratch;
	  	int z = 0;
	  	int i6 = y1 > gr.getClipY() ? y1 : gr.getClipY();
	  	int i7 = y2 < gr.getClipY() + gr.getClipHeight() ? y2 : gr.getClipY() + gr.getClipHeight();
	  	int skip = i6 - y1;
	  	pos += slope * skip;
	  	alpha += alphaStep * skip;
	  	int i8 = gr.getClipX() + gr.getClipWidth();
	  	int clipX = gr.getClipX();
	  	for (; i6 < i7; i6++)
	  	{
	  		int i9;
	  		if ((i9 = pos >> 16) >= clipX && i9 < i8)
	  		{
	  			z = 1;
	  			int frac = pos & 0xffff;
	  			int inv = 65535 - frac;
	  			ai[0] = (inv >> 8) * alpha & 0xff000000 | color;
	  			ai[1] = (frac >> 8) * alpha & 0xff000000 | color;
	  			drawRgb(gr, ai, 0, 2, i9, i6, 2, 1, true, true, 0, -1, true);
	  			pos += slope;
	  			alpha += alphaStep;
	  		}
	  		else
	  		{
	  			pos += slope;
	  			alpha += alphaStep;
	  			if (z != 0)
	  				return;
	  		}
	  	}
	}
}
