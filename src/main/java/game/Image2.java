/*
 * Loads a sprite sheet image on demand and draws either the whole image or one cell of a px by py
 * grid of frames. load sets the cell size dx by dy from the image size. Every draw method calls
 * load first when nothing is loaded, so a failed load is retried on each draw and nothing is drawn
 * until it succeeds. deLoad drops the image so that the next draw reloads it.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Image2
{

    public Image2(String fileName, int framesX, int framesY, boolean loadNow)
    {
        im = null;
        im2 = null;
        loaded = false;
        wi = 0;
        he = 0;
        // dx and dy start at 1 and are replaced only when load succeeds.
        dx = 1;
        dy = 1;
        name = fileName;
        px = framesX;
        py = framesY;
        if(loadNow)
            load();
    }

    public void deLoad()
    {
        im = null;
        if(im2 != null)
        {
            im2 = null;
            // py is halved only when im2 is held; without im2, py keeps the constructor's value.
            py >>= 1;
        }
        loaded = false;
    }

    public void draw(Graphics g, int x, int y, int anchor)
    {
        if(!loaded)
            load();
        if(loaded)
        {
            int offsetX = 0;
            int offsetY = 0;
            // Anchor bits are tested in order BOTTOM, RIGHT, VCENTER, HCENTER. VCENTER centres
            // across and HCENTER down, and centering overrides right or bottom on the same axis.
            // Offsets use the fixed 176x204 screen and the frame size dx by dy.
            if((anchor & Graphics.BOTTOM) != 0)
                offsetY = SCREENHEIGHT - dy;
            if((anchor & Graphics.RIGHT) != 0)
                offsetX = SCREENWIDTH - dx;
            if((anchor & Graphics.VCENTER) != 0)
                offsetX = (SCREENWIDTH - dx) / 2;
            if((anchor & Graphics.HCENTER) != 0)
                offsetY = (SCREENHEIGHT - dy) / 2;
            draw(g, offsetX + x, offsetY + y);
        }
    }

    public void draw(Graphics g, int x, int y)
    {
        if(!loaded)
            load();
        if(loaded)
            g.drawImage(im, x, y, 0);
    }

    void drawFrame(Graphics g, int x, int y, int frame, int anchor)
    {
        if(!loaded)
            load();
        if(loaded)
        {
            int offsetX = 0;
            int offsetY = 0;
            if((anchor & Graphics.BOTTOM) != 0)
                offsetY = SCREENHEIGHT - dy;
            if((anchor & Graphics.RIGHT) != 0)
                offsetX = SCREENWIDTH - dx;
            if((anchor & Graphics.VCENTER) != 0)
                offsetX = (SCREENWIDTH - dx) / 2;
            if((anchor & Graphics.HCENTER) != 0)
                offsetY = (SCREENHEIGHT - dy) / 2;
            drawFrame(g, offsetX + x, offsetY + y, frame);
        }
    }

    void drawFrame(Graphics g, int x, int y, int frame)
    {
        if(!loaded)
            load();
        if(loaded)
        {
            // The clip limits drawing to one dx by dy cell at (x, y), and the whole sheet is drawn
            // shifted so the wanted cell lands there. For px 3 and frame 5, column is 2 and row is
            // 1, so the sheet is drawn 2*dx to the left and dy up.
            g.setClip(x, y, dx, dy);
            int column = frame % px;
            // A negative frame gives a negative remainder, which is turned positive here.
            if(column < 0)
                column = -column;
            int drawX = x - column * dx;
            int drawY = y - (frame / px) * dy;
            g.drawImage(im, drawX, drawY, 0);
        }
    }

    boolean load()
    {
        try
        {
            im = Image.createImage(name);
            wi = im.getWidth();
            he = im.getHeight();
            // This is integer division: a 100-pixel-wide image split into 3 columns gives dx 33,
            // and the leftover pixel is dropped.
            dx = wi / px;
            dy = he / py;
            loaded = true;
        }
        catch(Exception exception) { }
        return loaded;
    }

    static final int SCREENWIDTH = 176;
    static final int SCREENHEIGHT = 204;
    Image im;
    Image im2;
    String name;
    boolean loaded;
    int px;
    int py;
    int wi;
    int he;
    int dx;
    int dy;
}
